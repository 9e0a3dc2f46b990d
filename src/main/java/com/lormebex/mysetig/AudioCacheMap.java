/*
 * Keeps one CacheItem per source uri in a concurrent map, so worker services and the main thread
 * can read and set items side by side. Setters create an item on first use, while getters hand
 * back a fresh, untracked item for an unknown uri. The map round-trips through writeTo and
 * readFrom, and save writes it whole under a class-wide lock.
 */
package com.lormebex.mysetig;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by source uri. It is stored as plain text, one item a line:
 * uri, file path, downloaded flag and status, separated by tabs.
 */
public class AudioCacheMap
{
	/**
	 * The owner's handler for the outcome of deleting a cached file; the map only carries it.
	 */
	public interface Listener
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/** A shared map that services compare against by identity; there is none. */
	public static final AudioCacheMap DEFAULT_MAP = null;

	public Listener mapListener;
	/** Told of every setStatus call. */
	public CacheServiceConnection.Listener itemListener;

	/**
	 * ConcurrentHashMap allows no null keys, so every uri passed in must be non-null or the lookup
	 * throws NullPointerException.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(Listener listener)
	{
		mapListener = listener;
	}

	/**
	 * Get-or-create: the one place that starts tracking a uri, used by every setter and by
	 * readFrom.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			item.uri = uri;
			items.put(uri, item);
		}
		return item;
	}

	public boolean isTracked(String uri)
	{
		return items.containsKey(uri);
	}

	public CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// The fallback is a new object on each call, so changing it neither tracks the uri nor
		// reaches the map.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	/**
	 * Sets the status, tracking the uri from now on if it was not, and tells itemListener.
	 */
	public void setStatus(String uri, CacheItem.Status status)
	{
		item(uri).status = status;
		if (itemListener != null)
			itemListener.onStatusChanged(uri, status);
	}

	public void setDownloaded(String uri, boolean downloaded)
	{
		item(uri).downloaded = downloaded;
	}

	public void setDownloadProgress(String uri, int progress)
	{
		item(uri).downloadProgress = progress;
	}

	public void setPath(String uri, String path)
	{
		item(uri).fileName = path;
	}

	/**
	 * True when the uri's file has been downloaded to a known path.
	 */
	public boolean isCached(String uri)
	{
		CacheItem item = getItem(uri);
		// Both tests are needed, since setPath and setDownloaded are separate calls: an item may
		// be marked downloaded with no path, or have a path before it is marked downloaded.
		return item.downloaded && item.fileName.length() > 0;
	}

	public String getFilePath(String uri)
	{
		return getItem(uri).fileName;
	}

	/**
	 * The cache folder on external storage, the one getExternalFilesDir would give.
	 */
	public String getDirectory()
	{
		return Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/com.lormebex.mysetig/files/audio_cache";
	}

	/**
	 * A path in the cache folder named after the uri's hash and its last path segment.
	 */
	public String generateFilePath(String uri)
	{
		// For a last segment "my song.mp3" the name becomes "_my_song.mp3", appended to the hex
		// hash of the whole uri. A uri with no path segment gives just the hash.
		String name = Uri.parse(uri).getLastPathSegment();
		name = (name == null) ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + name;
	}

	/**
	 * Takes in other's items, which were set in the meantime: an item of other replaces this
	 * map's item, except that one without a file only brings its status.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (CacheItem theirs : other.items.values())
		{
			CacheItem mine = items.get(theirs.uri);
			// Example: mine has a file and theirs has only status QUEUED, so mine keeps its file
			// and takes QUEUED. If theirs has a file, or mine is absent, theirs replaces mine as
			// the same object, and both maps then share it.
			if (mine == null || theirs.fileName.length() > 0)
				items.put(theirs.uri, theirs);
			else
				mine.status = theirs.status;
		}
	}

	public void writeTo(OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		// Fields must hold no tabs or line breaks, or readFrom cannot split the line back into
		// four fields.
		for (CacheItem item : items.values())
			writer.write(item.uri + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.status + "\n");
		// Flushed but not closed, so the stream stays the caller's to close.
		writer.flush();
	}

	/**
	 * Writes the map to the app's private file of that name. The helper services save on their
	 * own threads, so saves take turns and replace the file whole: the last save wins with all
	 * it holds, and a reader never sees a file half written.
	 */
	public void save(Context context, String filename) throws IOException
	{
		synchronized (AudioCacheMap.class)
		{
			File file = context.getFileStreamPath(filename);
			// The temp file sits in the same folder as the target, so renameTo only moves it
			// within that folder. If the rename fails, the temp file is removed and the old file
			// is left as it was.
			File temp = File.createTempFile(filename, ".tmp", file.getParentFile());
			try (OutputStream out = new FileOutputStream(temp))
			{
				writeTo(out);
			}
			if (!temp.renameTo(file))
			{
				temp.delete();
				throw new IOException("Cannot replace " + file);
			}
		}
	}

	/**
	 * Reads a map written by writeTo; a malformed line fails with IOException.
	 */
	public static AudioCacheMap readFrom(InputStream in, Listener listener) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(listener);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = reader.readLine()) != null; )
		{
			// Limit -1 keeps trailing empty fields, so the count is exact and an empty path comes
			// back as "". A blank line yields one field and fails.
			String[] fields = line.split("\t", -1);
			if (fields.length != 4)
				throw new IOException("Malformed cache map line: " + line);
			// A uri listed twice ends up with the values of its last line.
			CacheItem item = map.item(fields[0]);
			item.fileName = fields[1];
			// Any text other than true, in any letter case, reads as false.
			item.downloaded = Boolean.parseBoolean(fields[2]);
			try
			{
				item.status = CacheItem.Status.valueOf(fields[3]);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Unknown cache item status: " + fields[3], e);
			}
		}
		return map;
	}
}
