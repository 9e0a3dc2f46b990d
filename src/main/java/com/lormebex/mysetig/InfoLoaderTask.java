/*
 * Subclasses set error instead of throwing and then call readTags, which fills the tags array and
 * gives ItemResult.empty() or null. onPostExecute then notifies whichever of the three receivers
 * given to the constructor are non-null, always in the order tagsListener, listener, callbacks.
 */
package com.lormebex.mysetig;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks: the work runs in the background and its result reaches the task's
 * callback in onPostExecute, on the main thread. A null result means the work failed.
 */
public abstract class InfoLoaderTask<P> extends AsyncTask<P, Void, ItemResult>
{
	/**
	 * Its order matches tags: index 0 is title, 1 artist, 2 album and 3 year, as passed to
	 * onTagsLoaded.
	 */
	private static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE,
		MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
		MediaMetadataRetriever.METADATA_KEY_YEAR};

	private final NetworkInfoTask.Listener listener;
	private final InfoLoadCallbacks callbacks;
	private final TrackTagsListener tagsListener;
	/** Title, artist, album and year read by readTags. */
	private final String[] tags = {"", "", "", ""};
	/** What made the work fail, if it threw. */
	Throwable error;

	InfoLoaderTask(NetworkInfoTask.Listener listener, InfoLoadCallbacks callbacks, TrackTagsListener tagsListener)
	{
		this.listener = listener;
		this.callbacks = callbacks;
		this.tagsListener = tagsListener;
	}

	/**
	 * Reads the tags of a retriever whose data source is set, unless error is set, then releases
	 * it. Gives ItemResult.empty(), or null after a failure.
	 */
	ItemResult readTags(MediaMetadataRetriever retriever)
	{
		try
		{
			// A set error skips every read and leaves each tag "", but the finally block still
			// releases the retriever.
			for (int i = 0; error == null && i < TAG_KEYS.length; i++)
			{
				String tag = retriever.extractMetadata(TAG_KEYS[i]);
				// A missing tag is stored as "", so onTagsLoaded never gets null.
				tags[i] = tag != null ? tag : "";
			}
			return (error == null ? ItemResult.empty() : null);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(ItemResult result)
	{
		if (tagsListener != null)
		{
			tagsListener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
		}
		if (listener != null)
		{
			// The listener never sees null, because a failed task is reported as
			// ItemResult.empty().
			listener.onResult(result != null ? result : ItemResult.empty());
		}
		if (callbacks != null)
		{
			// error takes precedence over result. A null result without an error means the data
			// was read but is not valid, and it is reported with the shared empty result.
			if (error != null)
			{
				callbacks.onError(this, error);
			}
			else if (result == null)
			{
				callbacks.onInvalidate(this, ItemResult.empty());
			}
			else
			{
				callbacks.onValidate(this, result);
			}
		}
	}
}
