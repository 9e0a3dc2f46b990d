/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time. It answers
 * with a local broadcast whose action names the outcome and whose extras carry the filename and
 * the request's flag.
 */
package com.lormebex.mysetig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the app's private file FILENAME, registers it with AudioCacheService
 * under that name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA = "com.lormebex.mysetig.extra.";
	private static final String BROADCAST = "com.lormebex.mysetig.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		// try-with-resources closes the stream whether readFrom succeeds or fails.
		// FileNotFoundException is caught first because it is an IOException too; that ordering
		// tells a missing file apart from a malformed one.
		try (InputStream in = openFileInput(filename))
		{
			// The map must be registered before LOADED: the service takes it from the registry.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in, null));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent(BROADCAST + result);
		// With CATEGORY_DEFAULT added, a receiver's filter must list that category too, since
		// every category of an intent has to be in the filter for it to match.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", filename);
		// Defaults to false when the request did not carry the flag.
		reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
