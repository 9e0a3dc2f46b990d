/*
 * Callback that receives a track's tags bundled as one TrackInfo.
 */
package com.lormebex.mysetig;

/**
 * Receives the tags of a track as a TrackInfo.
 */
public interface TrackInfoCallback
{
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
