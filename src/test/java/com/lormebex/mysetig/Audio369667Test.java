/*
 * Drives the Audio369667 screen under Robolectric, one behaviour per test. Each test gets a
 * freshly launched screen and the AudioService from Screens, acts through views, menus or context
 * items, and asserts on views, toasts, dialogs and started intents. Service work only advances
 * when StartedServices runs it, and the main looper is idled by hand, so every wait names the
 * condition it needs. Screens.end in the teardown closes what the launch opened, so no test relies
 * on another's state.
 */
package com.lormebex.mysetig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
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

import org.junit.Before;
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

/**
 * The Audio369667 screen as its launcher entry starts it, one test a job.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio369667Test
{
	/**
	 * Asset folder the screen's playlist comes from; every set-as intent must carry it as its
	 * AUDIO_FOLDER extra.
	 */
	private static final String FOLDER = "Audio369667/playlist_836673_702461_369667";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio369667> controller;
	private Audio369667 activity;
	/**
	 * Player the screen works with, taken from Screens once per launch; the shuffle test still
	 * reads this same instance after a recreation.
	 */
	private AudioService service;

	@Before
	public void launch() throws Exception
	{
		controller = Screens.launch(Audio369667.class);
		activity = controller.get();
		service = Screens.player;
		// Drops the intents recorded during launch, so getNextStartedService later sees only what
		// a test's own action started.
		shadowOf(app).clearStartedServices();
	}

	private String text(int id)
	{
		return (((TextView) activity.findViewById(id)).getText().toString());
	}

	private View row(int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, which here
		// would surface as a NullPointerException.
		return (list.findViewHolderForAdapterPosition(position).itemView);
	}

	private List<String> titles()
	{
		// Reads titles from the adapter rather than the row views, so the result reflects the
		// whole expanded playlist and not only visible rows.
		TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			titles.add(adapter.getItem(i).title);
		}
		return (titles);
	}

	@After
	public void end()
	{
		Screens.end();
	}

	@Test
	public void opensWithTitleExpandedListAndNoTrack()
	{
		assertEquals(activity.getString(R.string.Audio369667_activity_title),
			((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// The list is already expanded when launch returns, so its four items are read without any
		// wait.
		assertEquals(List.of("Bell", "Chime", "Beep 1", "Beep 2"), titles());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void tapPlaysAndControlsFollow() throws Exception
	{
		// The row click starts playback through the service, which StartedServices must run before
		// isPlaying holds; the looper idle then delivers the resulting UI updates.
		row(0).performClick();
		StartedServices.runUntil(() -> service.isPlaying());
		shadowOf(getMainLooper()).idle();
		assertEquals("Bell", text(R.id.track_title));
		// 0:01 in the text against 1500 on the seek bar below: the same 1.5 s length, shown in
		// whole seconds.
		assertEquals("0:01", text(R.id.time_total));
		assertEquals(1500, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		activity.findViewById(R.id.pause).performClick();
		// Waiting on the paused state instead of a fixed number of runs keeps the test independent
		// of how many steps the service takes.
		StartedServices.runUntil(() -> service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		Screens.assertBlinksOnlyWhileStarted(controller);
		activity.findViewById(R.id.next).performClick();
		StartedServices.runUntil(() -> service.isPlaying());
		assertEquals("Chime", text(R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		// After next, Chime is already playing, so isPlaying alone would hold at once; the wait
		// also needs the current item to be Bell again.
		StartedServices.runUntil(() -> service.isPlaying() && service.getCurrentItem().title.equals("Bell"));
		assertEquals("Bell", text(R.id.track_title));
		// Stop comes from the options menu rather than a button, and must reset both the time text
		// and the seek bar to zero.
		shadowOf(activity).clickMenuItem(R.id.stop);
		StartedServices.runUntil(() -> service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void shuffleAndRepeatAreKeptAfterRecreation() throws Exception
	{
		// Each indicator tap changes a mode and reports it by toast: the first taps turn shuffle
		// on and repeat to the current song.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The menu items set a mode directly: off gives SEQUENTIAL, on restores SHUFFLE, and
		// repeat_mode_all moves ONE_TRACK to ALL_TRACKS, so SHUFFLE and ALL_TRACKS are what the
		// recreation must carry over.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// recreate builds a new activity instance, so the field is reassigned; later lookups on
		// the old one would hit a destroyed screen.
		controller.recreate();
		activity = controller.get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The new screen expands its list again; the wait lets that finish before the menu's
		// checked items are read.
		StartedServices.runUntil(() -> Screens.isExpanded((TrackListAdapter) list.getAdapter()));
		shadowOf(getMainLooper()).idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void trackInfoShowsProgressThenTheInfoDialog() throws Exception
	{
		// Keys every asset descriptor by its start offset alone, so the DataSource built here
		// matches the one the screen builds from its own descriptor of the same file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/bell.ogg");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Only the offset enters the key, so closing this descriptor leaves the registered tags
		// usable.
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell tag");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");

		// Called directly with an item taken from the row's context menu, with no long press.
		activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
		// The progress dialog shows at once; the info dialog replaces it only after the started
		// work runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		StartedServices.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Title and description come from the playlist item, not from the tags registered above.
		assertEquals("Bell", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A bell", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// The screen's own rule (showTrackInfo): this path shows the item's title and description
		// and blanks artist, album and year, so their sections are hidden even with tags read.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
	}

	/** Starts the context-menu action and returns the SetRingtoneService intent it started, if any. */
	private Intent setAs(int position, int title)
	{
		// Clearing first makes a null result mean this one action started no service.
		shadowOf(app).clearStartedServices();
		activity.onContextItemSelected(contextItem(position, title));
		return (shadowOf(app).getNextStartedService());
	}

	private static void assertSetRingtone(Intent intent, String title, int type)
	{
		// Prefix of the three extras the service reads; RINGTONE_TYPE falls back to 0 when absent,
		// which equals none of the RingtoneManager types checked here.
		String extra = "com.lormebex.mysetig.SetRingtoneService.";
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).title);
		assertEquals(FOLDER, intent.getStringExtra(extra + "AUDIO_FOLDER"));
		assertEquals(type, intent.getIntExtra(extra + "RINGTONE_TYPE", 0));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarm() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS refused through app ops, the first set-as request must stop at the
		// explanation dialog and start nothing.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

		// Without WRITE_SETTINGS the screen asks for it, then for WRITE_EXTERNAL_STORAGE.
		assertNull(setAs(0, R.string.audio_context_menu_ringtone));
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
			((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// The positive button leads to the system write-settings page for this package, started
		// for a result.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.lormebex.mysetig", settings.intent.getDataString());
		// Allowed before the result is delivered, so the check made on return passes and the
		// storage request follows.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// Storage has only been requested, so no service may have started yet.
		assertNull(shadowOf(app).getNextStartedService());

		// Granted, the pending request goes on to SetRingtoneService.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant resumes the request held since the first tap: row 0's Bell as a ringtone.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[]{PackageManager.PERMISSION_GRANTED});
		assertSetRingtone(shadowOf(app).getNextStartedService(), "Bell", RingtoneManager.TYPE_RINGTONE);
		// With both permissions now held, the next requests go straight to the service with no
		// prompt.
		assertSetRingtone(setAs(1, R.string.audio_context_menu_notification_sound), "Chime", RingtoneManager.TYPE_NOTIFICATION);
		assertSetRingtone(setAs(2, R.string.audio_context_menu_alarm_sound), "Beep 1", RingtoneManager.TYPE_ALARM);

		// A live stream is refused, as the playlist manager would hand it over after a load.
		Playlist.PlaylistExpander streams = new Playlist.PlaylistExpander(Audio369667.class.getName(), null);
		streams.folder = FOLDER;
		// The STREAM type marks the single entry as a live stream; the other arrays give its uri,
		// title and description.
		Audio369667_PlaylistManager.setCurrentPlaylist(streams.expand(new String[]{"http://localhost/live"},
			new String[]{"Live"}, new String[]{"A stream"}, new String[]{"STREAM"}).build());
		// The loaded broadcast makes the screen take up the playlist set above; idling the looper
		// delivers it.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio369667_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
			.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(getMainLooper()).idle();
		// Row 0 is now the stream, so the request ends in a toast naming the ringtone and starts
		// nothing.
		assertNull(setAs(0, R.string.audio_context_menu_ringtone));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
			ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsListeningTo() throws Exception
	{
		// The context Share item sends the chosen row's own title, here row 0's Bell.
		activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_share));
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Bell", sent.getStringExtra(Intent.EXTRA_TEXT));
		// The Share item with nothing played falls back to the application's name, then shares
		// the service's track.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Mysetig", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Playing row 1 gives the menu item a current track, so the next share names Chime.
		row(1).performClick();
		StartedServices.runUntil(() -> service.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.share);
		sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPlaylistLoadedOrExpandedAgainKeepsThePlayingTrackCurrent() throws Exception
	{
		// The prefix names this screen's playlist-manager actions and broadcasts, which the shared
		// helper uses to load and expand again.
		Screens.assertReloadsKeepThePlayingTrack(controller, "com.lormebex.mysetig.Audio369667.PlaylistManager.");
	}

	@Test
	public void refreshExpandsThroughThePlaylistManager() throws Exception
	{
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// No action view at rest; one is set while the expansion runs and removed when it ends,
		// which the wait below relies on.
		assertNull(refresh.getActionView());
		activity.onOptionsItemSelected(refresh);
		// peek leaves the EXPAND intent queued, so StartedServices can still run it.
		assertEquals(Audio369667_PlaylistManager.ACTION_EXPAND, shadowOf(app).peekNextStartedService().getAction());
		assertNotNull(refresh.getActionView());
		StartedServices.runUntil(() -> refresh.getActionView() == null);
		assertEquals(List.of("Bell", "Chime", "Beep 1", "Beep 2"), titles());
	}

	/**
	 * Builds the row's context menu as a long press would and returns the item whose shown title
	 * equals the given string; items are found by label, so a renamed label fails here with an
	 * AssertionError naming it.
	 */
	private MenuItem contextItem(int position, int title)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title)))
			{
				return (menu.getItem(i));
			}
		}
		throw new AssertionError("no " + activity.getString(title));
	}
}
