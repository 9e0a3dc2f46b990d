/*
 * Tests the two info tasks: NetworkInfoTask fetching a stream's status page from a local HTTP
 * server, and LocalInfoTask reading an asset track's tags through the shadow metadata retriever.
 * Each task is executed, waited on with get(), and then the main looper is idled so the result
 * callback posted there has run before the assertions.
 */
package com.lormebex.mysetig;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest
{
	/**
	 * Stays null in tests that never call serve, hence the check below.
	 */
	private HttpServer server;

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Serves page as /7.html only; returns a stream uri on the same host and port. */
	private String serve(String page) throws Exception
	{
		// Only /7.html is served while the returned uri names /live.mp3, so a passing test shows
		// the task derives the status page from the stream's host and port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// ISO-8859-1 maps each character to one byte, so body.length is the character count
			// sent as the length.
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return ("http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3");
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception
	{
		// get() blocks until the background work ends; idling then runs the result delivery on the
		// main thread.
		task.get();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void readsTheShoutcastStatusPage() throws Exception
	{
		// Six comma-separated integers come first; everything after the sixth comma, commas
		// included, is the title.
		String uri = serve("<html><head></head><BODY bgcolor=\"#fff\">12,1,30,100,9,128,Band - Song, live</body></html>");
		ItemResult[] got = new ItemResult[1];
		finish(new NetworkInfoTask(result -> got[0] = result).execute(uri));

		ItemResult r = got[0];
		assertArrayEquals(new int[]{12, 1, 30, 100, 9, 128},
			new int[]{r.currentListeners, r.online, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate});
		assertEquals("Band - Song, live", r.getStreamTitle());
	}

	@Test
	public void pagesThatAreNoStatusPageReportTheirCode() throws Exception
	{
		List<String> errors = new ArrayList<>();
		NetworkInfoTask.DownloadCallback callback = new NetworkInfoTask.DownloadCallback()
		{
			@Override
			public void onSuccess(ItemResult result)
			{
				errors.add("success");
			}

			@Override
			public void onError(String html, int code)
			{
				errors.add(code + " " + html);
			}
		};
		String notStatus = "<html><body><h1>It works!</h1></body></html>";
		String uri = serve(notStatus);
		ItemResult[] got = new ItemResult[1];
		finish(new NetworkInfoTask(callback).execute(uri));
		finish(new NetworkInfoTask(result -> got[0] = result).execute(uri));
		// A page without the number list reports code -3 with the whole page, and the result-only
		// callback receives the shared ItemResult.empty() instance.
		assertSame(ItemResult.empty(), got[0]);
		// serve overwrites the server field, so the first server is stopped here or tearDown would
		// never stop it.
		server.stop(0);

		// A non-number in the third field reports code -1.
		String garbled = "<body>12,1,x,100,9,128,Song</body>";
		finish(new NetworkInfoTask(callback).execute(serve(garbled)));
		assertEquals(List.of("-3 " + notStatus, "-1 " + garbled), errors);
	}

	@Test
	public void readsTheTagsOfAnAssetTrack() throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
			.openFd("Audio369657/playlist_836673_702461_369657/dusk.ogg");
		// The shadow retriever looks metadata up by this descriptor, offset and length, so they
		// must match what the task opens.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Dusk");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Evening");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tunes");
		List<String> tags = new ArrayList<>();
		finish(new LocalInfoTask((title, artist, album, year) -> tags.addAll(List.of(title, artist, album, year))).execute(afd));
		// The year is empty because no year was registered.
		assertEquals(List.of("Dusk", "The Evening", "Tunes", ""), tags);

		// An unreadable track reaches each kind of callback as a failure.
		afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio369657/playlist_836673_702461_369657/dusk.ogg");
		// The exception is registered for the freshly opened descriptor, so the task's retriever
		// throws it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
			afd.getLength()), new IllegalArgumentException("unreadable"));
		List<Object> failures = new ArrayList<>();
		finish(new LocalInfoTask(new InfoLoadCallbacks()
		{
			@Override
			public void onValidate(InfoLoaderTask<?> loader, ItemResult result)
			{
				failures.add("valid");
			}

			@Override
			public void onInvalidate(InfoLoaderTask<?> loader, ItemResult result)
			{
				failures.add("invalid");
			}

			@Override
			public void onError(InfoLoaderTask<?> loader, Throwable error)
			{
				failures.add(error.getMessage());
			}
		}).execute(afd));
		// The failure reaches only onError, with its message; neither onValidate nor onInvalidate
		// is called.
		assertEquals(List.of("unreadable"), failures);
	}
}
