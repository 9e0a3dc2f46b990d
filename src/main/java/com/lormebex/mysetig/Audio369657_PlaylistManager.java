/*
 * Loads, expands and saves one playlist on an IntentService worker thread, keeping a static
 * current playlist that other code reads through getPlaylist and setPlaylist. onHandleIntent runs
 * each LOAD, EXPAND or SAVE action; setStatus records progress both in the status field and in
 * private SharedPreferences, where the static status checks read it. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error) with filename, playlist id and status
 * name extras. A CANCEL intent is acted on in onStartCommand on the main thread, before queuing,
 * by marking the flag, loader and expander so the worker sees it after its current step. EXPAND
 * works on the playlist a previous LOAD set, and can save the result.
 */
package com.lormebex.mysetig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369657_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only the CANCEL action sets this; no code in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances; LOAD and EXPAND replace it and SAVE writes
	 * it out.
	 */
	private static Playlist currentPlaylist;	

	public Audio369657_PlaylistManager()
	{
		super("Audio369657_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
	 * positive age.
	 */
	static Intent loadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent("com.lormebex.mysetig.Audio369657.PlaylistManager.action.LOAD", null, ctx, Audio369657_PlaylistManager.class);
		intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return (intent);
	}

	/**
	 * Creates a loader, loads the file and, unless it was cancelled, failed or is stale, reads the
	 * playlist, sets FRESH and hands it to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader == null)
		{
			return(null);
		}
		
		try
		{
			long loadStartTimeMilliSecs = System.currentTimeMillis();
			loader.load(this, filename);
			
			// On cancel this returns without changing the status; only a failure sets
			// ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return (null);
			}
			
			// Age runs from the loader's timestamp to the load start: a timestamp two days earlier
			// with the one-day default gives 172800000 > 86400000, so STALE; a future timestamp
			// gives a negative age and is also stale.
			long age = loadStartTimeMilliSecs - loader.timestamp;
			
			if (maxAgeMillis > 0)
			{
				if (age < 0 || age > maxAgeMillis)
				{
					// Too old.
					setStatus(PlaylistStatus.STALE);
					return (null);
				}
			}
	
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH); 
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Returns null on cancel, failure, staleness or I/O error. On cancel the status is left as
		// the caller set it; the status set here is what the PLAYLIST_NOT_LOADED broadcast carries.
		return (playlist);
	}

	/**
	 * Reads the status another context committed; Enum.valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("com.lormebex.mysetig.Audio369657.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}

	public static String getActionPrefix()
	{
		return ("com.lormebex.mysetig.Audio369657.PlaylistManager.");
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING. A
	 * successful save returns early so the error block below never runs for it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		if (playlist == null || filename == null || "".equals(filename))
		{
			error = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is currently being loaded or if we're already in the process of expanding a loaded playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||	status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is currently being saved or if we're already in the process of expanding a loaded playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes the preference synchronously, so the stored status matches the field by the
	 * time later steps run.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.lormebex.mysetig.Audio369657.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name()); 
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast path uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// CANCEL takes effect here at once rather than waiting behind queued intents; the
			// intent is still passed to super, and onHandleIntent ignores it.
			if ("com.lormebex.mysetig.Audio369657.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
			
				stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is not cancelled on destroy, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isExpanding() || expander.isPreparing()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.lormebex.mysetig.Audio369657.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra("com.lormebex.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				boolean success = false;
				Playlist playlist = null;
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// through the error broadcast even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						success = true;
					}
					else
					{
						// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

				if (success)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers calling
						// getPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.lormebex.mysetig.Audio369657.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					boolean success = false;
					Resources resources;
					int filesResId  = intent.getIntExtra("com.lormebex.mysetig.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lormebex.mysetig.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId   = intent.getIntExtra("com.lormebex.mysetig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId     = intent.getIntExtra("com.lormebex.mysetig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with the flag set still tries
					// to save and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.lormebex.mysetig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					
					// A cancel received before expansion starts ends here, with the current
					// playlist's id in the error broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist == null)
					{
						success = false;
					}
					else
					{
						resources = getResources();
						
						if (resources != null)
						{
							// The expander copies the folder and modes from the current playlist
							// and builds a new playlist from the four resource string arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.sourceName);
							
							if (expander != null)
							{
								String[] files  = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								expander.folder       = currentPlaylist.folder;
								expander.expandMode   = currentPlaylist.expandMode;
								expander.shuffleMode  = currentPlaylist.shuffleMode;
								expander.repeatMode   = currentPlaylist.repeatMode;
								expandedPlaylist  = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand, so a cancel during expansion wins over any result it
					// produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						success = true;
						// AudioService gets the expanded playlist before the static playlist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.lormebex.mysetig.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}

					// Reached when there are no resources or expansion produced no playlist.
					if (!success)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist has been loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.lormebex.mysetig.Audio369657.PlaylistManager.action.SAVE".equals(action))
			{ 
				// Saves whatever playlist is current, whether it came from loading or expanding.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.lormebex.mysetig.Audio369657.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
