/*
 * Holds one track's tags, uri and TrackType, and derives from them whether it can be shared,
 * downloaded or read from assets. Tracks are compared by uri only. The class parcels itself field
 * by field so it can travel in intents.
 */
package com.lormebex.mysetig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its tags, its uri and the kind of source it comes from.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of source, named as in the playlists' track type arrays.
	 */
	public enum TrackType
	{
		/** A file at assets/[playlist folder]/[uri]. */
		ASSET,
		/** A file on the device. */
		FILE,
		/** A downloadable http(s) url. */
		URL,
		/** A live stream. */
		STREAM,
		/** A podcast (RSS) feed whose items with an enclosure become tracks. */
		FEED;

		public boolean isStream()
		{
			return (this == STREAM);
		}

		public boolean isExpandable()
		{
			return (this == FEED);
		}

		/**
		 * Trims and upper-cases with Locale.US, so " feed " gives FEED whatever the device
		 * language. An unknown name throws IllegalArgumentException.
		 */
		public static TrackType fromString(String name)
		{
			return (valueOf(name.trim().toUpperCase(java.util.Locale.US)));
		}
	}

	/**
	 * Its null uri makes matches() false both ways, from it and against it.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	/**
	 * Tags default to "" and the constructor maps a null title or description to "", while uri may
	 * stay null.
	 */
	public String title = "", artist = "", album = "", year = "", uri, description;
	public TrackType source;

	public AudioItem(String title, String description, String uri, TrackType source)
	{
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.uri = uri;
		this.source = source;
	}

	/**
	 * Shared placeholder that matches no track.
	 */
	public static AudioItem empty()
	{
		return (EMPTY);
	}

	/**
	 * True when the uri is an http(s) url, so sharing can append it.
	 */
	public boolean isShareable()
	{
		return (uri != null && (uri.startsWith("http://") || uri.startsWith("https://")));
	}

	/**
	 * True for a remote file that can be downloaded to the cache: not a live stream.
	 */
	public boolean isDownloadable()
	{
		// source must be set: a null source throws here for an http(s) item.
		return (isShareable() && !source.isStream());
	}

	public boolean isAsset()
	{
		return (source == TrackType.ASSET);
	}

	/**
	 * True when other is the same track, that is it has the same uri.
	 */
	public boolean matches(AudioItem other)
	{
		// Only the uri counts, so two items with different tags but the same uri match.
		return (other != null && uri != null && uri.equals(other.uri));
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// Works with null on either side: a null a gives false, and matches handles a null b.
		return (a != null && a.matches(b));
	}

	@Override
	public int describeContents()
	{
		return (0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the read order in CREATOR exactly: title, description, uri,
		// source name, artist, album, year.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		// source must be non-null here; it travels by name() and is read back with valueOf.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Arguments are evaluated left to right, so the first three reads fill title,
			// description and uri in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return (item);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return (new AudioItem[size]);
		}
	};
}
