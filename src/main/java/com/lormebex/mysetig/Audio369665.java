/*
 * Runs a music-player screen that lists audio tracks and drives a separately running AudioService,
 * sending commands as start-service intents and reading its state over a bound connection. The
 * playlist is either built straight from the Audio369665 resource arrays or loaded and expanded by
 * Audio369665_PlaylistManager. In that second case the manager's local broadcasts swap the result
 * in, and it is handed to the service when both belong together. Service broadcasts and a
 * one-second progress runnable keep the seek bar, times, title and play/pause buttons current.
 * Shuffle and repeat persist in shared preferences, and a context menu offers track info, sharing,
 * caching and ringtone setting.
 */
package com.lormebex.mysetig;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays one of a list of audio tracks with controls.
 */
public class Audio369665 extends AndromoActivity
    implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener
{
    /**
     * Returned as the analytics activity type. getEventName lowercases it and appends a suffix, so
     * this value also fixes the derived event name.
     */
    private static final String EVENT_NAME = "Audio";

    /**
     * Ids for the managed dialogs. onCreateDialog builds each once, onPrepareDialog fills it on
     * every showDialog, and removeDialog discards it so the next showDialog rebuilds it.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Showing this progress dialog is what starts a metadata lookup, because onPrepareDialog
     * launches the task for the pending item when the dialog is prepared.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. Renaming one loses that
     * piece of track info or toolbar state across a configuration change.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys in the file from getAppPreferences that hold the enum names of the saved ShuffleMode
     * and RepeatMode. getSavedShuffleMode and getSavedRepeatMode parse them with valueOf, so only
     * constant names may be stored.
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean sEnabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();

    /**
     * Last header color from onToolbarSwatchReady; the same color is painted onto the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last written by setTrackTitleText. It is compared with the no_track
     * string to decide whether the title may be replaced or blanked, and it is saved across
     * restarts.
     */
    private String statusText;

    /**
     * Taken from the binder in playerConnection and kept after onStop unbinds. It is null before
     * the first connection and again after onDestroy, so every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache reconciliation, which onStop cancels and clears.
     */
    private CacheSyncTask cacheTask;

    //region Track info state
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides each section whose text is null
     * or empty, and all of them survive restarts through the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is pending. It is parcelled on
     * save, so that onCreate treats the info dialog as active after a restart.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    InfoLoaderTask trackInfoTask;
    /**
     * Written from a network callback and read on the UI thread, hence volatile. A stream whose
     * URI equals this value is not queried again and gets an empty result instead.
     */
    volatile String lastBadHtml;
    //endregion Track info state

    private boolean playlistExpandable;
    // Set when the first track should start playing once the playlist is available.
    private boolean autoPlayPending;
    /**
     * Set while a non-configuration instance is being retained, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Its adapter is always a TrackListAdapter, which several methods cast to without checking.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the menu has no refresh action or does not exist yet. startRefreshAnimation then
     * records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Carries a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start it later; also saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Read by onCreateOptionsMenu to decide whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. The dialog's OK and cancel handlers clear it, and it is
     * saved so that onPrepareDialog refills the dialog after a restart.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be replaced by the service's instance when both are the
     * same playlist, and after that its index and mode changes are shared with the service.
     */
    private Playlist playlist;
    private CacheServiceConnection cacheServiceConnection;

    //region Visual element state
    private SeekBar seekBar;
    /**
     * View references are found lazily and cached. onStop drops titleView and seekBar so that the
     * next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion Visual element state

    int defaultColor = -1;

    // Pending permission request and the track it is for.
    private int permissionRequestCode = -1;
    /**
     * Kept until the result arrives through onActivityResult or onRequestPermissionsResult. Both
     * fields are reset to -1 once the request is handled or declined.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each new message updates the same toast through setText.
     */
    private Toast toast = null;

    /**
     * Placeholder colors that applyThemeColors replaces. iconColor tints the active controls and
     * inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int iconColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding marks a bindService call still in flight. It keeps onStart from binding twice
     * and lets onStop unbind even before the connection callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Per-action switches for the track context menu. onCreateTrackMenu adds an entry, and
     * onContextItemSelected acts on it, only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The visibility the blinker applies to the current time view on its next tick; it flips on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posting to it moves task
     * callbacks back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is used once, by the service
     * connection or by refreshPlaylistView, and then reset.
     */
    private int autoPlayTrack = -1;

    //region Audio player
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is the package's ServiceBinder, which holds the service in
            // serviceReference. get() may return null, and the checks below allow for that.
            ServiceBinder playerBinder = (ServiceBinder)binder;
            audioService = (AudioService)playerBinder.serviceReference.get();
            serviceBound = true;

            // Redraws the controls now that the service's state can be read; this replaces the
            // idle view drawn by onStart before the bind completed.
            refreshPlaybackUi();

            // A paused track of this playlist brings back the blinking time display that marks the
            // paused state.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() ==
                AudioService.State.Paused)
            {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Take over the service's playlist if it is the same one, otherwise
            // hand our playlist to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as absent, and in that case this
                // activity's list is handed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and order, so
                        // the list and the player share one object and the adapter must be pointed
                        // at it.
                        playlist = servicePlaylist;
                        audioService.prefetchCount = 0;
                        audioService.setPrefetchEnabled(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.prefetchCount = 0;
                    audioService.setPrefetchEnabled(false);
                }

                // Auto-play runs only once the service and the playlist are both ready. An
                // explicit AutoPlayTrack index wins over autoPlayPending, which plays track 0.
                // Both are consumed, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences, not the service's own modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept here, so later calls still reach the last instance until
            // onDestroy clears the field.
            serviceBound = false;
        }
    };
    //endregion Audio player

    //region Audio cache downloader
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Points the cache service at its working file, then loads this activity's cache state
            // from a file of its own.
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.load("Audio369665_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropping the connection object lets a later bind create a fresh one.
            cacheServiceConnection = null;
        }
    };
    //endregion Audio cache downloader

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time view when blinkVisible is set and hides it otherwise, then
            // flips the flag, so successive ticks alternate. stopBlinking leaves the view visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. The runnable reposts itself only
            // while isPlaying is true, so a pause or stop ends the loop, and refreshPlaybackUi
            // starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service reports no position; the time text then falls back to
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    //region Helper methods
    private static String getEventName()
    {
        // Lowercases EVENT_NAME and appends "_event": "Audio" becomes "audio_event".
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * statusText is updated before the view is touched, so the saved status stays right even when
     * the title view is missing. The view is looked up on first use and cached.
     */
    private void setTrackTitleText(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Formats a track for sharing. With title "Song", artist "A" and year "1999" the text is "Song
     * (A, 1999)". A shareable item gets a space and its URI appended, and an untitled item falls
     * back to its URI alone. The result fills the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is present.
                // Missing parts are skipped, so an album "B" alone gives "Song (B)" with no empty
                // commas.
                if (haveArtist || haveAlbum || haveYear) {
                    String suffix = title + " (";
                    if (haveArtist) {
                        suffix += artist;
                        if (haveAlbum) {
                            suffix += ", " + album;
                        }
                        if (haveYear) {
                            suffix += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        suffix += album;
                        if (haveYear) {
                            suffix += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        suffix += year;
                    }
                    suffix += ")";
                    title = suffix;
                }

                if (item.isShareable()) {
                    // Only shareable items carry their URI, separated from a non-empty title by
                    // one space.
                    trackTitle = title.length() > 0 ? (title + " ") : title;
                    trackTitle = trackTitle + item.uri;
                }
                else {
                    trackTitle = title;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // Even a null item yields the listening_to string, filled with an empty title.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Finds and caches the total-time view on first use. If the controls layout was not inflated,
     * the lookup stays null and the text is dropped.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup for the current-time view, which the blinker and the progress loop also
     * update.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the play and pause buttons is visible. Playing counts only when the
        // service is on this activity's playlist, so playback started from another playlist still
        // shows the play button here.
        playing = playing && isCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than the stored lastBadHtml. A null URI counts as not
     * different, so no network lookup starts for it.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private void showToast(String text)
    {
        // Null or empty text is ignored. The toast is created once with empty text and then given
        // each new message.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
        // false, which hides the ringtone entry and blocks setting ringtones.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCurrentPlaylist()
    {
        // Guard used throughout the UI: broadcasts, progress and play state apply only when the
        // service's playlist is the same playlist as this one. It returns false while unbound or
        // before a playlist exists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path)
    {
        // A cached file counts only when the cache service is bound, the name is non-empty and the
        // file exists at the path the service derives from it. CacheSyncTask runs this disk check
        // in its background loop.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
    }
    //endregion Helper methods

    //region UI callbacks
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored, so no playback starts for them.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position)
    {
        // Group ID 6 shows the track info.
        // Group IDs 1, 2 and 3 set the track as ringtone, notification sound and alarm sound.
        // Group ID 4 is used for item sharing.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A null item still gets a generic header and the action entries, but no info entry.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Each entry's item id is the track position and its group id selects the action;
                // onContextItemSelected reads both back.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check setAsRingtone makes.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion UI callbacks

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Also used as the toolbar title in onCreate.
        return getString(R.string.Audio369665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper, passing "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when the system write-settings screen is opened. On return,
        // the pending ringtone save resumes only if the permission is now granted; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    saveWithStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when a view was clicked.
     * @param v The view clicked
     */
    @Override
    public void onClick(final View v)
    {
        int id;
        // A null view maps to id -1, which matches no branch, so the call does nothing.
        if (v != null) {
            id = v.getId();
        }
        else {
            id = -1;
        }

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's playlist to the service and starts it at the
                // playlist's current index, or 0 without a playlist, even when another playlist
                // was playing.
                audioService.setPlaylist(playlist);
                audioService.prefetchCount = 0;

                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                playerIntent.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
                startService(playerIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause, stop, previous and next go through startService with the service's own
                // action and class, so the command is delivered to the running service.
                Intent pausePlayerIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pausePlayerIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist it moves the track itself. Otherwise only the
            // local index changes and the list is redrawn, without starting playback.
            if (isCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.next) {
            // Next mirrors previous: the service skips when it plays this playlist; otherwise only
            // the local index advances.
            if (isCurrentPlaylist()) {
                Intent skipIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(skipIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes based on the saved preference, not the
            // playlist's field.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step saves the new
            // mode and shows a toast naming it.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // In SHUFFLE the indicator gets the active color and keeps its current drawable; in every
        // other mode it is reset to the shuffle drawable with the inactive color.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF and ALL_TRACKS share the plain repeat drawable and ONE_TRACK uses the repeat-one
        // drawable. OFF and ALL_TRACKS are told apart only by their tint, inactive versus active.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //region Event listeners
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered with the local broadcast manager only between onStart and onStop, so it
            // runs only while the activity is started.
            String action = intent.getAction();

            // Only react while the service plays this activity's playlist.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.lormebex.mysetig.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.lormebex.mysetig.extra.STATE");
                intent.getIntExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is null or names no State constant, so the state
                // extra must always be a valid constant name.
                AudioService.State playerState = AudioService.State.valueOf(playerStateName);

                switch (playerState) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already reads no_track or is unset, in
                        // which case it is left in place.
                        String defaultText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(defaultText)) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress loop, which ended
                        // while paused.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The blinking time marks the pause; the Preparing, Stopped and Playing
                        // branches stop it again.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, whatever the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lormebex.mysetig.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been found by
                // refreshPlaybackUi or the Stopped branch.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lormebex.mysetig.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.lormebex.mysetig.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the player is
                // stopped unless the title already reads no_track, matching the Stopped branch
                // above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.State playerState = audioService.getState();
                    String defaultText = getString(R.string.no_track);
                    if (playerState == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(defaultText)) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitleText(trackTitle);
            }
            else if ("com.lormebex.mysetig.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.lormebex.mysetig.broadcast.ERROR".equals(action)) {
                // An error message replaces the title but does not change the buttons or the seek
                // bar.
                String errorMessage = intent.getStringExtra("com.lormebex.mysetig.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lormebex.mysetig.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's results and swaps a loaded or expanded playlist into the
     * activity, the list and, when they match, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist;
                // isSamePlaylist is computed against the old playlist, before it is replaced. A
                // service with no playlist counts as the same, so it is given the loaded list.
                if (audioService == null) {
                    isSamePlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(
                        playlist);
                }

                // The saved modes override whatever the loaded file carried, so the preferences
                // decide the modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio369665_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track into the new object, then
                    // the adapter and the indicators are refreshed.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Publishes the loaded playlist and asks the manager to save it.
                    savePlaylist();

                    // audioService cannot be null here, because isSamePlaylist is false whenever
                    // the service is missing.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prefetchCount = 0;
                    }

                    refreshPlaybackUi();

                    // As in the connection callback, a paused track of this playlist restarts the
                    // blinking time display.
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load the file, so the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            }
            else if ("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist;
                if (audioService == null) {
                    isSamePlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(
                        playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio369665_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prefetchCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work: it stops the refresh spinner, while load
                // and save errors are ignored. valueOf throws on a status name that is not in
                // PlaylistStatus.
                String stringStatus = intent.getStringExtra(
                    "com.lormebex.mysetig.PlaylistManager.extra.STATUS");

                if (stringStatus != null) {
                    switch (PlaylistStatus.valueOf(stringStatus))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    //endregion Event listeners

    /**
     * Hands the playlist to the player service and starts playing the given track.
     * @param position the index to play
     */
    private void playTrack(int position)
    {
        // The index is set even when the track cannot be played yet, so a later Play starts there.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, so a missing adapter or item means no command
        // is sent.
        TrackListAdapter trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = trackAdapter != null ? trackAdapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prefetchCount = 0;
            audioService.setPrefetchEnabled(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            playerIntent.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", position);
            startService(playerIntent);

            // Dropping the cached title view makes the next title update look the view up again.
            titleView = null;
            // If the connection was lost, the play intent is reused to rebind. The connection
            // callback then refreshes the UI, which is why the refresh below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void showTrackInfo(final AudioItem item, final ItemResult result)
    {
        // Clears the pending lookup at once, possibly on a worker thread, and does all dialog work
        // on the main thread through the handler.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // With metadata, the title gains the stream title after a blank line. A status
                    // block then lists online state, current and unique listeners, peak, maximum
                    // and bitrate, one per line. Otherwise only the item title and description are
                    // shown.
                    if (result != null && result != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = result.getStreamTitle();
                        // A result that reaches here must supply a non-null stream title, since
                        // its length is read.
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // online is read as a flag: any nonzero value shows the online status.
                        trackInfoShoutcast = getString(result.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                            result.maxListeners) + lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no tag fields, so artist, album and year are cleared and
                    // their sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The comparison's result is not used, so this call has no effect on the
                    // dialog.
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the six track info texts and the saved scroll position.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: onPrepareDialog fills the info views when showDialog(TRACK_INFO_DIALOG_ID)
     * runs.
     */
    void updateTrackInfoViews()
    {
    }

    /**
     * Drops the pending lookup and its item, as showTrackInfo does.
     */
    void updateTrackInfoPanel()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        // Builds a playlist with the folder, automatic expand mode, saved modes and this class's
        // name as id. It publishes that playlist through setCurrentPlaylist before the service
        // starts, so the manager expands into it.
        Intent intent = new Intent("com.lormebex.mysetig.Audio369665.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio369665_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio369665/playlist_836673_702461_369665";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio369665_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays are passed by id, and the manager saves the result to the same
        // JSON file that loadPlaylist reads.
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio369665_track_files);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio369665_track_titles);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio369665_track_descriptions);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio369665_track_types);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", "Audio369665_playlist.json");
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The manager saves whichever playlist is published through setCurrentPlaylist, so this
        // activity's playlist is published first.
        Intent intent = new Intent("com.lormebex.mysetig.Audio369665.PlaylistManager.action.SAVE", null, this,
            Audio369665_PlaylistManager.class);

        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", "Audio369665_playlist.json");

        Audio369665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu replays it
        // once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clears any pending request too, so a menu created later does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private void stopBlinking()
    {
        // Leaves the time view visible, so stopping during a hidden blink phase does not keep it
        // hidden. It does nothing until the view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the controls to display the current playback state.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears it. With the service on
        // this playlist the bar is enabled, sized, positioned and given a seek listener. Otherwise
        // it is disabled, both times reset to 0:00 and the title set to no_track.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when nothing is shown yet or
                    // it still reads no_track, so an error message set by a broadcast is kept.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // The progress loop starts only while playing; a paused track keeps its static
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek the player only while this playlist is current, but the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // audioService is non-null here, because the enclosing check required it.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();

            // The idle path also redraws every row, clearing any playing indicator.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart and removed in onStop use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369665_activity_title);

        // The controls layout is a ViewStub. NO_ID lets the inflated root keep the id from its own
        // layout, which the later lookups rely on.
        ViewStub controlLayout = findViewById(R.id.music_controls);
        if (controlLayout != null) {
            controlLayout.setLayoutResource(R.layout.music_controls);
            controlLayout.setInflatedId(View.NO_ID);
            // If nothing was inflated, the stub is hidden and every control lookup below returns
            // null.
            if (controlLayout.inflate() == null) {
                controlLayout.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; it is used without a null check here and in
        // several other methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        // Whether track info was showing or being fetched before the restart.
        boolean trackInfoActive;
        // Restores track info and toolbar state. trackInfoActive also becomes true when a lookup
        // was pending, which changes the age limit passed below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcasts will deliver the
        // playlist. Otherwise expandable resources trigger an asynchronous load, and plain
        // resources build the playlist here synchronously.
        if (!Audio369665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio369665_track_types, R.array.Audio369665_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved file up to 86,400,000 ms old, which is 24 hours, may be reused. When the
                // info dialog was showing or a lookup was pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio369665/playlist_836673_702461_369665";
                // fromResources fills the builder from the four parallel arrays, with the same
                // folder and id that expandPlaylist uses.
                Playlist.PlaylistExpander playlistBuilder = builder.fromResources(this, R.array.Audio369665_track_files,
                    R.array.Audio369665_track_titles,
                    R.array.Audio369665_track_descriptions,
                    R.array.Audio369665_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start; after a restart the saved
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369665_track_types,
                    R.array.Audio369665_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running gets its spinner back.
            if (Audio369665_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is shown, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means there is no title color yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to read Audio369665_playlist.json, giving the allowed age in
        // milliseconds. The answer is handled by PlaylistManagerReceiver's loaded and not-loaded
        // branches.
        Intent intent = new Intent("com.lormebex.mysetig.Audio369665.PlaylistManager.action.LOAD", null, this,
            Audio369665_PlaylistManager.class);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", "Audio369665_playlist.json");
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshPlaylistView()
    {
        // The adapter is created once and afterwards only given the new playlist, then the list
        // scrolls to the saved row and any pending auto-play runs.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio369665);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to its prior position
        SharedPreferences savedSettings = getPreferences(Context.MODE_PRIVATE);
        if (savedSettings != null) {
            // listIndex is written by savePlaybackState from the first fully visible row; it is 0
            // when never saved.
            int index = savedSettings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when it interrupts nothing: the service is stopped, or paused
            // on another playlist. The request is consumed either way. With no request the method
            // returns before touching autoPlayPending.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // The shuffle and repeat settings share this fixed-name file, which is separate from the
        // file getPreferences uses for the list position.
        return getSharedPreferences("com.lormebex.mysetig.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // The stored name defaults to OFF, so valueOf never yields null. The fallbacks below,
        // playlist, then service, then OFF, apply only when no preferences object is returned.
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatmode;
        if (preferences != null) {
            String value = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatmode = Playlist.RepeatMode.valueOf(value);
        }
        else {
            repeatmode = null;
        }

        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            }
            else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatmode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same scheme as getSavedRepeatMode, with SEQUENTIAL as the stored default and final
        // fallback.
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            String value = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Turning shuffle on reshuffles this playlist. The service's playlist is reshuffled only
        // when it does not already share this order, which covers the case where both are the same
        // object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ?
                    !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes the preference synchronously on the UI thread before the toast shows.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PLAYLIST_MODE, mode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The mode goes through the service's setter but is set directly on this playlist's field;
        // the icon and the preference are updated even without a service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(REPEAT_MODE, mode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible row, or 0 when none is, to the activity's own preferences.
        // It also stores the playlist's player state name and current index. refreshPlaylistView
        // scrolls back to that row.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Clearing this flag on every pause leaves it true only between
        // onRetainCustomNonConfigurationInstance and the next pause.
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup runs, so onCreate can tell that a lookup
        // was active.
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Carries the service's current track over to the given playlist and hands it to the service.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds an identical playlist, no index is adjusted. An
                // unrelated playlist makes the method return before setPlaylist, so the service
                // keeps what it has.
                if (!servicePlaylist.identicalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Find the current item.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only while the item at that index in this
                    // playlist matches the service's current item. Otherwise the current item is
                    // looked up in this playlist, first as an item and then by URL, because a loaded
                    // or expanded playlist can hold other objects for the same tracks.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(
                        playlist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found in this playlist leaves the playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the player state lets the new object report whether its track is playing
                // or paused.
                playlist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist at all, which hands it this one.
            audioService.setPlaylist(playlist);
            audioService.prefetchCount = 0;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and extra ride on the bind intent. BIND_AUTO_CREATE creates the service
        // if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.lormebex.mysetig.audio.action.START", null, this,
                AudioService.class);
            playerIntent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent. onStop unregisters and nulls
        // all three, so registration stays paired with the started state.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lormebex.mysetig.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lormebex.mysetig.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lormebex.mysetig.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lormebex.mysetig.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lormebex.mysetig.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lormebex.mysetig.Audio369665.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not known yet this draws the idle state; playerConnection refreshes
        // again once connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable playlists are saved here, and only while the manager is not already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio369665_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens once a bind was asked for; audioService itself is kept.
        if (serviceBound || serviceBinding) {
            // Only unbind; the service keeps running on its own.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops view references so the next start looks them up again, and ends the spinner and
        // the blinking.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return, an expanded playlist is expanded again and a saved one is reloaded with the
        // 24-hour limit; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio369665_PlaylistManager.getStatus(
                this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Create a Dialog to be displayed by the Activity.
     *
     * @param id Dialog ID
     * @return The dialog for the given ID.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Each dialog is built once per id and reused until removeDialog; the per-show content is
        // filled in onPrepareDialog.
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept, so that onPrepareDialog and onSaveInstanceState can
                // reach the dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                    trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so a later restart does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the pending item and discards the dialog so
                // it is rebuilt next time; with no task running, nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int titleColor)
    {
        // A headerColor of -1 means none. The controls bar then keeps its color, but the theme
        // colors are still reapplied with the title color.
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    private void applyThemeColors(int titleColor)
    {
        // iconColor comes from the title color or, when that is -1, from the contrast color of the
        // toolbar theme background. inactiveColor is derived from that background and iconColor,
        // or equals iconColor when the theme attribute is missing.
        if (titleColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, theme));
            }
        }
        else {
            iconColor = titleColor;
        }

        inactiveColor = iconColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, theme), iconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(iconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // recolor them by mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle modes
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the saved modes each time the menu opens, so they
        // stay in step with toolbar toggles.
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // No repeat / repeat one / repeat all
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                int value = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        value = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        value = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subMenuItem = subMenu.findItem(value);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // No lookup is done; this item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh first saves the scroll position, then re-expands the playlist from the
                // resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String trackTitle = "";
                // Prefers the service's now-playing text, adding the current item's URI when it is
                // shareable. Without a loaded track it uses the playlist's current item. If the
                // text is still empty, the app's default name goes into listening_to.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = getNowPlayingText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                        AppInfo.getDefaultName(this, defaultColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;

            // Shuffle items are applied but not marked handled, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Only the lookup task is cancelled; the service keeps running, and clearing audioService
        // makes later null checks skip it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
        // saveWithStoragePermission. A grant sets the stored track, a denial does nothing, and the
        // pending request is cleared either way.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position and the group id the action, as set in
        // onCreateTrackMenu. An id of -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem track;
        switch (groupId)
        {
            // Ringtone, notification and alarm need write-settings first and then storage
            // permission. Without write-settings the user is sent to the system screen, and the
            // request resumes in onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // Sharing uses the same text as getNowPlayingText, with the default-name
                    // fallback when it is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String trackTitle = getNowPlayingText(track);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                    AppInfo.getDefaultName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Track info
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isStream();
                        // Opening the progress dialog starts the lookup, because onPrepareDialog
                        // launches the task for gettingTrackInfo.
                        gettingTrackInfo = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Download and play when the download completes
            case 11:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isStream()) {
                        // Builds a PLAY intent carrying the track index, playlist id, manager
                        // prefix and a PendingIntent that reloads the playlist file. It is wrapped
                        // in a PendingIntent the cache service receives with the download. Fresh
                        // request codes from IdGenerator keep the PendingIntents distinct.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.lormebex.mysetig.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio369665_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lormebex.mysetig.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio369665_PlaylistManager.createLoadIntent(this,
                            "Audio369665_playlist.json");
                        playIntent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent onComplete = PendingIntent.getService(this,
                            requestCode, playIntent, 0);

                        // A null PendingIntent aborts with a toast and still consumes the menu
                        // event.
                        if (onComplete == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Uses the bound cache service when available; otherwise starts it with a
                        // DOWNLOAD intent that carries the URI, the autoplay flag and the
                        // completion intent.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, onComplete);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT", onComplete);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download without playing
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isStream()) {
                        // Plain download uses the same two routes, with autoplay off and no
                        // completion intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancel the download
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the selected row is the service's current track on
                // this playlist, and they turn prefetch off first.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.prefetchCount = 0;
                    audioService.setPrefetchEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.prefetchCount = 0;
                    audioService.setPrefetchEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            // Rewind to the beginning
            case 18:
                // The playing track of this playlist seeks to 0. With a bound cache service, the
                // track's download progress is also reset to 0 and the list redrawn.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.prefetchCount = 0;
                        audioService.setPrefetchEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(position), 0);
                        }
                        refreshList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(position), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the cached file
            case 19:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(track.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out still report the event as consumed, even when nothing was done.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. The info dialog gets its stored texts, each section shown only
        // when its text is non-empty; the progress dialog starts the lookup that matches the
        // track's kind.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                // If the flag is already cleared, the dialog is shown without refreshing its
                // texts.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoTitle = trackInfoView.findViewById(R.id.title_text);
                    if (infoTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoTitle.setText(trackInfoTitle);
                        }
                        else {
                            infoTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Posting delays the scroll until after layout, when the content
                            // height is known.
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // Streams query the server unless their URI matches lastBadHtml. Assets are read
                // through an asset file descriptor, and other tracks are fetched by URI. Every
                // path removes the progress dialog on the main thread when it ends.
                final AudioItem track = gettingTrackInfo;
                if (track != null) {
                    if (track.source.isStream()) {
                        // Live stream: query the server for its metadata.
                        if (isDifferentFromLastHtml(track.uri)) {
                            gettingTrackInfo = track;
                            NetworkInfoTask networkTask = new NetworkInfoTask(new NetworkInfoTask.Listener()
                            {
                                @Override
                                public void onResult(ItemResult result)
                                {
                                    showTrackInfo(track, result);
                                }
                            });
                            trackInfoTask = networkTask;
                            networkTask.execute(new String[]{track.uri});
                            break;
                        }

                        // The empty result makes showTrackInfo take its title-only branch.
                        showTrackInfo(track, ItemResult.empty());
                        break;
                    }

                    gettingTrackInfo = track;
                    TrackTagsListener tagsListener = new TrackTagsListener()
                    {
                        @Override
                        public void onTagsLoaded(final String title, final String artist,
                                                 final String album, final String year)
                        {
                            // Called from the task; the fields are cleared here and the UI work is
                            // posted to the handler.
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                        // An empty tag title falls back to the playlist title. A
                                        // null artist, album or year hides its section.
                                        trackInfoTitle = title != null && title.length() > 0 ?
                                            title : track.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };

                    if (track.isAsset()) {
                        LocalInfoTask localTask = new LocalInfoTask(tagsListener);
                        trackInfoTask = localTask;

                        try {
                            String uri = track.uri;
                            // Asset paths are relative to the playlist folder unless it is null or
                            // empty. If openFd throws IOException, for example for a missing
                            // asset, the progress dialog closes and no info is shown.
                            String trackFolder = playlist.folder;
                            String path = trackFolder != null && !"".equals(trackFolder) ?
                                trackFolder + "/" + uri : uri;
                            localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    FetchInfoTask fetchTask = new FetchInfoTask(tagsListener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{track.uri});
                }
                else {
                    // With no pending track the progress dialog is removed right away.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private boolean canWriteSettings()
    {
        // Before API level M no runtime grant is needed to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Stores the request so onActivityResult can resume it. OK opens the system screen for
        // this package with request code 50; cancel, dismissal or any other button clears the
        // stored request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lormebex.mysetig"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private void saveWithStoragePermission(int requestCode, int trackIndex)
    {
        // Second gate after write-settings. With storage granted it sets the sound at once and
        // clears the request. Otherwise it requests the permission, first showing a rationale
        // dialog when the system advises one; the answer arrives in onRequestPermissionsResult.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as the request code, which holds the
                                // requestCode set at the top.
                                ActivityCompat.requestPermissions(Audio369665.this,
                                    new String[]{permission}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }

        switch (requestCode)
        {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Checks, in order: external storage mounted, playlist present, valid index, not a stream,
        // and phone service for ringtones, with a toast for each failure. Success hands the item,
        // folder and type to SetRingtoneService; SetRingtoneReceiver listens for its result
        // actions.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lormebex.mysetig.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameResId;
        // Maps the three RingtoneManager types to display names; any other type throws, so callers
        // may pass only these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener that tells them apart by its which argument; back or an
        // outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(
            onCancelListener).create().show();
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the UI thread and reports whether any cache entry changed, so onPostExecute
            // redraws the list only when needed.
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean prefetchEnabled = CachePrefs.isProgressiveDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a current item, so no row matches.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean same = item.matches(current);

                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // Reconciles the downloaded flag with the disk. A flagged entry is
                                // unflagged when caching is off or its file is gone. An entry left
                                // in DOWNLOADED status is flagged when the file exists and reset
                                // to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With progressive download on, queued entries start downloading.
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is marked STOPPED.
                                if (prefetchEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !same)) {
                                    cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the live
                            // player; in any other player state it is left unchanged.
                            if (samePlaylist && same) {
                                CacheItem.Status status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                cacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk reconciliation runs, and play statuses are
                    // left untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class handles the delayed load, the content ad is loaded again into the
        // same layout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must provide the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Links a network metadata request to the owning activity. Success shows the info dialog
     * through showTrackInfo; error codes -3 and -1 record the returned page in lastBadHtml, and
     * other errors change nothing.
     */
    static final class ShoutcastDownloadListener implements NetworkInfoTask.DownloadCallback
    {
        final Audio369665 owner;
        final AudioItem item;

        ShoutcastDownloadListener(Audio369665 activity, AudioItem audioItem)
        {
            super();
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onSuccess(ItemResult result)
        {
            owner.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            if (errorCode == -3 ||
                errorCode == -1)
            {
                owner.lastBadHtml = html;
            }
        }
    }

    /**
     * Fills the info fields from loaded tags, or blanks artist, album and year when none arrived,
     * then shows the info dialog. It calls the activity's dialog methods directly, so it must run
     * on the main thread.
     */
    static final class TrackInfoLoadListener implements TrackInfoCallback
    {
        final Audio369665 owner;
        final AudioItem item;

        TrackInfoLoadListener(Audio369665 activity, AudioItem audioItem)
        {
            super();
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;

            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else
            {
                owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.updateTrackInfoPanel();
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Closes the progress dialog and shows the info dialog with only the item's title and
     * description.
     */
    static final class TrackInfoFallback implements Runnable
    {
        final Audio369665 owner;
        final AudioItem item;

        TrackInfoFallback(Audio369665 activity, AudioItem audioItem)
        {
            super();
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            owner.clearTrackInfo();
            owner.updateTrackInfoPanel();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Closes the progress dialog and shows a long toast saying the track info could not be
     * fetched.
     */
    static final class TrackInfoErrorToast implements Runnable
    {
        final Audio369665 owner;

        TrackInfoErrorToast(Audio369665 activity)
        {
            super();
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
