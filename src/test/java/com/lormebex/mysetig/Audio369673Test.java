/*
 * Exercises the Audio369673 screen as a user reaches it: launching, tapping rows, pressing
 * controls, long-pressing for the track context menu and using the toolbar menu. Each test calls
 * launch itself, so tags or app-op modes can be prepared before the screen starts. After every
 * user action idle runs started services and the main looper for a few rounds, so replies arrive
 * before the asserts. Streams are added by handing the playlist manager a prepared playlist and
 * broadcasting its load; one test serves stream status from a local HTTP server that teardown
 * stops.
 */
package com.lormebex.mysetig;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio369673 as its launcher entry starts it: the list, the player controls, the modes, the
 * track context menu (info, sounds, share) and the refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio369673Test
{
	/**
	 * Asset folder of the playlist; sound intents must carry it as AUDIO_FOLDER.
	 */
	private static final String FOLDER = "Audio369673/playlist_836673_702461_369673";
	/**
	 * Prefix of the extras SetRingtoneService reads.
	 */
	private static final String SOUND = "com.lormebex.mysetig.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio369673> controller;
	private Audio369673 activity;
	/**
	 * Set only by the stream-info test; teardown stops it when present.
	 */
	private HttpServer server;

	@After
	public void tearDown()
	{
		Screens.end();
		if (server != null)
			server.stop(0);
		// Resets DataSource, so the offset transform set by the info test does not carry into
		// other tests.
		DataSource.reset();
	}

	private void launch() throws InterruptedException
	{
		controller = Screens.launch(Audio369673.class);
		activity = controller.get();
	}

	/** Runs the started services and the main looper, a few rounds for their replies. */
	private static void idle()
	{
		// Three rounds let service work, the reply it sends and the UI update posted from that
		// reply all run before the caller asserts.
		for (int i = 0; i < 3; i++)
		{
			StartedServices.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	private String text(int id)
	{
		return (((TextView) activity.findViewById(id)).getText().toString());
	}

	/** The info dialog's title, artist, album, year, description and status figures; null when hidden. */
	private static List<String> texts(Dialog dialog)
	{
		List<String> texts = new ArrayList<>();
		// Order is title, artist, album, year, description, status; tests compare against lists in
		// this order.
		for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text, R.id.shoutcast_text})
		{
			TextView view = (TextView) dialog.findViewById(id);
			// Anything not VISIBLE counts as hidden, INVISIBLE as well as GONE.
			texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
		}
		return (texts);
	}

	private boolean shown(int id)
	{
		return (activity.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	private void tapRow(int row)
	{
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		idle();
	}

	private Menu menu()
	{
		return (((Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
	}

	private void clickMenu(int id)
	{
		// performIdentifierAction dispatches as though the item were picked, reaching the screen's
		// option handling without opening the menu.
		menu().performIdentifierAction(id, 0);
		idle();
	}

	/** Long-presses a row and picks the context menu item with the given title. */
	private void contextItem(int row, int title)
	{
		// The long press must be consumed; the choices then show as a framework AlertDialog list,
		// searched by label.
		assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (items.getItemAtPosition(i).toString().equals(activity.getString(title)))
			{
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError(activity.getString(title));
	}

	/** Hands the screen a playlist holding a stream, as its manager does after a load; gives its row. */
	private int addStream(String uri)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio369673.class.getName(), "radio");
		expander.folder = FOLDER;
		// Two entries, an asset intro and then the stream, so the stream sits at index 1, the
		// value returned.
		Audio369673_PlaylistManager.setPendingPlaylist(expander.expand(new String[]{"intro.ogg", uri},
			new String[]{"Intro", "Radio"}, new String[]{"", "Live radio"}, new String[]{"ASSET", "STREAM"}).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.sampledev.mysetig.Audio369673.PlaylistManager"
			+ ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		return (1);
	}

	/** Waits for the info dialog that follows the progress dialog. */
	private static Dialog infoDialog() throws InterruptedException
	{
		// The progress dialog is a framework ProgressDialog, so waiting for the support
		// AlertDialog type skips past it to the info dialog.
		StartedServices.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		return (ShadowDialog.getLatestDialog());
	}

	@Test
	public void opensWithTheExpandedPlaylistAndNoTrack() throws Exception
	{
		launch();
		assertEquals(activity.getString(R.string.Audio369673_activity_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			titles.add(adapter.getItem(i).title);
		assertEquals(List.of("Intro", "Outro", "Show 1", "Show 2"), titles);
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		// No track yet, so both times read 0:00.
		assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
		assertEquals(List.of(true, false), List.of(shown(R.id.play), shown(R.id.pause)));
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception
	{
		launch();
		AudioService service = Screens.player;
		// tapRow idles, so the service is already Playing without a runUntil.
		tapRow(0);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Intro", service.getCurrentItem().title);
		// Title and both times in one string; 0:01 here and 1500 on the bar below are the same 1.5
		// s length.
		assertEquals("Intro 0:00 0:01", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1500, seekBar.getMax());
		assertEquals(List.of(false, true), List.of(shown(R.id.play), shown(R.id.pause)));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(List.of(true, false), List.of(shown(R.id.play), shown(R.id.pause)));
		Screens.assertBlinksOnlyWhileStarted(controller);
		click(R.id.next);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Outro", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Intro", service.getCurrentItem().title);
		assertEquals("Intro", text(R.id.track_title));
		clickMenu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatModesChangeAndOutliveTheScreen() throws Exception
	{
		launch();
		AudioService service = Screens.player;
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		clickMenu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		clickMenu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Shuffle goes back on last, so the modes to be kept are SHUFFLE and ONE_TRACK.
		clickMenu(R.id.shuffle_mode_on);

		// A new start (with a new player) reads the modes back.
		controller.pause().stop().destroy();
		launch();
		service = Screens.player;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoShowsTheTagsOrTheStreamStatusAndOutlivesARecreation() throws Exception
	{
		// The tags are found whichever descriptor opens the asset: data sources are keyed by offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source;
		// The descriptor is needed only for its offset, so try-with-resources closes it before the
		// screen opens its own.
		try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/intro.ogg"))
		{
			source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Intro Theme");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Pickers");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
		launch();
		contextItem(0, R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The progress dialog is the one shown just before the info dialog, second from the end of
		// the shown list.
		ProgressDialog progress = (ProgressDialog) dialogs.get(dialogs.size() - 2);
		assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
		// It is dismissed once the info dialog is up.
		assertFalse(progress.isShowing());
		assertTrue(info.isShowing());
		// Title, artist and year come from the tags; the album has no tag and is hidden, the
		// description is the playlist's, and the status line is hidden for an asset.
		assertEquals(Arrays.asList("Intro Theme", "The Pickers", null, "2024", "The opening pick", null), texts(info));
		info.dismiss();

		// Port 0 lets the system pick a free port, which is read back to build the stream uri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served at the stream's host; the status lines expected below come from
		// its comma list.
		server.createContext("/7.html", exchange ->
		{
			// By the expected texts, 12 and 9 fill the current-listeners line, 30 the peak, 100
			// the maximum, 128 the bitrate, and Band - Song is added to the title after a blank
			// line.
			byte[] page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		contextItem(addStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live"), R.string.audio_context_menu_track_info);
		info = infoDialog();
		// A stream shows its title with the song, its description and the joined status lines;
		// artist, album and year stay hidden.
		List<String> stream = Arrays.asList("Radio\n\nBand - Song", null, null, null, "Live radio", String.join("\n",
			activity.getString(R.string.metadata_status_online), activity.getString(R.string.metadata_current_listeners, 12, 9),
			activity.getString(R.string.metadata_peak_listeners, 30), activity.getString(R.string.metadata_max_listeners, 100),
			activity.getString(R.string.metadata_bitrate, 128)));
		assertEquals(stream, texts(info));

		controller.recreate();
		idle();
		Dialog restored = ShadowDialog.getLatestDialog();
		// Recreation replaces the dialog: a different instance must be showing with the same
		// texts.
		assertNotSame(info, restored);
		assertTrue(restored.isShowing());
		assertEquals(stream, texts(restored));
	}

	@Test
	public void soundsAskForTheirPermissionsThenGoToSetRingtoneService() throws Exception
	{
		launch();
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) activity.getSystemService(AppOpsManager.class));
		// MODE_ERRORED for WRITE_SETTINGS makes the screen ask before any sound is set.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Row 0 is intro.ogg, set below as the notification sound.
		contextItem(0, R.string.audio_context_menu_notification_sound);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
			((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.lormebex.mysetig", settings.intent.getDataString());

		// Back with the setting allowed, the storage permission is asked for; once granted the sound is set.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Allowed before the result is delivered, so the check on return passes and the storage
		// request follows.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
		// Mounted storage and the grant are in place before the result is fed in, so the resumed
		// request reaches the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertSoundSet("intro.ogg", RingtoneManager.TYPE_NOTIFICATION);

		// With both granted a ringtone goes straight to the service, and a stream is refused.
		contextItem(1, R.string.audio_context_menu_ringtone);
		// Row 1 is outro.ogg; no prompt this time since both permissions are held.
		assertSoundSet("outro.ogg", RingtoneManager.TYPE_RINGTONE);
		contextItem(addStream("http://127.0.0.1:9/live"), R.string.audio_context_menu_alarm_sound);
		// The stream row is refused with a toast naming the alarm sound, and no service starts.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Matches the item by uri, the asset file name, rather than by title.
	 */
	private void assertSoundSet(String uri, int type)
	{
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(uri, ((AudioItem) set.getParcelableExtra(SOUND + "AUDIO_ITEM")).uri);
		assertEquals(FOLDER, set.getStringExtra(SOUND + "AUDIO_FOLDER"));
		assertEquals(type, set.getIntExtra(SOUND + "RINGTONE_TYPE", 0));
	}

	@Test
	public void sharingSendsWhatIsListenedTo() throws Exception
	{
		launch();
		// Row 2 is Show 1; the context Share uses that row's title.
		contextItem(2, R.string.audio_context_menu_share);
		assertShared("Listening to Show 1");
		// The menu item shares the app's name while nothing plays, then the track playing.
		clickMenu(R.id.share);
		assertShared("Listening to Mysetig");
		// Tapping row 1 plays Outro, which the menu share then names.
		tapRow(1);
		clickMenu(R.id.share);
		assertShared("Listening to Outro");
	}

	private void assertShared(String text)
	{
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPlaylistLoadedOrExpandedAgainKeepsThePlayingTrackCurrent() throws Exception
	{
		// The prefix names this screen's playlist-manager actions and broadcasts for the shared
		// helper.
		Screens.assertReloadsKeepThePlayingTrack(Screens.launch(Audio369673.class), "com.sampledev.mysetig.Audio369673.PlaylistManager.");
	}

	@Test
	public void refreshExpandsThePlaylistAgainBehindASpinner() throws Exception
	{
		launch();
		TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		// Kept to show the refresh builds new items rather than reusing the old ones.
		AudioItem show = adapter.getItem(2);
		MenuItem refresh = menu().findItem(R.id.refresh);
		menu().performIdentifierAction(R.id.refresh, 0);
		// peek leaves the intent queued, so StartedServices still runs it.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals("com.sampledev.mysetig.Audio369673.PlaylistManager.action.EXPAND", expand.getAction());
		// The EXPAND request names the track files array to expand.
		assertEquals(R.array.Audio369673_track_files, expand.getIntExtra("com.sampledev.mysetig.PlaylistManager.extra.FILES_RES_ID", 0));
		// A spinner action view stands in while expanding; its removal marks the end that the wait
		// looks for.
		assertNotNull(refresh.getActionView());
		StartedServices.runUntil(() -> refresh.getActionView() == null);
		// The list shows the newly expanded playlist.
		assertTrue(Screens.isExpanded(adapter));
		assertEquals(4, adapter.getItemCount());
		// Same title at position 2 but a different object: the adapter now holds the newly built
		// playlist.
		assertNotSame(show, adapter.getItem(2));
		assertEquals(show.title, adapter.getItem(2).title);
	}
}
