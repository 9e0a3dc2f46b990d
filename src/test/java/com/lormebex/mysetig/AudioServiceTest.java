/*
 * Drives AudioService on Robolectric's shadow media player, where every source reports a 1000 ms
 * duration and prepares with no delay, over a two-track asset playlist. Each command goes through
 * onStartCommand, then the main looper is idled so prepare and completion callbacks run. The
 * STATE_CHANGED states and ERROR messages broadcast meanwhile come back in order. Tests cover
 * play, pause and resume, NEXT at the end of the list under each repeat mode, a track that cannot
 * be opened, and a PLAY for another playlist that waits for that playlist to load.
 */
package com.lormebex.mysetig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String FOLDER = "Audio369673/playlist_836673_702461_369673";
	private final Application app = RuntimeEnvironment.getApplication();
	/** STATE_CHANGED states and ERROR messages, in order. */
	private final List<String> events = new ArrayList<String>();
	private AudioService service;

	@Before
	public void setUp()
	{
		// Duration 1000 ms with zero preparation delay: preparing completes on the next idle, and
		// a track ends once 1000 ms of looper time pass.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter("com.lormebex.mysetig.broadcast.STATE_CHANGED");
		filter.addAction("com.lormebex.mysetig.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String state = intent.getStringExtra("com.lormebex.mysetig.extra.STATE");
				// An ERROR broadcast has no STATE extra, so its message is recorded in the same
				// list and the order of both kinds is kept.
				events.add(state != null ? state : intent.getStringExtra("com.lormebex.mysetig.extra.ERROR_MESSAGE"));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// The playlist id is Activity's class name, which the foreground notification's content
		// intent is checked to open.
		service.setPlaylist(PlaylistTest.playlist(Activity.class.getName(), FOLDER, "intro.ogg", "outro.ogg"));
	}

	private List<String> send(String action, int trackIndex)
	{
		events.clear();
		Intent intent = new Intent("com.lormebex.mysetig.audio.action." + action);
		// TRACK_INDEX -1 means the current track; the looper idle afterwards lets asynchronous
		// prepare callbacks and their broadcasts run before events is returned.
		service.onStartCommand(intent.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return (events);
	}

	@Test
	public void playsAnAssetTrackInTheForegroundAndPauses()
	{
		// Indexes count from zero, so track 1 is outro.ogg, the last one.
		assertEquals(List.of("Preparing", "Playing"), send("PLAY", 1));
		assertTrue(service.isTrackLoaded());
		assertEquals("outro.ogg", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
		// Unwraps the PendingIntent of the last foreground notification to read the intent it
		// would launch.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		assertEquals(List.of("Paused"), send("PAUSE", -1));
		assertTrue(shadowOf(service).isForegroundStopped());
		// PLAY of the current track (-1) resumes it rather than starting it again.
		assertEquals(List.of("Playing"), send("PLAY", -1));
	}

	@Test
	public void nextAtTheEndFollowsTheRepeatMode()
	{
		send("PLAY", 1);
		// With the default repeat mode, NEXT from the last track stops and clears the current
		// index to -1.
		assertEquals(List.of("Stopped"), send("NEXT", -1));
		assertEquals(-1, service.getPlaylist().getCurrentIndex());
		assertNull(service.getCurrentItem());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 1);
		// ALL_TRACKS wraps NEXT from the last track round to the first.
		assertEquals(List.of("Preparing", "Playing"), send("NEXT", -1));
		assertEquals("intro.ogg", service.getCurrentItem().uri);

		// ONE_TRACK replays a track that ended, the user's NEXT past the last track stops.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		events.clear();
		// 1100 ms passes the 1000 ms duration, so completion fires and ONE_TRACK prepares the same
		// track again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(List.of("Preparing", "Playing"), events);
		assertEquals("outro.ogg", service.getCurrentItem().uri);
		assertEquals(List.of("Stopped"), send("NEXT", -1));
	}

	@Test
	public void anUnplayableTrackStopsWithAnError()
	{
		service.setPlaylist(PlaylistTest.playlist("id", FOLDER, "missing.ogg"));
		// The missing asset first stops the player, then reports the error naming the track.
		assertEquals(List.of("Stopped", "Unable to play missing.ogg"), send("PLAY", 0));
		assertFalse(service.isTrackLoaded());
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsLoad()
	{
		// The service is expected to fire this PendingIntent, whose target class uses the same
		// prefix given as the manager prefix, instead of playing at once.
		Intent load = new Intent("LOAD").setClassName(app, "pm.Manager");
		Intent play = new Intent(service.getPlayAction())
				.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", 1)
				.putExtra("com.lormebex.mysetig.extra.PLAYLIST_ID", "other")
				.putExtra("com.lormebex.mysetig.extra.PLAYLIST_MANAGER_PREFIX", "pm.")
				.putExtra("com.lormebex.mysetig.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
		service.onStartCommand(play, 0, 1);
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
		// Delivering the awaited playlist lets the pending PLAY of track 1 go ahead on it.
		AudioService.onPlaylistLoaded(PlaylistTest.playlist("other", FOLDER, "intro.ogg", "outro.ogg"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("other", service.getPlaylist().id);
		assertEquals("outro.ogg", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// The manager's PLAYLIST_NOT_LOADED ends the wait: a later load plays nothing.
		send("STOP", -1);
		service.onStartCommand(play.putExtra("com.lormebex.mysetig.extra.PLAYLIST_ID", "third"), 0, 1);
		// The prefix plus broadcast.PLAYLIST_NOT_LOADED clears the pending wait, so loading third
		// afterwards neither switches playlists nor plays.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent("pm.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		AudioService.onPlaylistLoaded(PlaylistTest.playlist("third", FOLDER, "intro.ogg"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("other", service.getPlaylist().id);
		assertTrue(service.isStopped());
	}
}
