/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting
 * progress through a status kept in shared preferences and results through local broadcasts.
 * onHandleIntent dispatches on the action. LOAD goes through loadPlaylist and a
 * Playlist.PlaylistLoader. EXPAND rebuilds the static current playlist from four string-array
 * resources with a PlaylistExpander, and can save the result. SAVE writes the current playlist
 * through savePlaylist. CANCEL is acted on in onStartCommand on the main thread, so it can flag
 * the running loader or expander while the worker is busy.
 */
package com.lormebex.mysetig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369667_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.lormebex.mysetig.Audio369667.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lormebex.mysetig.PlaylistManager.";
	/**
	 * getStatus and setStatus both open this preferences file, so the status the service writes is
	 * what static helpers read from any other component.
	 */
	private static final String PREFS_NAME = "com.sampledev.mysetig.Audio369667.PlaylistManager";
	
	public static final String ACTION_LOAD 						= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND 					= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL 					= ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME					= EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS						= EXTRA_PREFIX + "extra.STATUS";
		
	public static final String STATUS_PREF						= "STATUS";
	
	/**
	 * Used when a load intent has no max-age extra: 1000*60*60*24 = 86,400,000 ms, which still
	 * fits in an int before widening to long.
	 */
	public static final int 	DEFAULT_STALE_AFTER_HOURS	 	= 24;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty. Successful loads and expansions set it; SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio369667_PlaylistManager() {
		super("Audio369667_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, because that check needs
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio369667_PlaylistManager.ACTION_LOAD, null, context, Audio369667_PlaylistManager.class);
		intent.putExtra(Audio369667_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio369667_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// The time is taken before the load, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long then = this.loader.timestamp;
					long age = now - then;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge, so the result is STALE and null is returned. A future
					// timestamp gives a negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// we loaded a playlist
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				// This must come before the IOException handler, because FileNotFoundException is
				// a subclass and would otherwise be unreachable.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status 		= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs 	= context.getSharedPreferences(Audio369667_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(Audio369667_PlaylistManager.STATUS_PREF)) {
			String statusStr = prefs.getString(Audio369667_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast carries the filename only when it is non-null, since broadcastError
		// leaves null extras out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return; // nothing to do
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces this.loader so that a cancel or onDestroy arriving during the save reaches this
		// loader.
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		if (this.loader == null) {
			return;
		}
		
		try {
			this.loader.save(this, filename);
			
			this.setStatus(PlaylistStatus.SAVED);

			// broadcast saved
			Intent intent = new Intent();
			intent.setAction(Audio369667_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio369667_PlaylistManager.EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}			
	}
	
	/**
	 * commit() writes synchronously, so getStatus in other components sees the new value before
	 * any broadcast sent after this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// also save to shared prefs
		SharedPreferences prefs = getSharedPreferences(Audio369667_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio369667_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the current status, so callers set the error status before calling
		// this.
		intent.putExtra(Audio369667_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(Audio369667_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(Audio369667_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager. onCreate runs before any intent is handled, so
		// it is set in time.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Runs on the main thread, ahead of the queue, so it can interrupt work already
			// running in onHandleIntent. stopSelf() with no start id stops the service after the
			// current intent.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// super queues the intent for onHandleIntent, including CANCEL, which is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// first set our state
			this.setStatus(PlaylistStatus.LOADING);

			// get playlist filename and stale interval from our intent
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The fallback value is computed in int arithmetic (86,400,000) and then widened.
			long staleAfterMilliSecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
															1000*60*60*DEFAULT_STALE_AFTER_HOURS);
	
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, staleAfterMilliSecs);
	
			// stop if loading was cancelled
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				// Any of the three cancel signals wins, even if a playlist was read, so a
				// cancelled load is reported as an error and not as PLAYLIST_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// if this playlist is "fresh", then broadcast it
			if (playlist != null) {
				if (playlist != null) {
					Intent msg = new Intent();
					msg.setAction(Audio369667_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast so that receivers calling
					// getCurrentPlaylist see it.
					Audio369667_PlaylistManager.currentPlaylist = playlist;
					msg.putExtra(Audio369667_PlaylistManager.EXTRA_FILENAME, filename);
					msg.putExtra(Audio369667_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(msg);
				}
			} else {
				// broadcast some sort of miserable failure
				Intent msg = new Intent();
				msg.setAction(Audio369667_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);

				// The status tells receivers why no playlist came back, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				msg.putExtra(Audio369667_PlaylistManager.EXTRA_STATUS, this.status.name());
				msg.putExtra(Audio369667_PlaylistManager.EXTRA_FILENAME, filename);

				this.broadcastManager.sendBroadcast(msg);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// we will expand an existing playlist based on lists of files and titles contained in resource files
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;

			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			String id 					= playlist.id;
			// A missing extra gives id 0, which getStringArray cannot resolve, so it throws
			// Resources.NotFoundException.
			int    filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int    titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int    descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int    trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String out					= intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes the empty-string test, so save can be true.
			// savePlaylist then sets ERROR_SAVING and broadcasts an error.
			boolean save				= (!"".equals(out)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(id, playlist.sourceName);
					
					if (this.expander != null) {
						String []files = res.getStringArray(filesResId);
						String []titles = res.getStringArray(titlesResId);
						String []descriptions = res.getStringArray(descriptionsResId);
						String []trackTypes = res.getStringArray(trackTypesResId);
						
						// use previous playlist's settings
						this.expander.folder 		= playlist.folder;
						// The expanded playlist keeps the folder, expand, shuffle and repeat modes of the
						// playlist it replaces.
						this.expander.expandMode		= playlist.expandMode;
						this.expander.shuffleMode		= playlist.shuffleMode;
						this.expander.repeatMode 		= playlist.repeatMode;
							
						// The four arrays come from resources and are passed to the expander as
						// separate lists of files, titles, descriptions and track types.
						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is checked before the result is used, so a cancelled expansion never
			// replaces currentPlaylist.
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, id);
			} else if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// The order is: AudioService is told, the static playlist is replaced and
				// broadcast, then the optional save writes the expanded playlist to the given
				// file.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// broadcast that the playlist is expanded/fixed
				if (expandedPlaylist != null) {
					Intent msg = new Intent();
					msg.setAction(Audio369667_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					Audio369667_PlaylistManager.currentPlaylist = expandedPlaylist;
					msg.putExtra(Audio369667_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(msg);
				}
				if (save) {
					savePlaylist(expandedPlaylist, out);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			// get playlist filename from our intent
			Playlist playlist = Audio369667_PlaylistManager.currentPlaylist;
			// Saves whatever the static playlist holds; if none was loaded or set, savePlaylist
			// reports ERROR_SAVING.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)){
			// This branch does nothing, because the cancel flags were already set when the intent
			// arrived.
			; // handled in onStartCommand
		}
	}
			
	static Playlist getCurrentPlaylist() {
		return Audio369667_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, so callers wait during either operation.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expansion can end by writing the playlist.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is not marked cancelled, so the write is allowed
		// to run to completion.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// An expander that is still preparing or expanding is cancelled, so work left on the
		// worker thread stops.
		if (this.expander != null && (this.expander.isPreparing() || this.expander.isExpanding())) {
			this.expander.cancel();
		} 
		
		super.onDestroy();
	}
}
