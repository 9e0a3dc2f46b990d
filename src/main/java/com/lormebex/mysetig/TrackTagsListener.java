package com.lormebex.mysetig;

/**
 * Receives the tags a LocalInfoTask or FetchInfoTask read, on the main thread; a missing tag is "".
 */
public interface TrackTagsListener
{
	void onTagsLoaded(String title, String artist, String album, String year);
}
