/*
 * Mutable record that AudioCacheMap keeps per uri and writes out line by line. uri, fileName,
 * downloaded and status are saved, while downloadProgress lives only in memory.
 */
package com.lormebex.mysetig;

/**
 * The audio cache's record of one source uri: its download status and its file.
 */
public class CacheItem
{
	/**
	 * Download and playback status of a cached uri; names are persisted with name() and valueOf().
	 */
	public enum Status
	{
		/**
		 * Renaming or removing a constant makes saved lines with the old name fail to read.
		 */
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String uri;
	/** Full path of the cached file; "" while it has none. */
	public String fileName = "";
	public boolean downloaded;
	public Status status = Status.NONE;
	public int downloadProgress;

	/**
	 * A fresh item that tracks nothing, for uris the map does not know.
	 */
	public static CacheItem empty()
	{
		// A new object on every call, so changes to one never reach another.
		return new CacheItem();
	}
}
