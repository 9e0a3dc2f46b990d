/*
 * Robolectric tests that drive the Audio369657 playlist screen as a user would, through taps on
 * rows and buttons, toolbar menu items and the rows' real context menus. They then check the
 * views, the player from Screens.player and the intents the screen starts. After each action the
 * helpers settle by running queued services and then idling the main looper. The context-menu
 * groups used are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
 */
package com.lormebex.mysetig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio369657Test
{
	/**
	 * Asset folder of this screen's tracks, which each ringtone intent must carry as AUDIO_FOLDER.
	 */
	private static final String FOLDER = "Audio369657/playlist_836673_702461_369657";
	/**
	 * Same prefix as SetRingtoneService's extra keys, so the tests read the extras under the keys
	 * the service reads.
	 */
	private static final String RINGTONE = "com.lormebex.mysetig.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio369657> controller;
	private Audio369657 screen;

	/**
	 * Keeps the controller so a test can recreate the activity later.
	 */
	private void open() throws InterruptedException
	{
		controller = Screens.launch(Audio369657.class);
		screen = controller.get();
	}

	/** Runs the services the screen started and the main looper. */
	private void settle()
	{
		// Services run before the looper idles, so callbacks and broadcasts they post reach the
		// screen within the same settle.
		StartedServices.run();
		shadowOf(getMainLooper()).idle();
	}

	private View view(int id)
	{
		return (screen.findViewById(id));
	}

	private String text(int id)
	{
		return (((TextView) view(id)).getText().toString());
	}

	private void tap(int id)
	{
		view(id).performClick();
		settle();
	}

	private RecyclerView list()
	{
		return ((RecyclerView) view(R.id.recycler));
	}

	private List<String> rowTitles()
	{
		List<String> titles = new ArrayList<>();
		// Reads the RecyclerView's attached child views, so the result holds only rows already
		// laid out, in screen order.
		for (int i = 0; i < list().getChildCount(); i++)
		{
			titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return (titles);
	}

	private Menu menu()
	{
		return (((Toolbar) view(R.id.toolbar)).getMenu());
	}

	private void select(int id)
	{
		screen.onOptionsItemSelected(menu().findItem(id));
		settle();
	}

	private boolean checked(int id)
	{
		// onPrepareOptionsMenu runs first so the check marks reflect the current modes before they
		// are read.
		screen.onPrepareOptionsMenu(menu());
		return (menu().findItem(id).isChecked());
	}

	/** Runs the action of a row's context menu, built as a long press builds it. */
	private void contextAction(int row, int group)
	{
		// createContextMenu goes through the row's listener set by TrackListAdapter, so the
		// screen's onCreateTrackMenu fills this menu with the row's real items.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			// The first item of the group runs and only the main looper is idled, so any service
			// it starts stays queued for the test to inspect.
			if (menu.getItem(i).getGroupId() == group)
			{
				screen.onContextItemSelected(menu.getItem(i));
				shadowOf(getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}


	@After
	public void end()
	{
		// Runs after every test, whether it passed or failed.
		Screens.end();
	}

	@Test
	public void opensWithItsTitleTheExpandedFeedAndNoTrack() throws Exception
	{
		open();
		assertEquals(app.getString(R.string.Audio369657_activity_title), ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(List.of("Dusk", "Night Walk", "Evening Talk 1", "Evening Talk 2"), rowTitles());
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		// No track yet, so the total time reads 0:00 and the seek bar stays disabled.
		assertEquals("0:00", text(R.id.time_total));
		assertFalse(view(R.id.seekbar).isEnabled());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveThePlayer() throws Exception
	{
		open();
		AudioService player = Screens.player;
		// Row 0 is Dusk; settle lets the player start it before the views are read.
		list().getChildAt(0).performClick();
		settle();
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals("Dusk", player.getCurrentItem().title);
		assertEquals("Dusk", text(R.id.track_title));
		// The 1500 ms of Dusk is the seek bar maximum and prints as 0:01, matching
		// TimeFormat.format, which truncates to whole seconds.
		assertEquals("0:01", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1500, seekBar.getMax());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

		tap(R.id.pause);
		assertEquals(AudioService.State.Paused, player.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		Screens.assertBlinksOnlyWhileStarted(controller);

		// next then prev moves index 0 to 1 and back to 0, and both the player and the title
		// follow.
		tap(R.id.next);
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals("Night Walk", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Dusk", player.getCurrentItem().title);
		assertEquals("Dusk", text(R.id.track_title));

		// After stop the title is empty, not the no-track text shown on opening.
		select(R.id.stop);
		assertEquals(AudioService.State.Stopped, player.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreSetAndKeptWhenTheScreenIsRecreated() throws Exception
	{
		open();
		// A tap on the shuffle indicator turns shuffle on with a toast; the menu items then switch
		// it off and back on.
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertTrue(checked(R.id.shuffle_mode_on));
		select(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
		select(R.id.shuffle_mode_on);

		// Each repeat indicator tap moves on a step: the first repeats the current song, the
		// second all songs; the menu then picks single.
		tap(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		select(R.id.repeat_mode_single);
		assertTrue(checked(R.id.repeat_mode_single));

		// After recreation the playlist is expanded again before the menu is read, and both modes
		// survive in the screen and in the player.
		screen = controller.recreate().get();
		StartedServices.runUntil(() -> Screens.isExpanded((TrackListAdapter) list().getAdapter()));
		assertTrue(checked(R.id.shuffle_mode_on));
		assertTrue(checked(R.id.repeat_mode_single));
		AudioService player = Screens.player;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
	}

	@Test
	public void trackInfoShowsProgressThenTheTracksInfo() throws Exception
	{
		// The screen opens its own descriptor of the asset: key data sources by asset offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source;
		// The tags are keyed by the same asset@offset string the screen's own descriptor maps to,
		// so they are registered before open.
		try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/dusk.ogg"))
		{
			source = DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk tag");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Evening");
		open();
		// Group 6 on row 0 asks for Dusk's info.
		contextAction(0, 6);
		// The progress dialog shows first, and the info AlertDialog follows once the lookup
		// finishes.
		StartedServices.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
		// Removed (Robolectric's removeDialog forgets the dialog without dismissing it).
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Dusk", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A slow tune for the dusk", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		// This screen's dialog shows the item's own title and leaves out the tags: showTrackInfo
		// clears artist, album and year on purpose (its comment says so).
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void soundsAskForTheirPermissionsThenReachTheRingtoneServiceButNoStream() throws Exception
	{
		// A saved playlist with a stream (never fetched), loaded as the screen reopens it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio369657.class.getName(), "saved");
		expander.folder = FOLDER;
		// Two rows are saved: row 0, Dusk, as an ASSET in FOLDER and row 1, Live, as a STREAM; the
		// type decides which row can become a sound.
		new Playlist.PlaylistLoader(expander.expand(new String[]{"dusk.ogg", "http://radio.invalid/live"},
			new String[]{"Dusk", "Live"}, new String[]{"", ""}, new String[]{"ASSET", "STREAM"}).build())
			.save(app, "Audio369657_playlist.json");
		// Storage reads as mounted and WRITE_SETTINGS as refused, so the first sound request has
		// to go through both permission steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		settle();
		assertEquals(List.of("Dusk", "Live"), rowTitles());

		// Ringtone on row 0 first shows a dialog explaining the WRITE_SETTINGS request; its
		// positive button opens the system settings page for this package.
		contextAction(0, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
			((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent settingsPage = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
		assertEquals("package:com.lormebex.mysetig", settingsPage.getDataString());

		// Allowing the op and returning from the settings page leads to the storage permission
		// request with code 1, and still no service is started.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settingsPage, 0, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		assertNull(shadowOf(app).peekNextStartedService());

		// Granting storage resumes the pending ringtone request, so the first service intent
		// exists without another menu action.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// Groups 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
		// TYPE_ALARM (4); each intent names row 0's asset and its folder.
		int[] types = {1, 2, 4};
		for (int group = 1; group <= 3; group++)
		{
			if (group > 1)
			{
				contextAction(0, group);
			}
			Intent set = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals("dusk.ogg", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
			assertEquals(FOLDER, set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
			assertEquals(types[group - 1], set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		}

		// Alarm on the stream row starts no service and only shows the live-stream refusal toast.
		contextAction(1, 3);
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesARowOrWhatIsPlaying() throws Exception
	{
		open();
		// Share from row 1's menu sends plain text naming Night Walk.
		contextAction(1, 4);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Night Walk", send.getStringExtra(Intent.EXTRA_TEXT));

		// With nothing playing the Share item names the app; after row 2 plays it names Evening
		// Talk 1.
		select(R.id.share);
		assertEquals("Listening to " + app.getString(R.string.app_name),
			shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		list().getChildAt(2).performClick();
		settle();
		select(R.id.share);
		assertEquals("Listening to Evening Talk 1", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPlaylistLoadedOrExpandedAgainKeepsThePlayingTrackCurrent() throws Exception
	{
		// The prefix is the one this screen's playlist manager puts before its intent actions.
		Screens.assertReloadsKeepThePlayingTrack(Screens.launch(Audio369657.class), "com.lormebex.mysetig.Audio369657.PlaylistManager.");
	}

	@Test
	public void refreshExpandsAgainThroughThePlaylistManager() throws Exception
	{
		open();
		Playlist before = Audio369657_PlaylistManager.getPlaylist();
		// Refresh has no action view until pressed, and shows one while the expand runs.
		MenuItem refresh = menu().findItem(R.id.refresh);
		assertNull(refresh.getActionView());
		screen.onOptionsItemSelected(refresh);
		// peek leaves the EXPAND intent queued, so runUntil can still run it.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals("com.lormebex.mysetig.Audio369657.PlaylistManager.action.EXPAND", expand.getAction());
		assertEquals(Audio369657_PlaylistManager.class.getName(), expand.getComponent().getClassName());
		assertNotNull(refresh.getActionView());

		StartedServices.runUntil(() -> refresh.getActionView() == null);
		// Expanding builds a new Playlist object with the same four rows.
		assertNotSame(before, Audio369657_PlaylistManager.getPlaylist());
		assertEquals(List.of("Dusk", "Night Walk", "Evening Talk 1", "Evening Talk 2"), rowTitles());
	}
}
