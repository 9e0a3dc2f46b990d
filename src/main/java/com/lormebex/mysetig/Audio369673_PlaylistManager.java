/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static helpers can read the latest
 * status from any context without a service instance. A loaded or expanded playlist is kept in a
 * static field that expand and save read, so a load or setPendingPlaylist call must come before
 * them. Cancel requests arrive in onStartCommand on the main thread and set flags and loader or
 * expander state that the worker checks after each long step.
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

public class Audio369673_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name; getActionsPrefix exposes it so receivers can
     * build matching filter strings.
     */
    private static final String ACTIONS_PREFIX = "com.sampledev.mysetig.Audio369673.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTIONS_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";

    /**
     * Preference file and key holding the status as the enum constant name, which getStatus turns
     * back into a PlaylistStatus.
     */
    private static final String PLAYLIST_STATUS_PREFERENCE = "com.lormebex.mysetig.Audio369673.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.mysetig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.mysetig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.mysetig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.mysetig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.mysetig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.sampledev.mysetig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.sampledev.mysetig.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.mysetig.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the playlist outlives a single service instance and is visible to the static
     * accessors; it is replaced only after a successful load or expand, or by setPendingPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request in onStartCommand; the worker reads it before and after load
     * and expand.
     */
    private volatile boolean cancelled;

    public Audio369673_PlaylistManager() {
        super("Audio369673_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist: the test maxAgeMillisecs > 0L fails,
     * so the file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio369673_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable; in each case except cancellation the status says which. A cancelled load leaves
     * the status alone, and the caller checks for it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading starts, so the age is measured from when this request
                // began.
                long timeInMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // not cancelled and no error while opening?
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // check age
                        long ageMillisecs = timeInMillis - loader.timestamp;
                        // With the default one day (86,400,000 ms), a file stamped 90,000,000 ms
                        // before the request is STALE and never read. A timestamp later than the
                        // request (negative age) is treated as stale as well.
                        if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist here, before the caller sends
                            // the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // => status = PlaylistStatus.ERROR_SAVING
        } else {
            // With SAVING recorded before the write, onDestroy will not cancel the loader in the
            // middle of writing the file.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast event
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // finished (normally)
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // if we get here status = PlaylistStatus.ERROR_SAVING ...
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from another context sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_PREFERENCE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_STATUS_PREFERENCE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS_KEY)) {
            // The stored string must match a PlaylistStatus constant name, because valueOf throws for an
            // unknown name. Renaming a constant breaks any value already stored.
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionsPrefix() {
        return ACTIONS_PREFIX;
    }

    /**
     * Sets the playlist that the next expand or save request works on, without loading it from a
     * file.
     */
    static void setPendingPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the stored status rather than the instance field, so callers need
     * only a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent reaches
        // onHandleIntent, so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if not saving cancel a loading operation in progress.
        // do not cancel saving, otherwise file might become corrupted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Marking the loader CANCELLED is how the load is stopped; loadPlaylist and
            // onHandleIntent then see isCancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel an expanding operation in progress.
        if (expander != null && (expander.isExpanding() || expander.isPreparing())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one queued intent at a time, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            // if action is load then load playlist from file
            // and broadcast BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED.

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Recorded first so isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age is one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. createLoadIntent always passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    // we don´t have a filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // check if Cancel has been called during loadPlaylist()
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver that calls getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist already held in the static field; with none there, the
                // result is ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Any resource id extra that is absent becomes 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: flag true with filename "" gives false. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // check if Cancel has been requested.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources;
                        if (playlist != null && (resources = getResources()) != null) {
                            String[] files, titles, descriptions, trackTypes;

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.sourceName);

                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // The source playlist's folder and modes are copied onto the
                                // expander before expand runs.
                                expander.folder = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // check if expanding has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        // Order matters: status, then AudioService, then currentPlaylist and the
                        // broadcast, then the optional save, whose SAVED or ERROR_SAVING status
                        // overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        // broadcast event
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // save expanded playlist?
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the static field holds; a null playlist or filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // ignore action in onHandleIntent.
                // Cancel is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // 'cancel' signal to onHandleIntent();
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
