/*
 * Holds the tracks in play order with a cursor, currentIndex, that previous, next and
 * setCurrentIndex keep within range and shuffle carries along when it reorders. PlaylistExpander
 * gathers tracks from resource arrays or from feeds, reading their item elements with an enclosure
 * url on a worker thread, and build then copies its settings into a new Playlist. PlaylistLoader
 * turns a Playlist into JSON with a save timestamp in the app's files directory and reads it back.
 * It exposes its progress in a volatile state that the main thread can read or set to CANCELLED.
 */
package com.lormebex.mysetig;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks owned by one screen, with a cursor, its shuffle and repeat modes and
 * the player's state. Built by PlaylistExpander and stored as JSON by PlaylistLoader.
 */
public class Playlist
{
	/**
	 * Only shuffle() reads it, so SEQUENTIAL keeps the tracks in the order they were added.
	 */
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		/**
		 * Read by previous() and next(): ONE_TRACK repeats only on an automatic advance, and
		 * ALL_TRACKS wraps at both ends.
		 */
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/**
	 * Why the cursor moves on: MANUAL for the user's "next", AUTOMATIC when a track has ended.
	 */
	public enum AdvanceReason
	{
		MANUAL, AUTOMATIC
	}

	/** Class name of the owner screen. */
	public String id;
	/** Asset folder of the ASSET tracks, "AudioNNN/playlist_836673_702461_NNN". */
	public String folder;
	public String sourceName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not written to the saved JSON, so a loaded playlist starts as Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * The order of this list is the play order; shuffle() permutes the list itself.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Always -1 or a valid index, because every write goes through setCurrentIndex or through
	 * shuffle's indexOf.
	 */
	private int currentIndex = -1;

	/**
	 * Hook the screens call before comparing playlists; nothing needs preparing.
	 */
	public static void prepareComparison()
	{
	}

	/**
	 * True when any entry of the track types array is expandable (a feed). The files array is not
	 * read.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		// Returns on the first expandable type; an empty array gives false.
		for (String type : context.getResources().getStringArray(typesRes))
		{
			if (AudioItem.TrackType.fromString(type).isExpandable())
			{
				return (true);
			}
		}
		return (false);
	}

	public int size()
	{
		return (items.size());
	}

	public boolean isSamePlaylist(Playlist other)
	{
		// Identity rests on the id alone, and a null id matches nothing, not even another null id.
		return (other != null && id != null && id.equals(other.id));
	}

	/**
	 * Same playlist with the same tracks in the same order, so a shuffle of one shows in the other.
	 */
	public boolean sharesOrderWith(Playlist other)
	{
		// Sizes are compared first so the loop below can index both lists safely.
		if (!isSamePlaylist(other) || other.size() != size())
		{
			return (false);
		}
		for (int i = 0; i < size(); i++)
		{
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i)))
			{
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Same order and the same current track, so nothing of the player's position is to be copied.
	 */
	public boolean identicalTo(Object other)
	{
		// Equal cursors include the case where both are -1.
		return (other instanceof Playlist && sharesOrderWith((Playlist) other) && ((Playlist) other).currentIndex == currentIndex);
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0 && index < items.size());
	}

	public AudioItem getItem(int index)
	{
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public AudioItem getCurrentItem()
	{
		return (getItem(currentIndex));
	}

	public int getCurrentIndex()
	{
		return (currentIndex);
	}

	/**
	 * An index out of range leaves no current track (-1).
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 is never current, even when currentIndex is -1.
		return (index != -1 && index == currentIndex);
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null ? item.uri : null);
	}

	/**
	 * Index of this very item object.
	 */
	public int indexOf(AudioItem item)
	{
		return (items.indexOf(item));
	}

	public int indexOfUri(String uri)
	{
		// Returns the first match. Items with a null uri are skipped, and a null argument finds
		// nothing.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
			{
				return (i);
			}
		}
		return (-1);
	}

	/**
	 * Moves the cursor back one track. Before the first track ALL_TRACKS wraps to the last one;
	 * the other modes stay on the first.
	 */
	public void previous()
	{
		// With 5 tracks at index 0, index becomes -1, so ALL_TRACKS picks 4 and the other modes 0.
		// With no tracks, ALL_TRACKS gives -1, which setCurrentIndex keeps as -1.
		int index = currentIndex - 1;
		if (index < 0)
		{
			index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		setCurrentIndex(index);
	}

	/**
	 * Moves the cursor on one track in the playlist's order, which shuffle() has mixed in SHUFFLE
	 * mode. ONE_TRACK keeps the current track when it ended by itself (AUTOMATIC). Past the last
	 * track ALL_TRACKS wraps to the first; OFF and ONE_TRACK leave no current track (-1). From no
	 * current track it goes to the first.
	 */
	public void next(AdvanceReason reason)
	{
		// Only an automatic advance in ONE_TRACK with a current track stays put. A manual next in
		// ONE_TRACK moves on as in OFF.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return;
		}
		// From -1 this gives 0, the first track. With 3 tracks at index 2 it gives 3: ALL_TRACKS
		// wraps to 0, and otherwise setCurrentIndex turns 3 into -1.
		int index = currentIndex + 1;
		if (index >= items.size() && repeatMode == RepeatMode.ALL_TRACKS)
		{
			index = 0;
		}
		setCurrentIndex(index);
	}

	/**
	 * In SHUFFLE mode puts the tracks in a new random order; the current track stays current.
	 */
	public void shuffle()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			AudioItem current = getCurrentItem();
			Collections.shuffle(items);
			// indexOf finds the same track at its new place; with no current track it looks up
			// null and gives -1.
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Builds a playlist: on the UI side from the four track arrays as they are, on the playlist
	 * manager's side by expand(), which turns each feed entry into the feed's tracks.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Application context for reading asset feeds. The manager's expander is made without a
		 * Context, so whatever Context an expander is given (constructor or fromResources) is kept
		 * here for all of them.
		 */
		private static Context appContext;

		public String id;
		public String folder;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Null for an expander made from a Context; only the (id, sourceName) constructor sets it.
		 */
		private final String sourceName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because expand() runs on a worker thread while other threads call cancel() and
		 * the state queries.
		 */
		private volatile boolean started, expanding, cancelled, failed;

		public PlaylistExpander(Context context)
		{
			keepContext(context);
			sourceName = null;
		}

		public PlaylistExpander(String id, String sourceName)
		{
			this.id = id;
			this.sourceName = sourceName;
		}

		private static void keepContext(Context context)
		{
			// The application context outlives any one screen, so the static field refers to it
			// rather than to the Context passed in.
			appContext = context.getApplicationContext();
		}

		/**
		 * Adds one track per entry of the four string arrays; a feed entry stays a single FEED
		 * track.
		 */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			keepContext(context);
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The loop runs to files.length, so the titles, descriptions and types arrays must be
			// at least as long, or an ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromString(types[i])));
			}
			return (this);
		}

		/**
		 * Adds the entries' tracks, replacing each feed by the feed's items that have an
		 * enclosure. Runs on a worker thread: feeds are read over the network or from the
		 * assets. A feed that cannot be read makes build() return null. Stops once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Set first so isPreparing turns false as soon as the work begins.
			started = true;
			expanding = true;
			try
			{
				// The array-length rule of fromResources holds here too. A cancel is seen between
				// entries and, inside readFeed, between parser events, and the tracks gathered
				// before it stay.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
					if (type.isExpandable())
					{
						readFeed(files[i]);
					}
					else
					{
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				// Stops at the first unreadable feed. The tracks added before it stay in items,
				// but build() will return null.
				failed = true;
			}
			finally
			{
				// Cleared whether the loop finished, was cancelled or failed.
				expanding = false;
			}
			return (this);
		}

		private static boolean isHttp(String uri)
		{
			return (uri.startsWith("http://") || uri.startsWith("https://"));
		}

		private void readFeed(String uri) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = null;
			InputStream in;
			// http and https feeds are read from the network. Anything else is an asset path
			// inside folder, so folder must be set before expand() for asset feeds.
			if (isHttp(uri))
			{
				connection = (HttpURLConnection) new URL(uri).openConnection();
				in = connection.getInputStream();
			}
			else if (appContext != null)
			{
				in = appContext.getAssets().open(folder + "/" + uri);
			}
			else
			{
				// An asset feed read before any expander got a Context fails like an unreadable
				// feed.
				throw new FileNotFoundException("No context to read the asset feed " + uri);
			}
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect the encoding from the document.
				parser.setInput(in, null);
				String title = null, description = null, url = null;
				boolean inItem = false;
				// Feed-level title and description outside any item are ignored because inItem is
				// still false.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
				{
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG)
					{
						if ("item".equals(name))
						{
							inItem = true;
							// Values from the previous item are cleared so they never carry over
							// into this one.
							title = description = url = null;
						}
						else if (inItem && "title".equals(name))
						{
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the loop's next() moves past it.
							title = parser.nextText();
						}
						else if (inItem && "description".equals(name))
						{
							description = parser.nextText();
						}
						else if (inItem && "enclosure".equals(name))
						{
							url = parser.getAttributeValue(null, "url");
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(name))
					{
						inItem = false;
						if (url != null)
						{
							items.add(new AudioItem(title, description, url, isHttp(url) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
						}
					}
				}
			}
			finally
			{
				// Closes the stream and drops any connection whether parsing succeeded, failed or
				// was cancelled.
				in.close();
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		/**
		 * The playlist, shuffled in SHUFFLE mode; null when a feed could not be read.
		 */
		public Playlist build()
		{
			// Only failure is checked, so a cancelled expander still builds a playlist from the
			// tracks gathered so far.
			if (failed)
			{
				return (null);
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = folder;
			playlist.sourceName = sourceName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The track objects are shared with the expander but the list is new, so shuffling the
			// playlist leaves the expander's items in their order.
			playlist.items.addAll(items);
			// Reorders only in SHUFFLE mode. currentIndex is still -1 here, so nothing becomes
			// current.
			playlist.shuffle();
			return (playlist);
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return (cancelled);
		}

		public boolean isExpanding()
		{
			return (expanding);
		}

		/**
		 * Created but expand() not begun yet.
		 */
		public boolean isPreparing()
		{
			return (!started);
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED from the main thread to stop a load. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** Save time of the file, in ms. */
		public long timestamp;
		/**
		 * Set by the constructor for save(), or replaced by a successful parse in load().
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; read() then gives the playlist. A missing file throws
		 * FileNotFoundException and any other failure IOException, both leaving the state FAILED.
		 */
		public void load(Context context, String file) throws IOException
		{
			state = LoaderState.LOADING;
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(new File(context.getFilesDir(), file)))
				{
					byte[] buffer = new byte[8192];
					// A cancel is seen between 8192-byte reads, and the bytes read so far are then
					// dropped without parsing.
					for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED;)
					{
						bytes.write(buffer, 0, n);
					}
				}
				if (state == LoaderState.CANCELLED)
				{
					// Returns with state CANCELLED and with playlist and timestamp as they were
					// before.
					return;
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp throws JSONException, which ends up as an IOException
				// below.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				// A cancel that arrives this late finds playlist already replaced; only the state
				// stays CANCELLED.
				if (state != LoaderState.CANCELLED)
				{
					state = LoaderState.DONE;
				}
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				// FileNotFoundException is an IOException, so a missing file comes through here
				// unchanged.
				throw e;
			}
			catch (JSONException | RuntimeException e)
			{
				state = LoaderState.FAILED;
				// RuntimeException covers an enum name that valueOf does not know.
				throw new IOException("Unreadable playlist " + file, e);
			}
		}

		public Playlist read(Context context)
		{
			// Null until load() succeeds, unless a playlist was given to the constructor; context
			// is not used.
			return (playlist);
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		public void save(Context context, String file) throws IOException
		{
			state = LoaderState.SAVING;
			// FileOutputStream replaces any existing file of that name.
			try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), file)))
			{
				// The timestamp is taken before writing and is kept even if the write fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist).put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return (state == LoaderState.CANCELLED);
		}

		public boolean hasFailed()
		{
			return (state == LoaderState.FAILED);
		}

		public boolean isLoading()
		{
			return (state == LoaderState.LOADING);
		}

		public boolean isSaving()
		{
			return (state == LoaderState.SAVING);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				// fromJson reads these back with getString, so each track field must be non-null
				// for the file to load again.
				tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("uri", item.uri)
						.put("description", item.description).put("source", item.source.name()));
			}
			// org.json leaves out a key whose value is null, so a null id, folder or sourceName is
			// not written, and fromJson's optString with a null fallback brings it back as null.
			return (new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
					.put("sourceName", playlist.sourceName).put("expandMode", playlist.expandMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("tracks", tracks));
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.folder = json.optString("folder", null);
			playlist.sourceName = json.optString("sourceName", null);
			playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++)
			{
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
						track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("source")));
				item.artist = track.getString("artist");
				item.album = track.getString("album");
				item.year = track.getString("year");
				playlist.items.add(item);
			}
			// Set after the tracks are added so the range check sees them; an index out of range
			// loads as -1.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return (playlist);
		}
	}
}
