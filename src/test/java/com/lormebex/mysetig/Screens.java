/*
 * Launches screens for tests and for Start, and checks behaviour shared by several screens. launch
 * ends the previous screen, resets StartedServices, binds AudioService into player and starts the
 * activity with a launcher intent. It then runs the started services until isExpanded holds for
 * the track list. The assert methods work on the returned controller, and end closes it. player
 * and last are static, so only one screen is tracked at a time.
 */
package com.lormebex.mysetig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: starts a screen from its launcher entry as Android would, with AudioService bound
 * and the services it starts run, until its list shows the expanded playlist.
 */
final class Screens
{
	/** The AudioService instance the last launched screen is bound to. */
	static AudioService player;
	/**
	 * The controller launch returned last, which end closes.
	 */
	private static ActivityController<?> last;

	private Screens()
	{
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws InterruptedException
	{
		end();
		// Every media source reports a 1500 ms duration with no preparation delay, so the player
		// can prepare any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		StartedServices.reset();
		player = StartedServices.bind(AudioService.class);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(RuntimeEnvironment.getApplication(), screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		last = controller;
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Waits for the manager's answer: before it, the UI side still shows feeds as single
		// unexpanded tracks.
		StartedServices.runUntil(() -> isExpanded((TrackListAdapter) list.getAdapter()));
		return (controller);
	}

	/**
	 * Ends the last launched screen, so its receivers leave the LocalBroadcastManager, which
	 * outlives a test.
	 */
	static void end()
	{
		// A controller that a test already destroyed is left alone, so end can be called more than
		// once.
		if (last != null && !last.get().isDestroyed())
			last.pause().stop().destroy();
	}

	/**
	 * With the player paused, the time blinks only while the screen is started: leaving it stops
	 * the blink with the time shown, and coming back blinks it again.
	 */
	static void assertBlinksOnlyWhileStarted(ActivityController<?> controller)
	{
		View time = controller.get().findViewById(R.id.time_current);
		controller.pause().stop();
		// While stopped, the time stays visible in every sample.
		assertEquals(Set.of(View.VISIBLE), blinks(time));
		controller.restart().resume();
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), blinks(time));
	}

	/**
	 * A playlist loaded or expanded again reaches the player with the playing track current: after
	 * the player moved on while the screen was left, and after a refresh put it in a new shuffled
	 * place.
	 */
	static void assertReloadsKeepThePlayingTrack(ActivityController<?> controller, String manager) throws InterruptedException
	{
		Activity screen = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		StartedServices.runUntil(player::isPlaying);
		List<Intent> saved = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				saved.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Leaving the screen saves the playlist. Waiting for PLAYLIST_SAVED ensures the restart
		// below reads the saved state.
		controller.pause().stop();
		StartedServices.runUntil(() -> !saved.isEmpty());
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		Playlist left = player.getPlaylist();
		// Sent to the service directly while the screen is stopped, so only the player knows it
		// moved on to index 1.
		app.startService(new Intent(player.getNextAction(), null, app, AudioService.class));
		StartedServices.runUntil(() -> left.getCurrentIndex() == 1 && player.isPlaying());
		controller.restart().resume();
		// Coming back loads the playlist again into a new object, whose current item must be the
		// track playing.
		StartedServices.runUntil(() -> player.getPlaylist() != left);
		assertEquals(player.getCurrentItem().uri, player.getPlaylist().getCurrentItem().uri);

		screen.findViewById(R.id.indicator_shuffle).performClick();
		boolean moved = false;
		// Up to twenty refreshes are tried, since a shuffle can leave the playing track at its old
		// index.
		for (int i = 0; i < 20 && !moved; i++)
		{
			Playlist before = player.getPlaylist();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			StartedServices.runUntil(() -> player.getPlaylist() != before);
			// Moved means the playing track's index in the new playlist differs from the old
			// current index.
			moved = player.getPlaylist().indexOfUri(player.getCurrentItem().uri) != before.getCurrentIndex();
			AudioItem current = player.getPlaylist().getCurrentItem();
			// A playlist with no current item is compared as a null uri.
			assertEquals(player.getCurrentItem().uri, current == null ? null : current.uri);
		}
		assertTrue(moved);
	}

	/** The time's visibilities over two blink periods. */
	private static Set<Integer> blinks(View time)
	{
		Set<Integer> seen = new HashSet<>();
		// Three samples taken 500 ms apart on the main looper's clock.
		for (int i = 0; i < 3; i++)
		{
			seen.add(time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		return (seen);
	}

	/** True when the list shows tracks and no feed is left to expand. */
	static boolean isExpanded(TrackListAdapter adapter)
	{
		// No adapter or an empty list means the playlist has not arrived yet.
		if (adapter == null || adapter.getItemCount() == 0)
			return (false);
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			// An item whose source is still expandable is a feed waiting for the manager.
			if (adapter.getItem(i).source.isExpandable())
				return (false);
		}
		return (true);
	}
}
