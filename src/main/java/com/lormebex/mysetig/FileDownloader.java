/*
 * Runs as a started, unbound service in which each start intent queues one download on a single
 * worker thread, so downloads run strictly one after another in arrival order. CANCEL intents are
 * handled at once on the main thread by recording a time in cancelTimes, which the worker checks
 * before starting a job and after every chunk. A main-thread count of queued and running jobs
 * stops the service when the last one ends. Every outcome goes out as a local broadcast built by
 * reply.
 */
package com.lormebex.mysetig;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with AUDIO_CACHE_FILENAME and
 * FROM_URI. It sends ACCEPT_HEADER as Accept, refuses a non-2xx answer or one of the
 * UNACCEPTABLE_MIME_TYPES, and leaves no partial file behind. The CANCEL action stops downloads of
 * FROM_URI whose TIMESTAMP is not later than the cancel's.
 */
public class FileDownloader extends Service
{
	private static final String EXTRA = "com.lormebex.mysetig.extra.";
	private static final String BROADCAST = "com.lormebex.mysetig.FileDownloader.broadcast.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Latest cancel time by uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	/** Downloads started and not yet finished; read and written on the main thread only. */
	private int jobs;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is refused; clients drive the service only through start intents and learn
		// results from its broadcasts.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// A cancel only records its time and never touches the worker, so it takes effect at the
		// job's next check, even for a job still queued behind others.
		if ("com.lormebex.mysetig.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A later cancel for the same uri overwrites the earlier time. Without TIMESTAMP the
			// stored time is 0, which under isCancelled's >= test stops only jobs whose own time
			// is also 0 (0 >= 0).
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
			// With no job queued or running, nothing is left to do once the cancel is recorded.
			if (jobs == 0)
				stopSelf();
			return START_NOT_STICKY;
		}
		// Incremented here on the main thread and decremented by a post back to it, so jobs needs
		// no locking.
		jobs++;
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				download(intent);
				// The decrement is posted back to the main thread once download returns, because
				// jobs and stopSelf belong to that thread.
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (--jobs == 0)
							stopSelf();
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdown();
		super.onDestroy();
	}

	private boolean isCancelled(String fromUri, long started)
	{
		Long cancelled = cancelTimes.get(fromUri);
		// A job is cancelled when a cancel for its uri was stamped at or after the job's own time.
		// A job stamped 1000 stops on a cancel stamped 1000, but runs after a cancel stamped 999,
		// so a newer request outlives an older cancel.
		return cancelled != null && cancelled >= started;
	}

	private Intent reply(Intent job, String what)
	{
		Intent reply = new Intent(BROADCAST + what);
		// The action is BROADCAST plus the outcome name. Copying the job's AUDIO_CACHE_FILENAME
		// and FROM_URI lets a receiver tell which request a reply answers.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", job.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		reply.putExtra(EXTRA + "FROM_URI", job.getStringExtra(EXTRA + "FROM_URI"));
		return reply;
	}

	private void send(Intent reply)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void download(Intent job)
	{
		String fromUri = job.getStringExtra(EXTRA + "FROM_URI");
		String toPath = job.getStringExtra(EXTRA + "TO_PATH");
		long started = job.getLongExtra(EXTRA + "TIMESTAMP", 0);
		// A job cancelled while it waited in the queue ends here with CANCELLED, without sending
		// DOWNLOADING or opening a connection.
		if (isCancelled(fromUri, started))
		{
			send(reply(job, "CANCELLED"));
			return;
		}
		send(reply(job, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", toPath));

		File file = new File(toPath);
		boolean cancelled = false;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = job.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Integer division keeps only the hundreds digit. 200 and 206 pass, 304 and 404 fail,
			// and -1 (no valid HTTP answer) gives 0 and fails too.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			ArrayList<String> refused = job.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, lowercased: "Text/HTML;
			// charset=UTF-8" is tested as "text/html". The refused list must therefore hold
			// lowercase bare types to match.
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type + ": " + fromUri);

			// getContentLength gives -1 when the length is unknown, and that is reported as 0, so
			// a TOTAL_BYTES of 0 means unknown.
			long total = Math.max(connection.getContentLength(), 0);
			// The output file is opened only after the checks above pass. Try-with-resources
			// closes both streams before the file is deleted or reported.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[16384];
				long progress = 0, lastReport = 0;
				for (int n; !cancelled && (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					progress += n;
					long now = System.currentTimeMillis();
					// The first chunk is reported, then at most one report every half second.
					if (lastReport == 0 || now - lastReport >= 500)
					{
						lastReport = now;
						send(reply(job, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progress)
								.putExtra(EXTRA + "TOTAL_BYTES", total).putExtra(EXTRA + "TO_PATH", toPath));
					}
					// Checked after writing each chunk, so a cancel stops the download within one
					// 16384-byte read.
					cancelled = isCancelled(fromUri, started);
				}
			}
		}
		catch (IOException e)
		{
			// Runs for any IOException, including the status and type checks above, so TO_PATH is
			// deleted even when nothing was written to it.
			file.delete();
			send(reply(job, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
			return;
		}
		finally
		{
			// Runs before the branches below, so the connection is released before the final
			// CANCELLED or DOWNLOADED broadcast.
			if (connection != null)
				connection.disconnect();
		}
		// cancelled is true only when the loop stopped on a cancel check; the partly written file
		// is removed before CANCELLED is sent.
		if (cancelled)
		{
			file.delete();
			send(reply(job, "CANCELLED"));
			return;
		}
		// AUTOPLAY and AUTOPLAY_INTENT are passed through from the job for the receiver of
		// DOWNLOADED to act on; AUTOPLAY defaults to false.
		send(reply(job, "DOWNLOADED").putExtra(EXTRA + "TO_PATH", toPath)
				.putExtra(EXTRA + "AUTOPLAY", job.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) job.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
	}
}
