/*
 * Robolectric tests of the Audio369665 playlist screen that call its handlers directly: context
 * actions arrive as RoboMenuItems, and menu items through the shadow's clickMenuItem. Instead of a
 * fixed settle step, each wait runs started services until a condition on the player or the views
 * holds. The tests cover the opening state, playback controls, shuffle and repeat across
 * recreation, track-info tags, setting sounds through the permission steps, sharing, reloads and
 * refresh.
 */
package com.lormebex.mysetig;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio369665Test
{
	/**
	 * Asset folder of this screen's tracks, expected as AUDIO_FOLDER on each ringtone intent.
	 */
	private static final String FOLDER = "Audio369665/playlist_836673_702461_369665";
	/**
	 * Must equal SetRingtoneService's key prefix for the extras to be found.
	 */
	private static final String RINGTONE_EXTRA = "com.lormebex.mysetig.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();


	private static String text(Activity screen, int id)
	{
		return (((TextView) screen.findViewById(id)).getText().toString());
	}

	/**
	 * Only performs the click; the caller waits for services itself.
	 */
	private static void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
	}

	/**
	 * Clicks the view of the bound holder, and findViewHolderForAdapterPosition gives null for a
	 * row that is not laid out.
	 */
	private static void tapRow(Activity screen, int position)
	{
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/** A context menu item as the screen adds it: group = action, id = list position. */
	private static RoboMenuItem contextItem(int group, int position)
	{
		// No row view or real context menu is involved, so TrackListAdapter's menu listener is
		// skipped and onContextItemSelected is tested alone.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return (item);
	}

	private static Menu optionsMenu(Activity screen)
	{
		return (((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
	}

	private static TrackListAdapter adapter(Activity screen)
	{
		return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
	}

	@After
	public void end()
	{
		Screens.end();
	}

	@Test
	public void opensWithTheExpandedPlaylistAndNoTrack() throws Exception
	{
		Audio369665 screen = Screens.launch(Audio369665.class).get();
		assertEquals(screen.getString(R.string.Audio369665_activity_title), screen.getSupportActionBar().getTitle());
		List<String> titles = new ArrayList<>();
		// Titles are read through getItem, so every adapter item counts, laid out or not.
		for (int i = 0; i < adapter(screen).getItemCount(); i++)
		{
			titles.add(adapter(screen).getItem(i).title);
		}
		assertEquals(List.of("Sunrise", "Coffee", "Morning News 1", "Morning News 2"), titles);
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_total));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception
	{
		ActivityController<Audio369665> controller = Screens.launch(Audio369665.class);
		Audio369665 screen = controller.get();
		AudioService service = Screens.player;
		// Row 1 is Coffee; runUntil waits on the player rather than for a fixed number of steps.
		tapRow(screen, 1);
		StartedServices.runUntil(service::isPlaying);
		assertEquals("Coffee", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		// 1500 ms prints as 0:01 and is also the seek bar maximum.
		assertEquals("0:01", text(screen, R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1500, seekBar.getMax());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(screen, R.id.pause);
		StartedServices.runUntil(service::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Checked while paused; the same check runs for the other screen.
		Screens.assertBlinksOnlyWhileStarted(controller);

		// next moves to Morning News 1 and prev back to index 1, Coffee; each wait needs both
		// playing and the new title.
		click(screen, R.id.next);
		StartedServices.runUntil(() -> service.isPlaying() && "Morning News 1".equals(text(screen, R.id.track_title)));
		click(screen, R.id.prev);
		StartedServices.runUntil(() -> service.isPlaying() && "Coffee".equals(text(screen, R.id.track_title)));
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		// Stop leaves an empty title rather than the no-track text.
		shadowOf(screen).clickMenuItem(R.id.stop);
		StartedServices.runUntil(service::isStopped);
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreToldAndKeptAfterRecreation() throws Exception
	{
		ActivityController<Audio369665> controller = Screens.launch(Audio369665.class);
		Audio369665 screen = controller.get();
		AudioService service = Screens.player;
		// Each indicator tap toggles shuffle and toasts its new state: on, then off.
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		// Two repeat taps go to the current song and then to all songs, and the player follows.
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The menu items change the modes without a toast.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		// After recreation the wait also needs a filled options menu, since the check marks are
		// read from it; the modes also stay in the player's playlist fields.
		controller.recreate();
		Audio369665 again = controller.get();
		StartedServices.runUntil(() -> Screens.isExpanded(adapter(again)) && optionsMenu(again).size() > 0);
		assertTrue(optionsMenu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu(again).findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoShowsTheTagsOfTheTrack() throws Exception
	{
		Audio369665 screen = Screens.launch(Audio369665.class).get();
		// The screen opens its own descriptor of the asset: key the tags by the asset's offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The descriptor is closed once the key is built; only the offset-based key is kept.
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/coffee.ogg");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Coffee Break");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Brewers");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");

		// Group 6 on row 1 asks for Coffee's info, and a ProgressDialog shows until the tags are
		// read.
		assertTrue(screen.onContextItemSelected(contextItem(6, 1)));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		StartedServices.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		List<String> shown = new ArrayList<>();
		for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text})
		{
			shown.add(((TextView) info.findViewById(id)).getText().toString());
		}
		// Unlike Audio369657, this screen shows the tag title, artist, album and year, with the
		// item's description last.
		assertEquals(List.of("Coffee Break", "The Brewers", "Mornings", "2024", "A tune for the first coffee"), shown);
		// The shoutcast heading is hidden for an asset track.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		DataSource.reset();
	}

	@Test
	public void setAsSoundAsksForPermissionsThenStartsSetRingtoneService() throws Exception
	{
		Audio369665 screen = Screens.launch(Audio369665.class).get();
		// Storage is mounted and WRITE_SETTINGS refused, so the first ringtone needs both
		// permission steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity shadow = shadowOf(screen);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

		// Ringtone without WRITE_SETTINGS: explained, then the system screen for this package.
		screen.onContextItemSelected(contextItem(1, 1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The settings page is started for a result, so the screen learns of the user's return
		// through receiveResult below.
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals("package:com.lormebex.mysetig", settings.intent.getDataString());

		// Granted there: the storage permission is asked next, and its grant sets the sound.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		// Request code 1 must match the code passed back to onRequestPermissionsResult.
		assertEquals(1, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Coffee", ((AudioItem) set.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
		assertEquals(FOLDER, set.getStringExtra(RINGTONE_EXTRA + "AUDIO_FOLDER"));
		// The pending ringtone request for row 1 runs once storage is granted, carrying its title,
		// folder and TYPE_RINGTONE.
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));

		// With both permissions the sound is set at once.
		screen.onContextItemSelected(contextItem(2, 0));
		// getNextStartedService consumes each intent, so every call reads the next one in start
		// order.
		set = shadowOf(app).getNextStartedService();
		assertEquals("Sunrise", ((AudioItem) set.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
		screen.onContextItemSelected(contextItem(3, 0));
		assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).getNextStartedService().getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));

		// A stream, handed over as a loaded playlist, is refused.
		Playlist.PlaylistExpander radio = new Playlist.PlaylistExpander(Audio369665.class.getName(), null);
		radio.folder = FOLDER;
		// A one-row STREAM playlist is set on the manager; the LOADED broadcast makes the screen
		// replace its four assets with it.
		Audio369665_PlaylistManager.setCurrentPlaylist(radio.expand(new String[]{"http://127.0.0.1:9/live"},
			new String[]{"Radio"}, new String[]{"Live"}, new String[]{"STREAM"}).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio369665_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
			.addCategory(Intent.CATEGORY_DEFAULT));
		// Waits for the adapter to show the single row, then runs any services still queued.
		StartedServices.runUntil(() -> adapter(screen).getItemCount() == 1);
		StartedServices.run();
		// Alarm on that stream row is refused with a toast and starts no service.
		screen.onContextItemSelected(contextItem(3, 0));
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sharesTheTrackAsListeningTo() throws Exception
	{
		Audio369665 screen = Screens.launch(Audio369665.class).get();
		// Group 4 on row 2 shares Morning News 1 as plain text.
		screen.onContextItemSelected(contextItem(4, 2));
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Morning News 1", send.getStringExtra(Intent.EXTRA_TEXT));

		// The Share menu item: the app's name while nothing plays, then the track playing.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + screen.getString(R.string.app_name),
			shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		AudioService service = Screens.player;
		// Once row 0 plays, Share names Sunrise instead of the app.
		tapRow(screen, 0);
		StartedServices.runUntil(service::isPlaying);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Sunrise", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPlaylistLoadedOrExpandedAgainKeepsThePlayingTrackCurrent() throws Exception
	{
		// The same check runs for the other screen, here with this screen's playlist manager
		// action prefix.
		Screens.assertReloadsKeepThePlayingTrack(Screens.launch(Audio369665.class), "com.lormebex.mysetig.Audio369665.PlaylistManager.");
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithASpinner() throws Exception
	{
		Audio369665 screen = Screens.launch(Audio369665.class).get();
		// The options menu may be filled after launch, so the wait comes first.
		StartedServices.runUntil(() -> optionsMenu(screen).findItem(R.id.refresh) != null);
		assertNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The click queues an EXPAND intent and puts a spinner on the item; peek leaves the intent
		// queued for runUntil to run.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(Audio369665_PlaylistManager.ACTION_EXPAND, expand.getAction());
		assertNotNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
		StartedServices.runUntil(() -> optionsMenu(screen).findItem(R.id.refresh).getActionView() == null);
		// Once the spinner is gone, the list is expanded again with its four rows.
		assertTrue(Screens.isExpanded(adapter(screen)));
		assertEquals(4, adapter(screen).getItemCount());
	}
}
