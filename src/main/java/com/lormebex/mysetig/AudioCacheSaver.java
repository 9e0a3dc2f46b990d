/*
 * Saves a registered cache map on the IntentService worker thread while the service runs in the
 * foreground, then answers with a local broadcast keyed by filename. foregroundNotification is
 * shared with AudioCacheUpdater, so both helpers show the same quiet notification.
 */
package com.lormebex.mysetig;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's private
 * file of that name, in the foreground, and reports SAVED, ERROR, or CANCELLED when no map is
 * registered under the name.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA = "com.lormebex.mysetig.extra.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification the cache's helper services run under, on AudioCacheService's channel.
	 */
	static Notification foregroundNotification(Context context)
	{
		// Only names channel audio_cache; on Android O and later that channel must already exist
		// for the notification to be posted.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setOngoing(true)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Going foreground in onCreate covers every queued request, since an IntentService is
		// created once for a run of intents and stops itself when its queue is empty.
		startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if (map == null)
			result = "CANCELLED";
		else
		{
			try
			{
				// Saves the live registered map, so every change made to it up to this moment is
				// written.
				map.save(this, filename);
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.lormebex.mysetig.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", filename);
		// Only the filename comes back, which lets a listener match the reply to its request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
