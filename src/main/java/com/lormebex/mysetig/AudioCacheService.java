package com.lormebex.mysetig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background service for audio caching.
 *
 * The service keeps the cache map in sync with downloaded files and saves
 * it when necessary.
 *
 * Messages are sent to the service by starting it with a specific intent
 * or through its binder.
 */

public class AudioCacheService extends Service
    implements
        CacheServiceConnection {

    /**
     * This receives FileDownloader broadcasts. An event for a URI is applied only when it was
     * started from the current file or the current map tracks the URI. When activeDownloads
     * reaches zero, the map is saved if changed and foreground is dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if this action was started from the current file.
            // Events from downloads that were started from a previous file
            // are only handled if that file's items are still tracked.
            String filename = intent.getStringExtra(
                "com.lormebex.mysetig.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra never matches. Such events are handled only for URIs that
            // the current map tracks.
            boolean fromCurrentFile = (filename != null) &&
                filename.equals(currentFileName);

            if ("com.lormebex.mysetig.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    // This was started from current file.
                    (fromCurrentFile ||
                    // .. or the item is tracked by the current map.
                    cacheMap.isTracked(fromUri)))
                {
                    String toPath = intent.getStringExtra(
                        "com.lormebex.mysetig.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.lormebex.mysetig.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Update the current audio file.
                    if (fromCurrentFile ||
                        // or the item is tracked by the current map.
                        cacheMap.isTracked(fromUri)) {
                        // Get path of downloaded file.
                        String toPath = intent.getStringExtra(
                            "com.lormebex.mysetig.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.lormebex.mysetig.extra.AUTOPLAY",
                            false))
                        {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // Ignored.
                                }
                            }
                        }

                        // Only an event that counts as pending lowers activeDownloads. A download
                        // started from the current file always counts. One started from an earlier
                        // file counts only if its URI is still in pendingDownloads.
                        int wasPending = 1;
                        if (!fromCurrentFile && !isPendingDownload(fromUri)) {
                            wasPending = 0;
                        }

                        // An empty set is replaced by null. isPendingDownload and
                        // addPendingDownload both treat null as empty, so every removal must keep
                        // this pairing.
                        if (pendingDownloads !=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // This is sent after the pending set is updated, so a receiver that checks
                        // isPendingDownload sees the URI as no longer pending.
                        broadcastDownloaded(fromUri, toPath);

                        if (wasPending != 0) {
                            activeDownloads--;
                            // The counter is clamped at zero, so a stray terminal event cannot
                            // push it below zero and the next download starts from one. The map is
                            // saved before foreground is dropped, so the save starts while the
                            // service is still in the foreground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started while another cache file was current is also recorded in
                    // that file through AudioCacheUpdater, even when the current map tracks the
                    // URI and was updated above. The updater's SAVED broadcast is counted down in
                    // AudioCacheUpdaterReceiver only if the URI is still pending. When the URI was
                    // handled above, it was already removed, so it is not counted twice.
                    if (!fromCurrentFile) {
                        // Get path of downloaded file.
                        String toPath = intent.getStringExtra(
                            "com.lormebex.mysetig.extra.TO_PATH");

                        // Record the download in the cache file it was
                        // started from.
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.lormebex.mysetig.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first. The three putExtra calls
                                // below then override any copied values under the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.lormebex.mysetig.extra.AUDIO_CACHE_FILENAME",
                                filename);
                            updateIntent.putExtra("com.lormebex.mysetig.extra.KEY",
                                fromUri);
                            updateIntent.putExtra("com.lormebex.mysetig.extra.PATH",
                                toPath);
                            // startForegroundService allows starting the updater while the app is
                            // in the background on Android O and later.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.lormebex.mysetig.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (fromCurrentFile ||
                    // or the item is tracked by the current map.
                    cacheMap.isTracked(fromUri)))
                {
                    long progressBytes = intent.getLongExtra(
                        "com.lormebex.mysetig.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                        "com.lormebex.mysetig.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(
                        "com.lormebex.mysetig.extra.TO_PATH");

                    // Only the last path segment is shown, split on '/' or, when there is none, on
                    // '\\'. For example, "dir/sub/track.mp3" shows "track.mp3". A null path shows
                    // empty text.
                    String message = "";
                    if (toPath != null) {
                        message = toPath;
                        int slashIndex = message.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = message.lastIndexOf('\\');
                        if (slashIndex >= 0) {
                            message = message.substring(slashIndex + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(message)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                    // This uses the same id as startForeground in download(), so progress updates
                    // replace the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification,
                        notification);
                }
            }

            if ("com.lormebex.mysetig.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (fromCurrentFile ||
                    // or the item is tracked by the current map.
                    cacheMap.isTracked(fromUri)))
                {
                    // The status is set for every accepted event, even when the download does not
                    // count down below.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only count it down if it was started from the current
                    // file or is still pending.
                    if (fromCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lormebex.mysetig.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (fromCurrentFile ||
                    // or the item is tracked by the current map.
                    cacheMap.isTracked(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.lormebex.mysetig.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast carries the message in the FILE extra.
                    // Without one, broadcastError() sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lormebex.mysetig.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lormebex.mysetig.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    // Only count it down if it was started from the current
                    // file or is still pending.
                    if (fromCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This acts only on results for savingFileName. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormebex.mysetig.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lormebex.mysetig.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is set only on a successful save. After a cancel or error,
                    // isChanged() stays true and the next saveIfChanged() tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // A load that was requested during the save starts only once
                        // savingFileName is cleared. startLoader clears pendingFileName itself
                        // only when it actually starts a loader, so it is also cleared here.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.lormebex.mysetig.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lormebex.mysetig.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.lormebex.mysetig.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lormebex.mysetig.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * There are two kinds of LOADED. One, flagged MERGE_AND_DELETE, comes from load(). The other,
     * for the current file, comes from startLoader().
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormebex.mysetig.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lormebex.mysetig.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.lormebex.mysetig.extra.MERGE_AND_DELETE", false)) {
                        // Caller has requested that this data be merged into
                        // the current audio cache and its file deleted.
                        boolean wasChanged = false;
                        // Merging the current file into itself is skipped. Then wasChanged stays
                        // false and no LOADED is broadcast.
                        if (!filename.equals(currentFileName)) {
                            // If no map is registered under the merged file's name, nothing is
                            // merged, deleted or marked.
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                loadedMap.mapListener = mapListener;
                                loadedMap.itemListener = itemListener;
                                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                                    // The current items are merged into the loaded map. That map
                                    // then becomes current and is registered under
                                    // currentFileName, so the merged file's data now lives under
                                    // the current name.
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                putCacheMap(currentFileName, cacheMap);
                                // The merged file is in the app's private files directory. It is
                                // deleted in the background and the result is ignored.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        });
                                    deleteTask.execute(filePath);
                                }
                                // The file is marked before its deletion finishes, so load() skips
                                // it from now on either way.
                                markNotFound(AudioCacheService.this, filename);
                                if ((cacheMaps != null) && (filename.length() > 0))
                                    cacheMaps.remove(filename);

                                wasChanged = true;
                            }
                        }
                        if (wasChanged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // This is the message for the current audio cache.
                        if (filename.equals(currentFileName)) {
                            // The map that is current while loading gets merged into the loaded
                            // map when the two differ. This keeps statuses set during the load.
                            switchCurrentFile(filename, true);
                            if (filename.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.lormebex.mysetig.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lormebex.mysetig.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.lormebex.mysetig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lormebex.mysetig.extra.FILENAME");
                // A merge source that does not exist is marked so load() never requests it again.
                // No error is broadcast for merge loads.
                if (intent.getBooleanExtra("com.lormebex.mysetig.extra.MERGE_AND_DELETE", false)) {
                    // The file to merge doesn't exist, so exclude it from
                    // further attempts.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.lormebex.mysetig.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lormebex.mysetig.extra.FILENAME");
                // Errors while loading a merge source are dropped silently. Only the current
                // file's load reports an error.
                if (!intent.getBooleanExtra("com.lormebex.mysetig.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This receives results for downloads recorded in another cache file. DOWNLOADED is broadcast
     * whether or not the URI was still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormebex.mysetig.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(
                        "com.lormebex.mysetig.extra.PATH");

                    if (intent.getBooleanExtra("com.lormebex.mysetig.extra.AUTOPLAY",
                        false))
                    {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // Ignored.
                            }
                        }
                    }

                    // When the current map also tracked this URI, FileDownloaderReceiver has
                    // already removed it from pendingDownloads and counted it down. Only downloads
                    // still pending are counted here.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.lormebex.mysetig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lormebex.mysetig.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.lormebex.mysetig.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** Change listener interface */
    private CacheServiceConnection.Listener listener;

    // Audio cache maps by file name.
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Sets the cached map for an audio file.
     * @param filename File name to set cache map for.
     * @param cacheMap Cache map to save; null removes the entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // An empty or null name is never stored.
        if (filename == null || filename.length() <= 0)
            return;

        // The registry is static, so it is shared by all service instances in the process and
        // outlives onDestroy. It is a ConcurrentHashMap, which rejects null values, so a null map
        // removes the entry instead.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        if (cacheMaps != null) {
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Gets saved cache map for an audio file.
     * @param filename File name to get its cache map.
     * @return Cache map for the audio file or null if the file doesn't have
       a cache map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // A null or empty name, or a registry not yet created, yields null.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }
        return null;
    }


    /**
     * Current file that the audio cache will track.
     */
    private String currentFileName = "";

    /**
     * File that is currently being saved by AudioCacheSaver.
     */
    private String savingFileName;

    /**
     * File that is currently being loaded by AudioCacheLoader.
     */
    private String loadingFileName;

    /**
     * File waiting to get loaded.
     */
    private String pendingFileName = "";

    /**
     * A general broadcast manager for sending events.
     */
    LocalBroadcastManager broadcastManager;

    /** Number of active downloads. Used for deciding when to call
      stopForeground() */
    private int activeDownloads;

    /**
     * A set containing queued downloads at any time.
     * Values are audio file URIs.
     */
    private Set<String> pendingDownloads;

    /** Broadcast receiver for FileDownloader broadcast messages. */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Time of last cache map change.
     * Used by isChanged(), saveIfChanged().
     */
    private long lastChangeTime;

    /**
     * Time of last cache map save to disk.
     * Used by isChanged().
     */
    private long lastSaveTime;

    /** Broadcast receiver for AudioCacheSaver broadcast messages. */
    private AudioCacheSaverReceiver saverReceiver;

    /** Broadcast receiver for AudioCacheLoader broadcast messages. */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Broadcast receiver for AudioCacheUpdater broadcast messages. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** A manager for showing download notifications */
    private NotificationManager notificationManager;

    /** A notification builder to use while showing download notifications */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * This reports AudioCacheMap delete results as local DELETED or error broadcasts.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
       @Override
       public void onDeleteResult(String key, String path, boolean success) {
           if (success)
               broadcastDeleted(key, path);
           else
               broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
       }
    };

    /** A cache map for this service instance. */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every item status change stamps lastChangeTime. This is what makes isChanged() true and lets
     * saveIfChanged() write the map. After that, the change is broadcast locally and forwarded to
     * the bound listener, if any.
     */
    private CacheServiceConnection.Listener itemListener = new CacheServiceConnection.Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Mark the cache map as changed.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lormebex.mysetig.extra.STATUS", status.name());
            intent.putExtra("com.lormebex.mysetig.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Saves cache to a file.
     *
     * @param filename File name to save cache map for. If it's null or
     * empty, this method does nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The intent carries only the file name. The map itself is put in the static registry under
     * that name first. A null or empty name, or a null map, starts nothing.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || (filename.length() <= 0))
            return;

        if (cache == null)
            return;

        // A save already running under the same name is not restarted. savingFileName is cleared
        // only by AudioCacheSaverReceiver, and a missed result blocks further saves of that name.
        if (!filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.lormebex.mysetig.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Both times are in milliseconds and compared strictly. A change stamped in the same
     * millisecond as a completed save counts as saved.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A map already registered for filename is reused. Otherwise an empty map is registered and a
     * load is started, and its LOADED result calls this again with merge true. currentFileName is
     * set last, after cacheMap is replaced.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap loadedMap = getCacheMap(filename);
        if (loadedMap != null) {
            loadedMap.mapListener = mapListener;
            loadedMap.itemListener = itemListener;
            if (merge && (cacheMap != null) && (loadedMap != cacheMap)) {
                loadedMap.mergeFrom(cacheMap);
            }
            cacheMap = loadedMap;
        } else {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }

        currentFileName = filename;
    }

    /**
     * One builder is reused. Text and progress set by one call stay on it for later builds unless
     * they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder != null)
            return notificationBuilder;
        // The channel id "audio_cache" must match the channel created in onCreate().
        notificationBuilder = new NotificationCompat
            .Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The key "notfound_" plus the file name, in preferences named "AudioCacheService", must match
     * the key read in load(). apply() writes to disk in the background, but the value is visible
     * to later reads at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || (filename.length() <= 0))
            return;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
            Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            return (fromUri != null) &&
                pendingDownloads.contains(fromUri);
        }
        return false;
    }

    /**
     * Sends a broadcast message about a saved cache map.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast message about a cancelled load or save.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast message about an error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast message about an error with a message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lormebex.mysetig.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast message about a downloading file.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", fromUri);
        intent.putExtra("com.lormebex.mysetig.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast message about a downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", fromUri);
        intent.putExtra("com.lormebex.mysetig.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast message about a deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", fromUri);
        intent.putExtra("com.lormebex.mysetig.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast message about a loaded file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormebex.mysetig.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a cache file from disk.
     *
     * @param filename Name of file to load.
     */
    final void startLoader(String filename) {
        if (filename == null || (filename.length() <= 0))
            return;

        if (!filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lormebex.mysetig.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    // ServiceConnection Methods

    /**
     * Sets current file for the service; this indicates the file that the
     * cache map tracks. The map of the previous file is kept and saved.
     *
     * @param filename File name to track.
     */
    @Override
    public final void setCurrentFile(String filename) {
        // An empty name is ignored, so the current tracking and map stay as they are.
        if (filename.length() <= 0) {
            // ATTENTION: Do not switch to empty filename.
            return;
        }

        // The same file is a no-op. Otherwise the previous file's map is registered and saved
        // under its own name before the switch. The map is reached through the registry, not
        // through cacheMap, because cacheMap changes below.
        if (cacheMap != null) {
            if (filename.equals(currentFileName))
                return;
            if ((currentFileName != null) && (currentFileName.length() > 0)) {
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            } else {
                // No file was tracked yet; keep the current items.
                switchCurrentFile(filename, true);
                return;
            }
        }

        // This is reached when a previous file was tracked, or when cacheMap is null after
        // onDestroy. In both cases the new file's map does not absorb the old items.
        switchCurrentFile(filename, false);
    }

    /**
     * Sets the download status of an audio file.
     * @param fromUri Source URI for the audio file that will be downloaded.
     * The source URI is unique for each audio file.
     * @param status Status of the file.
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * Sets download progression in bytes.
     * @param fromUri Source URI for the audio file.
     * @param progress Download progression in bytes.
     */
    @Override
    public final void setDownloadProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setDownloadProgress(fromUri, progress);
    }

    /**
     * Sets the downloaded status of a file.
     * @param fromUri Source URI for the audio file that will be downloaded.
     * The source URI is unique for each audio file.
     * @param downloaded True if file has been downloaded; false if file has
     * not been downloaded.
     */
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    /**
     * Downloads an audio file.
     *
     * It starts FileDownloader and waits for it to report back. Results of the
     * download operation are sent with a broadcast message.
     *
     * @param fromUri Source URI for the audio file that will be downloaded.
     * The source URI is unique for each audio file.
     * @param overwrite False if downloader should skip download operation
     * for audio files that were added to cache previously even though the
     * caller has requested this file again.
     * @param autoplay True if downloader should start playing the audio file
     * as soon as download is complete.
     * @param autoplayIntent If autoplay is true, this is a pending intent used
     * to start playback activity.
     * @return true if operation handled successfully, false if an error
     * occurred.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite,
        boolean autoplay, PendingIntent autoplayIntent)
    {
        // Avoid double downloads (can occur when user quickly taps on download
        // buttons.
        if (isPendingDownload(fromUri))
            return true;

        // Start status notification.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // Increase active download count.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!overwrite) {
                // If file is already in cache, do nothing and return
                // immediately.
                if (cacheMap.isCached(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    File file = new File(filePath);
                    // A cached entry whose file is missing from disk falls through to a fresh
                    // download.
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.lormebex.mysetig.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", fromUri);
                        intent.putExtra("com.lormebex.mysetig.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(intent);
                        // Nothing is downloaded: give back the count and the foreground taken above.
                        if (--activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); }
                        return true;
                    }
                }
            }

            // With caching disabled, no downloader is started and false is returned.
            if (CachePrefs.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // We might not have created the audio cache folder yet.
                (new File(cacheMap.getDirectory())).mkdirs();
    
                // Generate file path for the audio file.
                String filePath = cacheMap.generateFilePath(fromUri);
                // The generated path is stored in the map first. TO_PATH is then read back from
                // the map.
                cacheMap.setPath(fromUri, filePath);
    
                // Start downloader intent.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", fromUri);
                intent.putExtra("com.lormebex.mysetig.extra.TO_PATH",
                    cacheMap.getFilePath(fromUri));
                intent.putExtra("com.lormebex.mysetig.extra.ACCEPT_HEADER",
                    "audio/*");
                intent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", autoplay);
                // The download is tagged with the file that is current now. FileDownloaderReceiver
                // later compares this tag with currentFileName to decide how to count the download
                // and where to record it.
                intent.putExtra("com.lormebex.mysetig.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.lormebex.mysetig.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (autoplayIntent != null)
                intent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.lormebex.mysetig.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lormebex.mysetig.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
    
                // The URI is recorded as pending only after the downloader is started. The
                // DOWNLOADING broadcast adds it again, which is harmless because this is a set.
                addPendingDownload(fromUri);

                return true;
            }
        }
        // Nothing is downloaded here either: give back the count and the foreground taken above.
        if (--activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); }
        return false;
    }

    /**
     * Downloads an audio file.
     *
     * It starts FileDownloader and waits for it to report back. Results of the
     * download operation are sent with a broadcast message.
     *
     * @param fromUri Source URI for the audio file that will be downloaded.
     * The source URI is unique for each audio file.
     *
     * @return true if operation handled successfully, false if an error
     * occurred.
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        // This starts a download without overwrite or autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels an audio file that's being downloaded.
     * @param fromUri Source URI for the audio file that will be downloaded.
     * The source URI is unique for each audio file.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The count and pending set change
            // only when the CANCELLED broadcast arrives.
            if ((status == CacheItem.Status.QUEUED) ||
                (status == CacheItem.Status.DOWNLOADING))
            {
                Intent intent = new Intent("com.lormebex.mysetig.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", fromUri);
                intent.putExtra("com.lormebex.mysetig.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.lormebex.mysetig.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes an audio file from the audio cache.
     *
     * @param fromUri URI of audio file to delete.
     * @return true if the file is cached and its deletion was handled.
     */
    public final boolean deleteFile(final String fromUri) {

        // Don't do anything when not enabled or not cached.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) &&
            CachePrefs.isCacheEnabled() && cacheMap.isCached(fromUri))
        {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file already missing from disk returns true without a DELETED broadcast.
                if (!file.exists()) {
                    // Already deleted from disk.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    return true;
                } else {
                    // Delete file.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            // cacheMap is read when the callback runs, so it updates whatever map
                            // is current at that time.
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
            } else {
                // Path not found for audio file.
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a cache item for the specified URI.
     * @param fromUri Source URI for the audio file that will be downloaded.
     * The source URI is unique for each audio file.
     * @return Cache item associated with file; returns an empty cache item
     * if there is no cache map.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) :
            CacheItem.empty();
    }

    /**
     * Checks if an audio file is being tracked by cache map.
     * @param fromUri Source URI for the audio file.
     * @return True if file is being tracked.
     */
    @Override
    public final boolean isTracked(String fromUri) {
        return (cacheMap != null) ? cacheMap.isTracked(fromUri) : false;
    }

    /**
     * Checks if an audio file is cached.
     * @param fromUri Source URI for the audio file.
     * @return True if file has been downloaded.
     */
    @Override
    public final boolean isCached(String fromUri) {
        return (cacheMap != null) ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Gets path of a downloaded file.
     * @param fromUri Source URI for the audio file.
     * @return Path of the saved file; or empty if there is no cache map.
     */
    @Override
    public final String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }

    // Loads a cache file in the background to merge it into the current
    // map and delete it; files marked as not found are skipped.
    @Override
    public final void load(String filename) {
        // Files marked by markNotFound() are skipped. The current file is never merged into
        // itself.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0 ) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
                if (pref != null)
                    notFound = pref.getBoolean(
                        "notfound_" + filename, false);
            }

            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.lormebex.mysetig.extra.FILENAME", filename);
                    intent.putExtra("com.lormebex.mysetig.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns the communication channel to the service.
     *
     * @param intent Intent;
     * @return ServiceBinder object that has a reference to this service
     *       instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created on every bind, each holding this instance.
        return new ServiceBinder<CacheServiceConnection.Listener>(
            AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when clients bind again.
        return true;
    }

    /**
     * Called by the system every time a client explicitly starts the service
     * by calling startService(Intent).
     * @param intent The Intent supplied to startService(Intent), as given.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     * start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lormebex.mysetig.AudioCache.action.START")) {
            // Just start the service; there's no need to do a cache operation.
        } else if (action.equals("com.lormebex.mysetig.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
              "com.lormebex.mysetig.extra.FILENAME");
            // LOAD_CACHE without a name reloads the current file. When neither exists, nothing
            // happens.
            if ((filename == null) || (filename.length() == 0))
                    filename = currentFileName;
            if ((filename != null) && (filename.length() > 0))
                startLoader(filename);
        } else if (action.equals("com.lormebex.mysetig.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra(
              "com.lormebex.mysetig.extra.FILENAME");

            // If we're doing a default save operation, save the map in
            // currentFileName.
            if ((filename == null) || (filename.length() == 0)) {
                filename = currentFileName;
            }

            // Only save if forced to do so or if the map is changed.
            if (!intent.getBooleanExtra("com.lormebex.mysetig.extra.ONLY_IF_CHANGED",
                false) || isChanged())
            {
                saveCache(filename);
            }
        } else if (action.equals("com.lormebex.mysetig.AudioCache.action.DOWNLOAD")) {
            boolean autoplay = intent.getBooleanExtra(
                "com.lormebex.mysetig.extra.AUTOPLAY", false);
            String fromUri = intent.getStringExtra(
                "com.lormebex.mysetig.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.lormebex.mysetig.extra.OVERWRITE", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lormebex.mysetig.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                "com.lormebex.mysetig.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // The service is not recreated after the system kills it. The cache state is rebuilt only
        // by later starts or binds.
        return START_NOT_STICKY;
    }

    /**
     * Initializes broadcasting, notifications, the cache map and the
     * broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize sending broadcast events.
        broadcastManager = LocalBroadcastManager.getInstance(
            this);

        // Initialize notifications.
        notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward. Before that, the channel id in the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create cache map, but don't track any files yet.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.DEFAULT_MAP)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;

        // Create and register receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormebex.mysetig.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lormebex.mysetig.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lormebex.mysetig.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lormebex.mysetig.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lormebex.mysetig.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,
                    filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormebex.mysetig.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lormebex.mysetig.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lormebex.mysetig.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                    filter);
                // The name is reset when the receiver is registered, so no stale name blocks the
                // first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormebex.mysetig.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lormebex.mysetig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lormebex.mysetig.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lormebex.mysetig.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                    filter);
                // The name is reset when the receiver is registered, so no stale name blocks the
                // first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormebex.mysetig.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lormebex.mysetig.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lormebex.mysetig.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                    filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister event handlers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache map and then release it.
        saveIfChanged();

        if (cacheMap != null) {
            // The listeners are detached because the registered map can outlive this instance.
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
