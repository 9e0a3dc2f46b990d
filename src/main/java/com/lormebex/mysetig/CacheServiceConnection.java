/*
 * Only declarations, with no behaviour; the implementing service decides what each boolean result
 * means. Most calls take the track's source uri, while setCurrentFile and load take a filename.
 * Status changes flow back to clients through Listener rather than as return values.
 */
package com.lormebex.mysetig;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService); every call is keyed by the
 * track's source uri.
 */
public interface CacheServiceConnection
{
	/**
	 * Told of every status change of a cached uri.
	 */
	interface Listener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setCurrentFile(String filename);

	void setStatus(String fromUri, CacheItem.Status status);

	void setDownloadProgress(String fromUri, int progress);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String fromUri);

	void cancelDownload(String fromUri);

	CacheItem getItem(String fromUri);

	boolean isTracked(String fromUri);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);

	void load(String filename);
}
