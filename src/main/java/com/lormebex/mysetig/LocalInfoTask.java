/*
 * Works like FetchInfoTask but is fed from an asset descriptor. setDataSource failures are kept in
 * error, the descriptor is closed, and readTags does the rest. Only the first descriptor passed to
 * execute is used.
 */
package com.lormebex.mysetig;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes.
 */
public class LocalInfoTask extends InfoLoaderTask<AssetFileDescriptor>
{
	public LocalInfoTask(TrackTagsListener tagsListener)
	{
		super(null, null, tagsListener);
	}

	public LocalInfoTask(NetworkInfoTask.Listener listener)
	{
		super(listener, null, null);
	}

	public LocalInfoTask(InfoLoadCallbacks callbacks)
	{
		super(null, callbacks, null);
	}

	@Override
	protected ItemResult doInBackground(AssetFileDescriptor... afd)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length are passed because an asset descriptor can cover a region of a
			// larger file.
			retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength());
		}
		catch (RuntimeException e)
		{
			error = e;
		}
		try
		{
			// Closed whether or not setDataSource failed. A failure to close is ignored and does
			// not count as an error.
			afd[0].close();
		}
		catch (IOException ignored)
		{
		}
		return (readTags(retriever));
	}
}
