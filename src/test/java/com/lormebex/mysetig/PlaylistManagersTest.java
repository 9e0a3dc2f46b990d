/*
 * Drives each playlist manager service by handing it one intent at a time and recording the local
 * broadcasts it answers with. listen registers a receiver for one manager's prefix that reduces
 * each broadcast to a line in got. run clears got, hands the intent over synchronously and idles
 * the main looper so the answers arrive before the list is read. roundTrip chains an EXPAND with
 * save and a LOAD of the same file for any manager, given its prefixes, array resources and static
 * playlist accessors. The 369657 manager also persists its status to shared preferences, which
 * logger records at each change.
 */
package com.lormebex.mysetig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The four playlist managers driven as their screens drive them: intents with each manager's own
 * action and extra strings, results observed as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Action and broadcast prefix of the 369657 manager: listen appends "broadcast." and a
	 * broadcast name, and load appends "action.LOAD".
	 */
	private static final String PM57 = "com.lormebex.mysetig.Audio369657.PlaylistManager.";
	/**
	 * Prefix of every extra key the 369657 manager reads and writes, such as FILENAME or STATUS.
	 */
	private static final String X57 = "com.lormebex.mysetig.PlaylistManager.extra.";
	/**
	 * Builds and creates a new service for each intent and calls onHandleIntent on the test
	 * thread, so the work is finished when accept returns.
	 */
	private static final Consumer<Intent> RUN57 = i -> Robolectric.buildService(Audio369657_PlaylistManager.class, i).create().get().onHandleIntent(i);
	private final Application app = RuntimeEnvironment.getApplication();
	/** Broadcasts of the last intent, as "ACTION STATUS FILENAME PLAYLIST_ID" with the extras sent. */
	private final List<String> got = new ArrayList<String>();
	/** PM57's status and is...() answers (E, L, S) at each persisted status change. */
	private final List<String> log = new ArrayList<String>();
	/**
	 * Runs on each change to the manager's preferences file. An entry such as "SAVING:S" means
	 * status SAVING with only isSavingOrExpanding true.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener logger = (prefs, key) -> log.add(
		Audio369657_PlaylistManager.getStatus(app) + ":" + (Audio369657_PlaylistManager.isExpanding(app) ? "E" : "")
		+ (Audio369657_PlaylistManager.isLoadingOrExpanding(app) ? "L" : "") + (Audio369657_PlaylistManager.isSavingOrExpanding(app) ? "S" : ""));

	/**
	 * Each call adds one more receiver that stays registered, so listening twice to the same
	 * prefix in one test would record every broadcast twice.
	 */
	private void listen(final String pm, final String x)
	{
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(pm + "broadcast." + b);
		}
		// An IntentFilter rejects an intent that carries a category the filter does not list, so
		// this lets broadcasts sent with the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The 10 skipped characters are "broadcast.", so pm + "broadcast.PLAYLIST_SAVED"
				// becomes "PLAYLIST_SAVED".
				StringBuilder b = new StringBuilder(intent.getAction().substring(pm.length() + 10));
				for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"})
				{
					String value = intent.getStringExtra(x + extra);
					// Absent or empty extras add nothing. A save answer with only a FILENAME
					// therefore reads "PLAYLIST_SAVED p.json".
					b.append(value == null || value.isEmpty() ? "" : " " + value);
				}
				got.add(b.toString());
			}
		}, filter);
	}

	/** Hands one intent to a new manager, as its worker thread would, and returns the broadcasts. */
	private List<String> run(Consumer<Intent> manager, Intent intent)
	{
		got.clear();
		manager.accept(intent);
		// LocalBroadcastManager delivers through the main looper, so without this idle got would
		// still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
		// The returned list is got itself, and the next run clears it, so compare it before
		// handing over another intent.
		return (got);
	}

	private static Intent load(String pm, String x, String file, long maxAge)
	{
		// MAX_AGE_MILLISECS bounds how old the file may be. The failed-load test shows a 10 ms
		// limit on an older file answering STALE.
		return (new Intent(pm + "action.LOAD").putExtra(x + "FILENAME", file).putExtra(x + "MAX_AGE_MILLISECS", maxAge));
	}

	private static List<String> uris(Playlist playlist)
	{
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++)
		{
			uris.add(playlist.getUri(i));
		}
		return (uris);
	}

	/**
	 * Hands over the pending playlist built as the screen builds it, EXPANDs it with save, then
	 * LOADs the file: both must answer under the manager's own strings, with the expanded tracks
	 * and the pending playlist's folder and modes.
	 */
	private void roundTrip(Consumer<Intent> manager, String pm, String x, String nnn, int[] arrays,
		Consumer<Playlist> handOver, Supplier<Playlist> current, String... tracks)
	{
		listen(pm, x);
		// For nnn "369657" the folder is "Audio369657/playlist_836673_702461_369657"; the id is
		// the screen's name that every answer repeats.
		String id = "com.lormebex.mysetig.Audio" + nnn, folder = "Audio" + nnn + "/playlist_836673_702461_" + nnn;
		Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(app);
		pending.folder = folder;
		pending.id = id;
		pending.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		pending.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The manager receives the playlist as the screen builds it from the same four arrays,
		// before any feed is expanded.
		handOver.accept(pending.fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build());
		String file = "Audio" + nnn + "_playlist.json";
		// The resource ids let the manager read the tracks itself. SAVE_AFTER_EXPANDING makes it
		// save in the same request, hence the two answers below.
		Intent expand = new Intent(pm + "action.EXPAND").putExtra(x + "FILES_RES_ID", arrays[0])
			.putExtra(x + "TITLES_RES_ID", arrays[1]).putExtra(x + "DESCRIPTIONS_RES_ID", arrays[2])
			.putExtra(x + "TRACK_TYPES_RES_ID", arrays[3]).putExtra(x + "FILENAME", file).putExtra(x + "SAVE_AFTER_EXPANDING", true);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + id, "PLAYLIST_SAVED " + file), run(manager, expand));
		Playlist expanded = current.get();
		List<String> uris = uris(expanded);
		// Sorted because the pending playlist's SHUFFLE mode may leave the expanded tracks in any
		// order. The expected tracks are therefore given already sorted.
		uris.sort(null);
		assertEquals(Arrays.asList(tracks), uris);

		// A 60000 ms max age keeps the just-saved file fresh, so LOAD answers with both the file
		// and the playlist id.
		assertEquals(Arrays.asList("PLAYLIST_LOADED " + file + " " + id), run(manager, load(pm, x, file, 60000L)));
		Playlist loaded = current.get();
		// LOAD must build a new playlist rather than hand back the expanded one. The unsorted
		// comparison below shows that loading keeps the saved order.
		assertNotSame(expanded, loaded);
		assertEquals(uris(expanded), uris(loaded));
		assertEquals(folder, loaded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void audio369657ExpandSaveAndLoadPersistEachStatus()
	{
		// The preferences name is PM57 without its final dot. Registering before any intent means
		// every persisted status is logged.
		app.getSharedPreferences("com.lormebex.mysetig.Audio369657.PlaylistManager", Context.MODE_PRIVATE)
			.registerOnSharedPreferenceChangeListener(logger);
		roundTrip(RUN57, PM57, X57, "369657", new int[] {R.array.Audio369657_track_files, R.array.Audio369657_track_titles,
			R.array.Audio369657_track_descriptions, R.array.Audio369657_track_types},
			Audio369657_PlaylistManager::setPlaylist, Audio369657_PlaylistManager::getPlaylist,
			"dusk.ogg", "episode1.ogg", "episode2.ogg", "night_walk.ogg");
		// Expanding reports all three is...() answers true, while saving and loading each set only
		// their own flag. Every finished status clears them all.
		assertEquals(Arrays.asList("EXPANDING:ELS", "EXPANDED:", "SAVING:S", "SAVED:", "LOADING:L", "FRESH:"), log);
	}

	@Test
	public void audio369657FailedLoadsAndSavesReportTheirStatus() throws Exception
	{
		listen(PM57, X57);
		Playlist playlist = PlaylistTest.playlist("com.lormebex.mysetig.Audio369657", "f", "a.ogg", "b.ogg");
		Audio369657_PlaylistManager.setPlaylist(playlist);
		Intent save = new Intent(PM57 + "action.SAVE").putExtra(X57 + "FILENAME", "p.json");
		assertEquals(Arrays.asList("PLAYLIST_SAVED p.json"), run(RUN57, save));
		// Makes the saved file older than the 10 ms max age of the next LOAD, so it answers STALE
		// instead of loading.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE p.json"), run(RUN57, load(PM57, X57, "p.json", 10L)));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND missing.json"), run(RUN57, load(PM57, X57, "missing.json", 10L)));
		// An empty filename gives a general ERROR rather than PLAYLIST_NOT_LOADED, and the
		// listener drops the empty FILENAME.
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(RUN57, load(PM57, X57, "", 0L)));
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json")))
		{
			// A truncated JSON document, so the file exists but cannot be parsed.
			out.write("{\"tracks\":".getBytes("UTF-8"));
		}
		// Unlike the empty filename, an unreadable file answers PLAYLIST_NOT_LOADED with its name,
		// and ERROR_LOADING stays as the persisted status.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING bad.json"), run(RUN57, load(PM57, X57, "bad.json", 0L)));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio369657_PlaylistManager.getStatus(app));
		// No failed load replaced the current playlist.
		assertSame(playlist, Audio369657_PlaylistManager.getPlaylist());

		// With no playlist to write, the same SAVE that succeeded earlier answers ERROR with
		// ERROR_SAVING.
		Audio369657_PlaylistManager.setPlaylist(null);
		assertEquals(Arrays.asList("ERROR ERROR_SAVING p.json"), run(RUN57, save));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio369657_PlaylistManager.getStatus(app));
	}

	@Test
	public void audio369665ExpandThenLoad()
	{
		roundTrip(i -> Robolectric.buildService(Audio369665_PlaylistManager.class, i).create().get().onHandleIntent(i),
			"com.lormebex.mysetig.Audio369665.PlaylistManager.", "com.lormebex.mysetig.PlaylistManager.extra.", "369665",
			new int[] {R.array.Audio369665_track_files, R.array.Audio369665_track_titles,
				R.array.Audio369665_track_descriptions, R.array.Audio369665_track_types},
			Audio369665_PlaylistManager::setCurrentPlaylist, Audio369665_PlaylistManager::getCurrentPlaylist,
			"coffee.ogg", "news1.ogg", "news2.ogg", "sunrise.ogg");
	}

	@Test
	public void audio369667ExpandThenLoad()
	{
		roundTrip(i -> Robolectric.buildService(Audio369667_PlaylistManager.class, i).create().get().onHandleIntent(i),
			"com.lormebex.mysetig.Audio369667.PlaylistManager.", "com.lormebex.mysetig.PlaylistManager.extra.", "369667",
			new int[] {R.array.Audio369667_track_files, R.array.Audio369667_track_titles,
				R.array.Audio369667_track_descriptions, R.array.Audio369667_track_types},
			Audio369667_PlaylistManager::setCurrentPlaylist, Audio369667_PlaylistManager::getCurrentPlaylist,
			"beep1.ogg", "beep2.ogg", "bell.ogg", "chime.ogg");
	}

	@Test
	public void audio369673ExpandThenLoad()
	{
		// This manager uses the com.sampledev prefixes for its actions and extras while its
		// playlist id keeps com.lormebex. The playlist is handed over with setPendingPlaylist but
		// read back with getCurrentPlaylist.
		roundTrip(i -> Robolectric.buildService(Audio369673_PlaylistManager.class, i).create().get().onHandleIntent(i),
			"com.sampledev.mysetig.Audio369673.PlaylistManager.", "com.sampledev.mysetig.PlaylistManager.extra.", "369673",
			new int[] {R.array.Audio369673_track_files, R.array.Audio369673_track_titles,
				R.array.Audio369673_track_descriptions, R.array.Audio369673_track_types},
			Audio369673_PlaylistManager::setPendingPlaylist, Audio369673_PlaylistManager::getCurrentPlaylist,
			"intro.ogg", "outro.ogg", "show1.ogg", "show2.ogg");
	}
	/** A CANCEL that came before the queued EXPAND: the manager ends CANCELLED_EXPANDING, with one error. */
	private void cancelledBeforeExpanding(Service manager, Consumer<Intent> handle, Consumer<Playlist> handOver, String pm, String x, String id)
	{
		listen(pm, x);
		handOver.accept(PlaylistTest.playlist(id, "f", "a.ogg"));
		// The CANCEL goes through onStartCommand on the same service that then handles the EXPAND,
		// as happens while an EXPAND waits in the queue.
		manager.onStartCommand(new Intent(pm + "action.CANCEL"), 0, 1);
		// The EXPAND carries no extras. The cancel ends it first, so the answer names only the
		// status and the handed-over playlist's id.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING " + id), run(handle, new Intent(pm + "action.EXPAND")));
	}

	@Test
	public void anExpandCancelledBeforeItStartsEndsCancelled()
	{
		// One instance per manager receives both intents, unlike RUN57, which builds a new service
		// for each intent.
		Audio369657_PlaylistManager m57 = Robolectric.buildService(Audio369657_PlaylistManager.class).create().get();
		cancelledBeforeExpanding(m57, m57::onHandleIntent, Audio369657_PlaylistManager::setPlaylist, PM57, X57, "com.lormebex.mysetig.Audio369657");
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio369657_PlaylistManager.getStatus(app));
		Audio369665_PlaylistManager m65 = Robolectric.buildService(Audio369665_PlaylistManager.class).create().get();
		cancelledBeforeExpanding(m65, m65::onHandleIntent, Audio369665_PlaylistManager::setCurrentPlaylist,
			"com.lormebex.mysetig.Audio369665.PlaylistManager.", "com.lormebex.mysetig.PlaylistManager.extra.", "com.lormebex.mysetig.Audio369665");
		Audio369667_PlaylistManager m67 = Robolectric.buildService(Audio369667_PlaylistManager.class).create().get();
		cancelledBeforeExpanding(m67, m67::onHandleIntent, Audio369667_PlaylistManager::setCurrentPlaylist,
			"com.lormebex.mysetig.Audio369667.PlaylistManager.", "com.lormebex.mysetig.PlaylistManager.extra.", "com.lormebex.mysetig.Audio369667");
		Audio369673_PlaylistManager m73 = Robolectric.buildService(Audio369673_PlaylistManager.class).create().get();
		cancelledBeforeExpanding(m73, m73::onHandleIntent, Audio369673_PlaylistManager::setPendingPlaylist,
			"com.sampledev.mysetig.Audio369673.PlaylistManager.", "com.sampledev.mysetig.PlaylistManager.extra.", "com.lormebex.mysetig.Audio369673");
	}
}
