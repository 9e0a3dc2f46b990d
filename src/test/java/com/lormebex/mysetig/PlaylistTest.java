/*
 * Tests Playlist on its own: moving the cursor under each repeat and shuffle mode, saving and
 * loading JSON through PlaylistLoader, and expanding FEED entries into tracks with
 * PlaylistExpander against a local HTTP server. The static playlist helper is shared with
 * PlaylistManagersTest, which builds its fixtures through it.
 */
package com.lormebex.mysetig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** A playlist of ASSET tracks named by their uris, built as the playlist managers build it. */
	static Playlist playlist(String id, String folder, String... uris)
	{
		// The second argument comes back as sourceName after a save and load.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "source");
		expander.folder = folder;
		String[] types = new String[uris.length];
		Arrays.fill(types, "ASSET");
		// Each uri doubles as its track's title and description.
		return (expander.expand(uris, uris, uris, types).build());
	}

	private static String[] uris(Playlist playlist)
	{
		String[] uris = new String[playlist.size()];
		for (int i = 0; i < uris.length; i++)
		{
			uris[i] = playlist.getUri(i);
		}
		return (uris);
	}

	@Test
	public void cursorFollowsTheRepeatAndShuffleModes()
	{
		Playlist p = playlist("id", "f", "a", "b", "c", "d");
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, auto = Playlist.AdvanceReason.AUTOMATIC;
		// OFF: from no track to the first, stays on the first going back, stops past the last.
		p.next(auto);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(3);
		p.next(auto);
		// With repeat off, an automatic advance from the last track leaves no current track, shown
		// as index -1.
		assertEquals(-1, p.getCurrentIndex());
		p.setCurrentIndex(3);
		p.next(manual);
		// A manual advance past the last track ends the same way, with no current item.
		assertNull(p.getCurrentItem());
		// ONE_TRACK: a track that ended repeats, the user's next moves on and stops past the last.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(2);
		p.next(auto);
		assertEquals(2, p.getCurrentIndex());
		p.next(manual);
		assertEquals(3, p.getCurrentIndex());
		p.next(manual);
		assertEquals(-1, p.getCurrentIndex());
		// ALL_TRACKS wraps both ways.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(3);
		p.next(auto);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(3, p.getCurrentIndex());
		// SEQUENTIAL keeps the order; SHUFFLE mixes it and keeps the current track current.
		p.setCurrentIndex(1);
		// Under SEQUENTIAL, shuffle leaves the order as it is.
		p.shuffle();
		assertArrayEquals(new String[] {"a", "b", "c", "d"}, uris(p));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean reordered = false;
		// Twenty shuffles are tried, since any single one can give back the original order.
		for (int i = 0; i < 20; i++)
		{
			p.shuffle();
			assertEquals("b", p.getCurrentItem().uri);
			reordered |= !Arrays.equals(new String[] {"a", "b", "c", "d"}, uris(p));
		}
		assertTrue(reordered);
		// Sorting checks that shuffling only reorders the four tracks, losing or repeating none.
		String[] sorted = uris(p);
		Arrays.sort(sorted);
		assertArrayEquals(new String[] {"a", "b", "c", "d"}, sorted);
	}

	@Test
	public void savesAndLoadsJsonAndFailsOnMissingOrCorruptFiles() throws IOException
	{
		Playlist p = playlist("com.example.Screen", "Audio1/p", "x.ogg", "y.ogg");
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.getItem(1).artist = "Ann";
		p.setCurrentIndex(1);
		// The saved timestamp must fall between this reading and the one taken after loading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).save(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		Playlist loaded = loader.read(context);
		assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.identicalTo(p));
		assertEquals("Audio1/p", loaded.folder);
		assertEquals("source", loaded.sourceName);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("Ann", loaded.getCurrentItem().artist);
		assertEquals(AudioItem.TrackType.ASSET, loaded.getCurrentItem().source);

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		// A missing file throws FileNotFoundException and leaves the loader failed.
		assertThrows(FileNotFoundException.class, () -> missing.load(context, "none.json"));
		assertTrue(missing.hasFailed());
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json")))
		{
			// The document stops inside the tracks array, so the file opens but cannot be parsed.
			out.write("{\"timestamp\": 1, \"tracks\": [".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
		IOException e = assertThrows(IOException.class, () -> corrupt.load(context, "bad.json"));
		// A corrupt file must fail with an IOException other than FileNotFoundException, which
		// keeps it apart from a missing file.
		assertFalse(e instanceof FileNotFoundException);
		assertTrue(corrupt.hasFailed());
	}

	@Test
	public void expandsHttpAndAssetFeedsIntoTracks() throws IOException
	{
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The feed has three items. The first has an absolute enclosure url, the second has none
		// and yields no track, and the third has a relative url and yields an ASSET track.
		byte[] feed = ("<rss><channel><title>Feed</title>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"" + base + "/1.ogg\"/></item>"
				+ "<item><title>No enclosure</title></item>"
				+ "<item><title>Two</title><enclosure url=\"two.ogg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
		server.createContext("/feed.xml", exchange ->
		{
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		try
		{
			// The ASSET entry passes through unchanged, and the FEED entry is replaced by the
			// items of the feed it points to.
			Playlist p = new Playlist.PlaylistExpander("id", null).expand(new String[] {"a.ogg", base + "/feed.xml"},
					new String[] {"A", "F"}, new String[] {"", ""}, new String[] {"ASSET", "FEED"}).build();
			assertArrayEquals(new String[] {"a.ogg", base + "/1.ogg", "two.ogg"}, uris(p));
			assertEquals("One", p.getItem(1).title);
			assertEquals("First", p.getItem(1).description);
			assertEquals(AudioItem.TrackType.URL, p.getItem(1).source);
			assertEquals(AudioItem.TrackType.ASSET, p.getItem(2).source);
			// A feed that cannot be read fails the expansion; a cancelled expander adds nothing.
			assertNull(new Playlist.PlaylistExpander("id", null).expand(new String[] {base + "/gone.xml"},
					new String[] {"G"}, new String[] {""}, new String[] {"FEED"}).build());
			// Cancelled before expand, the expander still builds a playlist, empty rather than
			// null.
			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", null);
			cancelled.cancel();
			assertEquals(0, cancelled.expand(new String[] {base + "/feed.xml"}, new String[] {"F"},
					new String[] {""}, new String[] {"FEED"}).build().size());
		}
		finally
		{
			server.stop(0);
		}

		// The shipped screen: the UI side keeps the feed as one track, the manager expands it.
		String folder = "Audio369673/playlist_836673_702461_369673";
		// The 369673 arrays hold at least one entry that needs expanding.
		assertTrue(Playlist.isExpandable(context, R.array.Audio369673_track_types, R.array.Audio369673_track_files));
		Playlist.PlaylistExpander ui = new Playlist.PlaylistExpander(context);
		ui.folder = folder;
		Playlist shell = ui.fromResources(context, R.array.Audio369673_track_files, R.array.Audio369673_track_titles,
				R.array.Audio369673_track_descriptions, R.array.Audio369673_track_types).build();
		// The UI side only reads the arrays, so the entry at index 2 stays a FEED.
		assertEquals(AudioItem.TrackType.FEED, shell.getItem(2).source);
		Resources res = context.getResources();
		Playlist.PlaylistExpander manager = new Playlist.PlaylistExpander("id", null);
		manager.folder = folder;
		// The manager side reads the same arrays as plain strings and fetches the feed they name.
		Playlist expanded = manager.expand(res.getStringArray(R.array.Audio369673_track_files),
				res.getStringArray(R.array.Audio369673_track_titles), res.getStringArray(R.array.Audio369673_track_descriptions),
				res.getStringArray(R.array.Audio369673_track_types)).build();
		assertArrayEquals(new String[] {"intro.ogg", "outro.ogg", "show1.ogg", "show2.ogg"}, uris(expanded));
		assertEquals("Show 2", expanded.getItem(3).title);
		assertSame(AudioItem.TrackType.ASSET, expanded.getItem(3).source);
	}
}
