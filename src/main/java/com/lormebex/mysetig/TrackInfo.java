/*
 * Mutable holder for a track's artist, album and year as strings, with no title.
 */
package com.lormebex.mysetig;

/**
 * Artist, album and year of a track.
 */
public class TrackInfo
{
	public String artist, album, year;
}
