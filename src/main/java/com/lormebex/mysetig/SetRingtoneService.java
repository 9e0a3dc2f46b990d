/*
 * Handles one intent at a time on the IntentService worker thread. It opens the item's audio,
 * copies it into the public ringtone, notification or alarm folder, registers it with MediaStore
 * and makes it the system default for that type. On Android Q and later MediaStore creates the
 * file and supplies the output stream; before that the file is written directly and its path
 * recorded. Any IOException or RuntimeException ends in the ERROR broadcast, and either way a
 * toast is posted to the main thread.
 */
package com.lormebex.mysetig;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, file or URL) to public storage and makes it the default ringtone,
 * notification or alarm sound; it broadcasts RINGTONE_SET or ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix for both the extra keys and the broadcast actions; callers must build their keys from
	 * the same string.
	 */
	private static final String PREFIX = "com.lormebex.mysetig.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set;
		// try-with-resources closes the input on every path; a failure to open it goes straight to
		// the catch.
		try (InputStream in = open(item, folder))
		{
			// Any type other than ringtone or notification, unexpected values included, goes to
			// the alarms folder, the same three-way choice soundName makes.
			String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
				type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			// The file keeps the last segment of the item's uri, e.g. dusk.ogg; the text after its
			// last dot, here ogg, is looked up as the extension, and a name with no dot is looked
			// up whole.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: MediaStore places the file in the public folder and gives its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			}
			else
			{
				// Older releases write the file directly, then record its absolute path in DATA so
				// MediaStore indexes that existing file.
				File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// A null insert result becomes an IOException, so it takes the same failure path as a
			// copy error.
			if (uri == null)
			{
				throw new IOException("MediaStore refused " + name);
			}
			// Reached only after the copy and the insert succeeded, so a failed step never changes
			// the default sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			set = true;
		}
		catch (IOException | RuntimeException e)
		{
			set = false;
		}
		// Receivers must list CATEGORY_DEFAULT in their filter, since every category of a
		// broadcast intent has to match the filter.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"))
			.addCategory(Intent.CATEGORY_DEFAULT));
		final String text = set ? getString(R.string.sound_set, soundName(type), item.title) :
			getString(R.string.unable_to_set_sound, soundName(type));
		// A toast needs a looper thread and this method runs on the worker thread, so the text is
		// built here and shown from the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Opens the asset at folder/uri, the http(s) url or the file the item names.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// An asset is resolved relative to folder when one is given, e.g. the folder plus
		// /dusk.ogg; a shareable item is read through its URL and any other item as a local file
		// at the uri's path.
		if (item.isAsset())
		{
			return (getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri));
		}
		return (item.isShareable() ? new URL(item.uri).openStream() : new FileInputStream(Uri.parse(item.uri).getPath()));
	}

	/**
	 * Copies in to out and closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try (OutputStream o = out)
		{
			byte[] buffer = new byte[8192];
			// The loop ends when read returns -1 at end of stream; each pass writes only the n
			// bytes just read.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				o.write(buffer, 0, n);
			}
		}
	}

	private String soundName(int type)
	{
		return (getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone :
			type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound));
	}
}
