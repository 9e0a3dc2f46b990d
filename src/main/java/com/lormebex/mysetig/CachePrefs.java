/*
 * Keeps two process-wide switches in volatile statics, so a value set on one thread is seen by
 * readers on any other. They hold their defaults, caching on and progressive download off, until a
 * setter is called.
 */
package com.lormebex.mysetig;

import android.os.Environment;

/**
 * The audio cache's two switches, held in static flags.
 */
public final class CachePrefs
{
	private static volatile boolean cacheEnabled = true;
	private static volatile boolean progressiveDownloadEnabled;

	private CachePrefs()
	{
	}

	/**
	 * True when caching is switched on and external storage, where the cache lives, is mounted.
	 */
	public static boolean isCacheEnabled()
	{
		// Both conditions must hold, so switching caching on has no effect while external storage
		// is unmounted.
		return cacheEnabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when queued tracks may be downloaded ahead of playing them.
	 */
	public static boolean isProgressiveDownloadEnabled()
	{
		return progressiveDownloadEnabled;
	}

	public static void setCacheEnabled(boolean enabled)
	{
		cacheEnabled = enabled;
	}

	public static void setProgressiveDownloadEnabled(boolean enabled)
	{
		progressiveDownloadEnabled = enabled;
	}
}
