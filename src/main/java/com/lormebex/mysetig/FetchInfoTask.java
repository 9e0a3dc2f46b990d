/*
 * Reads title, artist, album and year of the first uri passed to execute through
 * MediaMetadataRetriever, with an empty request-header map. The constructor chosen decides which
 * single receiver hears the outcome.
 */
package com.lormebex.mysetig;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class FetchInfoTask extends InfoLoaderTask<String>
{
	public FetchInfoTask(TrackTagsListener tagsListener)
	{
		super(null, null, tagsListener);
	}

	public FetchInfoTask(NetworkInfoTask.Listener listener)
	{
		super(listener, null, null);
	}

	public FetchInfoTask(InfoLoadCallbacks callbacks)
	{
		super(null, callbacks, null);
	}

	@Override
	protected ItemResult doInBackground(String... uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uri[0], new HashMap<String, String>());
		}
		catch (RuntimeException e)
		{
			// Stored rather than thrown, so readTags skips reading and returns null, and callbacks
			// get onError.
			error = e;
		}
		return (readTags(retriever));
	}
}
