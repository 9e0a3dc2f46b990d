/*
 * An immutable value that NetworkInfoTask builds once per parsed status page. Every other outcome
 * uses the single EMPTY instance, so identity with empty() is the test for "no data".
 */
package com.lormebex.mysetig;

/**
 * Statistics of a live stream, read from its SHOUTcast status page; empty() stands for none.
 */
public class ItemResult
{
	/**
	 * All counts are 0 and the title is empty, so EMPTY also reads as offline.
	 */
	private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

	/** The status field: 0 when the stream's source is offline. */
	public final int online;
	public final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String streamTitle;

	/**
	 * The parameters follow the status page's field order rather than the declaration order, so
	 * the second parameter is online.
	 */
	ItemResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
		int bitrate, String streamTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes "", so getStreamTitle never returns null.
		this.streamTitle = streamTitle != null ? streamTitle : "";
	}

	/**
	 * Shared result that carries no statistics; callers compare with it by reference.
	 */
	public static ItemResult empty()
	{
		return (EMPTY);
	}

	/**
	 * The song now playing, or "".
	 */
	public String getStreamTitle()
	{
		return (streamTitle);
	}
}
