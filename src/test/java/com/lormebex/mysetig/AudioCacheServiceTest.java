/*
 * Drives AudioCacheService under Robolectric against a local HTTP server on a free loopback port,
 * recording every broadcast the service sends in arrival order. Each test starts the service,
 * sends action intents through onStartCommand, and runs the jobs it queued through StartedServices
 * until the awaited broadcast arrives. It then checks the cache map, the files on disk, the
 * request headers and whether the foreground was given back. tearDown destroys every started
 * controller and clears the cache maps registered under the file names the tests use, so no map or
 * queued job carries into the next test.
 */
package com.lormebex.mysetig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action, extra and broadcast name; filters and count compare whole action
	 * strings, so callers pass only the part after it.
	 */
	private static final String P = "com.lormebex.mysetig.";
	/**
	 * Body served for every .mp3 path, 40000 zero bytes; a downloaded file is compared with it
	 * byte for byte.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver matched, oldest first; count scans it and send returns the
	 * newest one of an action.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Accept header of each request the server answered, including 404 and page responses.
	 */
	private final List<String> accepts = new ArrayList<>();
	/**
	 * Controllers made by start, destroyed in tearDown; a test that destroys one itself removes it
	 * from here first so it is not destroyed twice.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	/**
	 * Starts with no permits, so a /slow request blocks in the server thread until the test calls
	 * release(), keeping a download in flight long enough to cancel it.
	 */
	private final Semaphore release = new Semaphore(0);
	private HttpServer server;
	private String base;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// The service caches only while external storage reads as mounted; one test switches it to
		// unmounted to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
				"SAVED", "ERROR"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		// Adding the DEFAULT category lets broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** Serves *.mp3 as audio and anything else as a page; /missing* is 404, /slow* waits for release. */
	private void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		// The wait comes before anything is recorded or sent, so the client gets no headers until
		// the test releases it.
		if (path.startsWith("/slow"))
			release.acquireUninterruptibly();
		accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
		// /missing.mp3 still gets the audio body but with status 404; page.html gets HTML with a
		// text/html type, so each of the two failure cases is rejected for one reason only.
		byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
		exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	@After
	public void tearDown()
	{
		for (ServiceController<AudioCacheService> service : services)
			service.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
		// StartedServices is used only through static calls, so its state is reset here rather
		// than left to the next test.
		StartedServices.reset();
		// Passing null unregisters the map kept under each file name the tests use, so a later
		// test starts with none loaded.
		for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat"})
			AudioCacheService.putCacheMap(name, null);
	}

	private static Intent action(String action, String uri)
	{
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
	}

	private AudioCacheService start(Intent intent)
	{
		// The first start uses startId 1; later commands sent through send use startId 2.
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent)
				.create().startCommand(0, 1);
		services.add(service);
		return service.get();
	}

	private int count(String action)
	{
		int n = 0;
		for (Intent intent : received)
			if (intent.getAction().equals(P + action))
				n++;
		return n;
	}

	/** Sends intent to service and runs the jobs it starts until the broadcast action arrives. */
	private Intent send(AudioCacheService service, Intent intent, String action) throws InterruptedException
	{
		// Counting before the call makes the wait end only on a new broadcast, so an action
		// already seen earlier can be awaited again.
		int before = count(action);
		service.onStartCommand(intent, 0, 2);
		StartedServices.runUntil(() -> count(action) > before);
		// The loop needs no end test: runUntil returned only after at least one matching intent
		// was added, and scanning from the end finds the newest.
		for (int i = received.size() - 1; ; i--)
			if (received.get(i).getAction().equals(P + action))
				return received.get(i);
	}

	@Test
	public void downloadsIntoTheCacheOnceAndLeavesNothingOfAFailure() throws Exception
	{
		String uri = base + "track.mp3";
		AudioCacheService service = start(new Intent(P + "AudioCache.action.START"));
		Intent done = send(service, action("DOWNLOAD", uri), "AudioCache.broadcast.DOWNLOADED");
		String path = service.getFilePath(uri);
		assertTrue(service.isCached(uri));
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		// The file must lie inside the map's own directory, not just anywhere the path points.
		assertTrue(path.startsWith(service.cacheMap.getDirectory() + "/"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(List.of("audio/*"), accepts);
		assertEquals(1, count("AudioCache.broadcast.DOWNLOADING"));
		assertTrue(count("FileDownloader.broadcast.PROGRESS") > 0);
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second DOWNLOAD of a cached uri answers from the map with the same path, starts no
		// other service and leaves the foreground stopped.
		Intent again = send(service, action("DOWNLOAD", uri), "AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// The 404 and the text/html page both end in ERROR and leave neither a map entry nor a
		// partial file at the path the service would have used.
		for (String bad : new String[] {base + "missing.mp3", base + "page.html"})
		{
			send(service, action("DOWNLOAD", bad), "AudioCache.broadcast.ERROR");
			assertFalse(service.isCached(bad));
			assertFalse(new File(service.getFilePath(bad)).exists());
		}
		// Neither the cache hit nor the failures broadcast DOWNLOADED, so it is still the single
		// first download.
		assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// With the storage unmounted caching is off: nothing is downloaded and the foreground is given back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Called directly: with caching off, download returns false at once instead of queuing a
		// job.
		assertFalse(service.download(base + "other.mp3", false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesACachedFile() throws Exception
	{
		String uri = base + "track.mp3";
		AudioCacheService service = start(new Intent(P + "AudioCache.action.START"));
		send(service, action("DOWNLOAD", uri), "AudioCache.broadcast.DOWNLOADED");
		File file = new File(service.getFilePath(uri));

		// DELETE removes both the file and the map entry, and the broadcast names the uri it
		// deleted.
		Intent deleted = send(service, action("DELETE", uri), "AudioCache.broadcast.DELETED");
		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void savedMapIsLoadedByANewServiceAndAnOldFileIsMergedIn() throws Exception
	{
		String uri = base + "track.mp3";
		AudioCacheService first = start(new Intent(P + "AudioCache.action.START"));
		// Switching to a file that does not exist yet starts a load that ends in ERROR; waiting
		// for it first keeps that failure from interleaving with the download below.
		first.setCurrentFile("audio_cache.dat");
		// There is no file to load yet.
		StartedServices.runUntil(() -> count("AudioCache.broadcast.ERROR") > 0);
		send(first, action("DOWNLOAD", uri), "AudioCache.broadcast.DOWNLOADED");
		String path = first.getFilePath(uri);
		// SAVE_CACHE writes the current map to the current file and reports that file's name.
		Intent saved = send(first, new Intent(P + "AudioCache.action.SAVE_CACHE"), "AudioCache.broadcast.SAVED");
		assertEquals("audio_cache.dat", saved.getStringExtra(P + "extra.FILENAME"));
		// A new process starts with no service and no map registered.
		services.remove(0).destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat");
		AudioCacheService second = start(load);
		// LOAD_CACHE as the starting intent must rebuild the map from disk alone, with the same
		// path as before.
		StartedServices.runUntil(() -> count("AudioCacheLoader.broadcast.LOADED") > 0);
		second.setCurrentFile("audio_cache.dat");
		assertTrue(second.isCached(uri));
		assertEquals(path, second.getFilePath(uri));

		// An older file knows another track, and the current one only as it stood before.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus(uri, CacheItem.Status.QUEUED);
		old.setPath(base + "other.mp3", "/sdcard/other.mp3");
		old.setDownloaded(base + "other.mp3", true);
		try (OutputStream out = app.openFileOutput("old_cache.dat", Context.MODE_PRIVATE))
		{
			old.writeTo(out);
		}
		// Loading merges the old file in: uri keeps its newer DOWNLOADED status, the other track
		// is added with its path, and the old file is removed, so the wait covers both LOADED and
		// the deletion.
		second.load("old_cache.dat");
		File oldFile = app.getFileStreamPath("old_cache.dat");
		StartedServices.runUntil(() -> count("AudioCache.broadcast.LOADED") > 0 && !oldFile.exists());
		assertTrue(second.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(uri).status);
		assertEquals("/sdcard/other.mp3", second.getFilePath(base + "other.mp3"));
		assertTrue(second.isCached(base + "other.mp3"));
	}

	@Test
	public void aDownloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception
	{
		String uri = base + "track.mp3";
		AudioCacheService service = start(new Intent(P + "AudioCache.action.START"));
		service.setCurrentFile("a.dat");
		StartedServices.runUntil(() -> count("AudioCache.broadcast.ERROR") > 0);
		// The DOWNLOAD job is only queued here; the file switch below happens before it runs.
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		service.setCurrentFile("b.dat");
		StartedServices.runUntil(() -> count("AudioCache.broadcast.DOWNLOADED") > 0);

		// The finished download is not tracked by b.dat's map but was written to a.dat, which
		// still names an existing file.
		assertFalse(service.isTracked(uri));
		try (InputStream in = app.openFileInput("a.dat"))
		{
			AudioCacheMap a = AudioCacheMap.readFrom(in, null);
			assertTrue(a.isCached(uri));
			assertTrue(new File(a.getFilePath(uri)).exists());
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancellingADownloadLeavesNoFile() throws Exception
	{
		String uri = base + "slow.mp3";
		// Starting directly with a /slow download leaves the request blocked in the server until
		// released.
		AudioCacheService service = start(action("DOWNLOAD", uri));
		StartedServices.runUntil(() -> count("AudioCache.broadcast.DOWNLOADING") > 0);
		service.cancelDownload(uri);
		// Runs the jobs the cancel queued while the download is still blocked; release then lets
		// the request finish so the download can observe the cancellation.
		StartedServices.run();
		release.release();
		StartedServices.runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);

		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
