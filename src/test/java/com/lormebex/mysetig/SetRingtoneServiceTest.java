/*
 * Runs SetRingtoneService on one asset track and checks both outcomes: the MediaStore row and file
 * behind the new default ringtone, the local broadcast answer and the toast. A receiver registered
 * before each test records every answer by its suffix. setRingtone builds the request and handles
 * it synchronously on the test thread.
 */
package com.lormebex.mysetig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.lormebex.mysetig.SetRingtoneService.";
	private static final String FOLDER = "Audio369657/playlist_836673_702461_369657";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> replies = new ArrayList<>();

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Strips the prefix, leaving "RINGTONE_SET" or "ERROR".
				replies.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void setRingtone(String uri)
	{
		// The track's uri is a file name inside FOLDER, and the service is given both.
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Dusk", "", uri, AudioItem.TrackType.ASSET))
			.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
			.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Idles the main looper so the local broadcast and the toast are delivered before the
		// assertions.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void setsAnAssetTrackAsTheDefaultRingtone() throws Exception
	{
		setRingtone("dusk.ogg");

		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
			MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null))
		{
			row.moveToFirst();
			// getName keeps the last path segment, so a relative path ending in the ringtones
			// directory gives DIRECTORY_RINGTONES. Of the three flags, only IS_RINGTONE is set.
			assertEquals(List.of(Environment.DIRECTORY_RINGTONES, "1", "0", "0"),
				List.of(new File(row.getString(0)).getName(), row.getString(1), row.getString(2), row.getString(3)));
		}
		try (InputStream copy = app.getContentResolver().openInputStream(uri))
		{
			// The copy must have exactly as many bytes as the asset at FOLDER/dusk.ogg.
			assertEquals(app.getAssets().openFd(FOLDER + "/dusk.ogg").getLength(), copy.readAllBytes().length);
		}
		assertEquals(List.of("RINGTONE_SET"), replies);
		assertEquals("Dusk is now your ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotBeReadEndsInError()
	{
		setRingtone("missing.ogg");

		// A track that cannot be read leaves no default ringtone set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(List.of("ERROR"), replies);
		assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
	}
}
