/*
 * Fetches the status page from the stream's own host and port in the background, splits the first
 * body element into seven comma-separated fields and builds an ItemResult from them. A failure
 * returns null and leaves a code in errorCode, plus html and error where known. onPostExecute
 * first lets the base class notify its listener or callbacks, then tells downloadCallback. The
 * constructor chosen decides which of the three receiver kinds is used.
 */
package com.lormebex.mysetig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its SHOUTcast (v1) status page, scheme://host:port/7.html,
 * whose body is "current,status,peak,max,unique,bitrate,songtitle".
 */
public class NetworkInfoTask extends InfoLoaderTask<String>
{
	/**
	 * Gets the result, or ItemResult.empty() when there is none.
	 */
	public interface Listener
	{
		void onResult(ItemResult result);
	}

	/**
	 * Gets the result, or the page and an error code: -1 the body is unparsable, -3 the page is not
	 * a status page, -2 the page could not be read (html null).
	 */
	public interface DownloadCallback
	{
		void onSuccess(ItemResult result);

		void onError(String html, int code);
	}

	/**
	 * Non-greedy and DOTALL, so it captures the first body element even when it spans several
	 * lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final DownloadCallback downloadCallback;
	private String html;
	private int errorCode;

	public NetworkInfoTask(Listener listener)
	{
		this(listener, null, null);
	}

	public NetworkInfoTask(InfoLoadCallbacks callbacks)
	{
		this(null, callbacks, null);
	}

	public NetworkInfoTask(DownloadCallback downloadCallback)
	{
		this(null, null, downloadCallback);
	}

	private NetworkInfoTask(Listener listener, InfoLoadCallbacks callbacks, DownloadCallback downloadCallback)
	{
		super(listener, callbacks, null);
		this.downloadCallback = downloadCallback;
	}

	@Override
	protected ItemResult doInBackground(String... streamUri)
	{
		try
		{
			URL stream = new URL(streamUri[0]);
			// Only the protocol, host and port of the stream URI are kept. A URI without a port
			// gives -1, which makes the new URL use the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast server answers other agents with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					page.write(buffer, 0, n);
				}
				// ISO-8859-1 maps every byte to one char, so decoding never fails on any byte
				// sequence.
				html = page.toString("ISO-8859-1");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			error = e;
			// Here reading failed: html stays null and error is set, so the base class reports
			// onError and downloadCallback gets (null, -2).
			errorCode = -2;
			return (null);
		}
		Matcher body = BODY.matcher(html);
		// The limit of 7 keeps commas inside the song title, so "12,1,40,100,9,128,A, B" gives the
		// title "A, B". A page without a body element gives no fields and code -3.
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7)
		{
			errorCode = -3;
			return (null);
		}
		try
		{
			return (new ItemResult(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
				number(fields[4]), number(fields[5]), fields[6]));
		}
		catch (NumberFormatException e)
		{
			// A non-numeric field such as "128k" ends here. error stays null, so InfoLoadCallbacks
			// hear onInvalidate rather than onError.
			errorCode = -1;
			return (null);
		}
	}

	private static int number(String field)
	{
		// Spaces around a number are allowed: " 128 " parses as 128.
		return (Integer.parseInt(field.trim()));
	}

	@Override
	protected void onPostExecute(ItemResult result)
	{
		super.onPostExecute(result);
		if (downloadCallback != null)
		{
			if (result != null)
			{
				downloadCallback.onSuccess(result);
			}
			else
			{
				downloadCallback.onError(html, errorCode);
			}
		}
	}
}
