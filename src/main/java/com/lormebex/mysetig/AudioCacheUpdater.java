/*
 * Applies one finished download to a cache map on the IntentService worker thread, writes it back
 * to the same private file and answers with a local broadcast keyed by KEY. A map in
 * AudioCacheService's registry is changed in place, so its holder sees the new state. Without one,
 * the file is read, changed and rewritten.
 */
package com.lormebex.mysetig;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME it
 * was started from, in the foreground. The map registered under that name is updated, or else
 * the one in the file. It reports SAVED, ERROR, or CANCELLED when that cache file is gone.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.lormebex.mysetig.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		// The action starts as SAVED and is replaced only in the catch blocks, so every path ends
		// in exactly one broadcast.
		Intent reply = new Intent("com.lormebex.mysetig.AudioCacheUpdater.broadcast.SAVED");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try
		{
			if (map == null)
			{
				try (InputStream in = openFileInput(filename))
				{
					map = AudioCacheMap.readFrom(in, null);
				}
			}
			// Path and flag are set before the status, because setStatus is what tells
			// itemListener, and at that moment isCached should already be true.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			// These extras are added only on success; a failure reply carries just KEY.
			reply.putExtra(EXTRA + "PATH", path);
			reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		catch (FileNotFoundException e)
		{
			// Example: no registered map and no file leaves map null, giving CANCELLED. A
			// FileNotFoundException from save, with a map in hand, gives ERROR.
			reply.setAction(map == null ? "com.lormebex.mysetig.AudioCacheUpdater.broadcast.CANCELLED"
					: "com.lormebex.mysetig.AudioCacheUpdater.broadcast.ERROR");
		}
		catch (IOException e)
		{
			// Covers a malformed file as well as a failed save.
			reply.setAction("com.lormebex.mysetig.AudioCacheUpdater.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
