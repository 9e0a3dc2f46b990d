/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each result as a local broadcast. onHandleIntent picks the job by the intent's
 * action. LOAD runs load(), EXPAND builds a new playlist from four string-array resources, and
 * SAVE runs save(). CANCEL is acted on earlier, in onStartCommand on the main thread, which sets
 * the volatile flags so the job in progress can see them. After construction, each status change
 * goes through setStatus, which also writes it to a private SharedPreferences file that the static
 * helpers read. The static currentPlaylist holds the last loaded or expanded playlist, and EXPAND
 * and SAVE work on it.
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

public class Audio369665_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.lormebex.mysetig.Audio369665.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lormebex.mysetig.Audio369665.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lormebex.mysetig.Audio369665.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lormebex.mysetig.Audio369665.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps its persisted copy in step.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; checked by the LOAD and EXPAND branches
	 * before or after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE in the same process.
	 */
	private static Playlist currentPlaylist = null;

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lormebex.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.lormebex.mysetig.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.lormebex.mysetig.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lormebex.mysetig.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lormebex.mysetig.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lormebex.mysetig.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lormebex.mysetig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lormebex.mysetig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lormebex.mysetig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
/**
 * Creates an Intent that loads the given playlist file.
 */
	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent aimed at this service class, so the action string only picks
		// the branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio369665_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // populate this value (default 86400000L) if you want to reuse a project file based on its age (or to disable this age check if set to 0L)

		return intent;
	}

	public Audio369665_PlaylistManager() {
		super("Audio369665_PlaylistManager");
		// Assigned directly rather than through setStatus, so the preferences file keeps whatever
		// status an earlier instance stored.
		status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * Returns null unless the file was read. When the loader reports cancelled the status stays
	 * LOADING; otherwise it becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist load(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		// create new playlist file loader object
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before parsing, so the time spent reading the file is not counted in the
				// file's age.
				long currentTime = System.currentTimeMillis();
				// open playlist file and attempt to parse it
				loader.load(this, filename);

				// A cancel without a failure leaves the status unchanged; onHandleIntent then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} 

				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
				// exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is also STALE whenever maxAgeMillis is positive.
				long ageMillis = currentTime - loader.timestamp;

				if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis) ) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent publishes the playlist and sends
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 

		return playlist;

	} // end load

	/**
	 * Reads the status setStatus stored. It gives UNKNOWN when the key is absent; valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("com.lormebex.mysetig.Audio369665.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sp != null) {

			// retrieve status from pref file (why it's stored here is
			// explained in setStatus())
			if (sp.contains("STATUS")) {
				String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				currentStatus = PlaylistStatus.valueOf(name);
			} 
		}
		return currentStatus;

	} // end getStatus

	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant; the EXTRA_ keys use a
		// different prefix.
		return "com.lormebex.mysetig.Audio369665.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void save(Playlist playlist, String filename) {
		// A null or empty name or a null playlist fails at once. The error broadcast then omits
		// the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
	
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Stored in the field, not a local, so a CANCEL or onDestroy can reach the save in
		// progress.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Sent only after loader.save returns without an IOException, so receivers never see
			// SAVED for a partial write.
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}

	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		/* 
		 * The status is also stored as a SharedPreferences string value on each status change,
		 * so that activities can query it at their own time instead of relying on sticky broadcasts.
		 */
		SharedPreferences sp = getSharedPreferences("com.lormebex.mysetig.Audio369665.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				// commit writes synchronously, so another thread calling getStatus after setStatus
				// returns reads the new value.
				spe.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the only reason given, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name()); 

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename); 
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;    
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent reaches onHandleIntent, so broadcastManager is set
		// before any broadcast is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override             
	public void onDestroy() {

		// A busy loader is marked cancelled unless the status is SAVING, which leaves a save in
		// progress to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		}
		
		if (expander != null && (expander.isExpanding() || expander.isPreparing())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before the filename is checked, so getStatus reports the job
				// as soon as it starts.
				setStatus(PlaylistStatus.LOADING);
				
				// pull filename and how-old-can-the-file-be information from intent extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default value is one day, i.e. 86,400,000 millisecs
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				 
					Playlist newPlaylist = load(filename, maxAgeMillis);

				// Any of three sources counts as a cancel, including an expander left over from an
				// earlier EXPAND in this same instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}
				
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING. The NOT_LOADED
				// broadcast carries the status name so receivers can tell them apart.
				if (newPlaylist != null) {

					if (newPlaylist != null) {

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);

						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast, so a receiver calling getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = newPlaylist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcast);
						
					}
				} else {

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} // end LOAD action
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from an earlier LOAD or EXPAND; with none, it fails
				// with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				boolean save = false;

				// get IDs of resources to be expanded

				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// get filename used for saving if necessary
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, so save can be true. save() then rejects the
				// null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);					
				}				

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {

					Resources r = getResources(); // Context method

					if (r != null) {

						// The expander takes the id and source name from the current playlist. It
						// also copies the folder and the three modes before expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.sourceName);

						if (expander != null) {

							String[] files = r.getStringArray(filesResourceId);
							String[] titles = r.getStringArray(titlesResourceId);
							String[] descriptions = r.getStringArray(descriptionsResourceId);
							String[] trackTypes = r.getStringArray(trackTypesResourceId);
							expander.folder = playlist.folder;
							expander.expandMode = playlist.expandMode;
							expander.shuffleMode = playlist.shuffleMode;							
							expander.repeatMode = playlist.repeatMode;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

				}

				// Catches a cancel that arrived from onStartCommand while expand was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {


					// After EXPANDED the order is: notify AudioService, replace currentPlaylist,
					// broadcast, then save if asked. A save moves the final status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					if (save) {
						save(expandedPlaylist, filename);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // end EXPAND action
			else if (ACTION_SAVE.equals(action)) {

				// save() sets SAVING again itself; with no current playlist, it ends in
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				save(currentPlaylist, filename);

			} // end SAVE action
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		} // end if intent != null
	} // end onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
