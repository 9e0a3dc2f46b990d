/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with helper services for the playlist, the audio cache and ringtone setting that
 * it reaches by intents and local broadcasts. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager to load or expand it, and PlaylistManagerReceiver
 * then adopts the result, hands it to the service and refreshes the list. onStart binds the player
 * service and registers three local receivers, and onStop undoes each of these. The playlist,
 * audioService and several flags are shared by the transport buttons, menus and receivers. Shuffle
 * and repeat modes are stored in SharedPreferences and read back on demand.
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
 * The activity is its own button listener and the adapter's click and context-menu listener;
 * refreshAdapter passes this for all three roles when it creates the TrackListAdapter.
 */
public class Audio369667 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * Evaluates to "audio_event" once, when the class is loaded.
     */
    private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate.
     * AUTO_PLAY_TRACK_STATE_KEY and FROM_NOTIFICATION_STATE_KEY are read as extras of the
     * launching intent rather than from the Bundle.
     */
    private static final String GETTING_TRACK_INFO_STATE_KEY = "GettingTrackInfo",
            LAST_BAD_HTML_STATE_KEY = "LastBad7Html",
            SHOWING_TRACK_INFO_STATE_KEY = "ShowingTrackInfo",
            TRACK_INFO_TITLE_STATE_KEY = "TrackInfoTitle",
            TRACK_INFO_ALBUM_STATE_KEY = "TrackInfoAlbum",
            TRACK_INFO_ARTIST_STATE_KEY = "TrackInfoArtist",
            TRACK_INFO_YEAR_STATE_KEY = "TrackInfoYear",
            TRACK_INFO_SHOUTCAST_STATE_KEY = "TrackInfoShoutcast",
            TRACK_INFO_DESCRIPTION_STATE_KEY = "TrackInfoDescription",
            TRACK_INFO_SCROLL_YPOS_STATE_KEY = "TrackInfoScrollY",
            AUTO_PLAY_TRACK_STATE_KEY = "AutoPlayTrack",
            FROM_NOTIFICATION_STATE_KEY = "fromNotification",
            START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady",
            NEED_REFRESH_ACTION_STATE_KEY = "NeedRefreshAction",
            PLAYLIST_IS_EXPANDABLE_STATE_KEY = "PlaylistIsExpandable",
            STATUS_TEXT_STATE_KEY = "StatusText";

    /**
     * Extra name for the playlist index in every play intent sent to AudioService, including the
     * one wrapped in a PendingIntent for download-then-play.
     */
    private static final String TRACK_INDEX_KEY = "com.lormebex.mysetig.extra.TRACK_INDEX";

    /**
     * Codes 1 to 3 go to requestPermissions and are kept in pendingPermissionRequest; each selects
     * one RingtoneManager type when the permission arrives. RC_WRITE_SETTINGS is the
     * startActivityForResult code for the system write-settings screen and is matched in
     * onActivityResult.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST_CODE_SET_RINGTONE = 1,
            FILE_SAVE_PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2,
            FILE_SAVE_PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3,
            RC_WRITE_SETTINGS = 50;

    /**
     * Sent as the PLAYER_TYPE extra when binding to the service and when starting playback.
     */
    private static final int PLAYER_TYPE = 0;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog runs.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Static, so all instances share one resolver; isParentReachable queries it.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getDefaultColor, and the share
     * fallback passes it to AppInfo.getDefaultName.
     */
    int accentColor = -1;
    /**
     * The two pending fields form a pair: -1 means nothing is waiting. They hold the request code
     * and track index across the permission dialogs and the settings screen, because the system
     * callbacks carry only a request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. It gates the refresh menu item, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are present;
     * onServiceConnected and refreshAdapter consume and clear it.
     */
    private boolean autoPlayPending;
    private boolean resumingFromConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; the progress methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady means a spinner is owed to the refresh item but not yet shown.
     * refreshNeeded means the menu carries a refresh item at all.
     */
    private boolean startProgressWhenReady,
            refreshNeeded;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a new now-playing text may replace the title.
     */
    private String statusText;

    /**
     * The activity's list. When the service already holds the same playlist, onServiceConnected
     * swaps in the service's object, so both sides then share one instance and its current index.
     */
    private Playlist playlist;
    private CacheServiceConnection cacheServiceConnection;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Uri of the last stream whose info lookup failed or came back invalid. isNewHtml compares
     * against it so that stream is not queried again; it is saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved on rotation and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the five info dialog sections and its title. onPrepareDialog shows a section only
     * when its string is non-empty, so an empty string hides it.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * True while the info dialog should be visible; OK and cancel clear it. Saved so a recreated
     * activity reloads the playlist at once instead of waiting out the cache age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity knows
     * a fetch was under way and onCreate treats that as a reason to load immediately.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; cancelling the progress dialog or destroying the activity cancels it.
     */
    InfoLoaderTask currentTask;
    /**
     * Reused by showToast so a new message replaces the text of the one on screen instead of
     * queuing a second toast.
     */
    private Toast toast = null;
    /**
     * -1 is 0xffffffff, so the AND yields 0xdfffffff: white with alpha 0xdf (223 of 255).
     * applyThemeColors overwrites both icon colors from the theme.
     */
    private int lightIconColor = -1 & 0xdfffffff;
    private int darkIconColor = -1 & 0xdfffffff;
    private int themeColor;
    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
     * found again after the next start.
     */
    private SeekBar seekBar;
    private ImageButton playButton,
            pauseButton;
    private TextView totalTimeView,
            blinkingTextView,
            trackTitleView;
    /**
     * serviceBound follows the connection callbacks. bindRequested marks that bindService was
     * called, so onStart does not bind twice and onStop knows to unbind even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu entries and the share action; all start true here.
     */
    private boolean ringtoneEnabled = true,
            notificationSoundEnabled = true,
            alarmSoundEnabled = true,
            shareEnabled = true,
            shareActionVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Next visibility the blinker will apply to the time view.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so work posted to it runs on the UI thread;
     * the info loader callbacks post their dialog changes here.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AUTO_PLAY_TRACK extra, or -1. It is consumed once,
     * in onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, refreshes the controls, reconciles the activity's playlist with the
     * service's, runs any pending auto-play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the binder is a ServiceBinder whose reference resolves to the AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh the UI
            refreshPlaybackUi();

            // If the service is running and our playlist is the current
            // one, and the player is paused, start blinking
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                // A paused service for this playlist makes the time view blink, as it does when a
                // Paused broadcast arrives.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this playlist as is, with prefetch turned
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.prefetchCount = 0;
                    audioService.setPrefetchEnabled(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.prefetchCount = 0;
                    audioService.setPrefetchEnabled(false);

                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track wins over the generic pending flag; both are cleared so
                // auto-play happens once per launch.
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

            // Both modes come from SharedPreferences, so the indicators match what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When bound, stores the cache service, selects "audio_cache.dat" as its current file and
     * loads this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.load("Audio369667_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping the connection field and the flag marks the cache link as gone;
            // audioCacheService keeps its last value.
            cacheServiceBound = false;
            cacheServiceConnection = null;
        }
    };

    /**
     * False when either side is missing; otherwise the answer comes from Playlist.isSamePlaylist
     * against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist svcPlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(svcPlaylist);
    }

    /**
     * Each tick applies titleBlinkOn to the time view and then flips it. Starting from false, the
     * first tick hides the view, the second shows it, and so on; stopTitleBlink stops the ticks
     * and forces the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (blinkingTextView != null) {
                blinkingTextView.setVisibility( titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });

    /**
     * Below API 23 (M) there is no runtime grant for system settings, so the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system settings screen for
     * this package, whose return is handled in onActivityResult; cancel, back or any other button
     * clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package: uri naming this app so the
                        // system opens its own toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lormebex.mysetig"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    // The same listener serves both buttons of showConfirmDialog, so every value
                    // other than positive means refusal.
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * pendingPermissionRequest and pendingTrackIndex are set first. The rationale dialog and
     * onRequestPermissionsResult read them later, once this call has returned.
     */
    private void requestAudioPermissionAndSet(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;
        // Storage permission is the second gate, after write settings; WRITE_EXTERNAL_STORAGE is
        // checked even when the settings grant already exists.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // In the rationale branch the request code is read from the field when OK is
                // pressed, since the dialog outlives this call.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission; the result will be
                                // handled in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio369667.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // We already have the permission, carry on.
            switch (requestCode) {
                // With the permission already granted the type is applied at once and the pending
                // pair is cleared below; an unknown code does nothing.
                case FILE_SAVE_PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case FILE_SAVE_PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case FILE_SAVE_PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Positive and negative buttons share one listener that switches on the button value;
     * cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Defaults to true when no TelephonyManager is available, so the ringtone entry stays; it is
     * false only for PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        boolean result = true;

        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the UI thread. The
     * title gains the stream title after two line breaks, for example "Radio" and "Song" give
     * "Radio", a blank line, then "Song". Artist, album and year are blanked, and the description
     * comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final ItemResult info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // Null, or the object returned by ItemResult.empty(), gives a title with no
                    // stream details and an empty listener section.
                    if (info != null && info != ItemResult.empty()) {
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + eol + eol + info.getStreamTitle() : item.title;
                        // Five lines in order: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog copy the fields set above into the views.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false. A stream that
     * failed before thus gets its info shown without a new query.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    private static String getEventName() {
        return EVENT_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369667_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Label for the failure toasts. Only the three RingtoneManager types used in this class map to
     * text; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-stream
     * item and, for ringtones only, a phone. Each failed check shows its own toast; passing all
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int itemIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (!available) {
            String name = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            // An out-of-range index yields null here, which leads to the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.source.isStream()) {
                    String name = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    final boolean hasPhone = hasPhone();
                    // We can't set a ringtone on non-telephony devices, so return here.
                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.lormebex.mysetig.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTrackClick(int itemIndex) {
        // A negative index is ignored before playTrack can set it as current.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || ! playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; Enum.valueOf throws if the stored name matches no
     * constant. The playlist, service and OFF fallbacks are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String repeatModeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String shuffleModeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE tints the current icon with the light color; SEQUENTIAL and any other mode reset the
     * shuffle drawable and use the dimmer dark color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both light;
     * OFF and anything else use the plain drawable in the dark color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(colorPrimary);
                    repeatView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; the permission state is read again
        // instead, because the user may have left the toggle unchanged.
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // With write settings granted and a pair still pending, the flow moves on to
                    // the storage permission step with the same code and index.
                    requestAudioPermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track index comes from pendingTrackIndex, because the permission callback carries
     * only the request code. The pending pair is cleared on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to the ringtone, notification and alarm types in the same way as
        // requestAudioPermissionAndSet.
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST_CODE_SET_RINGTONE:
                // An empty grantResults array is treated like a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case FILE_SAVE_PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case FILE_SAVE_PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes this class did not issue go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * item id holds the track index and group id the action. handled starts true and only the
     * default branch resets it, so unknown groups and an item id of -1 fall through to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            String newTrackUrl = null;
            handled = true;
            switch (groupId) {
                // Setting a sound needs write settings first; if it is already granted the flow
                // goes straight to the storage permission step, otherwise to the settings screen.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_CODE_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_CODE_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;

                // Share builds the text from the item with buildNowPlayingText, falls back to
                // listening_to with the app name on empty text, and sends it as plain text.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null) {
                                String text = buildNowPlayingText(currentItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getDefaultName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the loader that later opens the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            trackItem.source.isStream();
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Both groups play the chosen track.
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and restart act on the service only when it holds this playlist and
                // the chosen index is its current one, so a menu on another row cannot pause what
                // is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean matchingSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlay = matchingSelected && playlist.isCurrentIndex(itemIndex);
                        if (canPlay) {
                            audioService.prefetchCount = 0;
                            audioService.setPrefetchEnabled(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean matchingSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlay = matchingSelected && playlist.isCurrentIndex(itemIndex);
                        if (canPlay) {
                            audioService.prefetchCount = 0;
                            audioService.setPrefetchEnabled(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the current track: seek to 0 and reset its download progress. For any other
                // track only the cache progress is reset, and only when the cache service is
                // bound. Either change redraws the list.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean matchingSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlay = matchingSelected && playlist.isCurrentIndex(itemIndex);
                        boolean invalidate = false;
                        if (canPlay) {
                            audioService.prefetchCount = 0;
                            audioService.setPrefetchEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                newTrackUrl = playlist.getUri(itemIndex);
                                audioCacheService.setDownloadProgress(newTrackUrl, 0);
                            }
                            invalidate = true;
                        }
                        else if (audioCacheService != null) {
                            newTrackUrl = playlist.getUri(itemIndex);
                            audioCacheService.setDownloadProgress(newTrackUrl, 0);
                            invalidate = true;
                        }
                        if (invalidate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download without playing, limited to downloadable non-stream items: a direct
                // call when the cache service is bound, otherwise a DOWNLOAD intent with AUTOPLAY
                // false.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null && trackItem.isDownloadable() && ! trackItem.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download and then play. The PLAY intent carries the index, player type, playlist
                // id, manager prefix and title, plus a PendingIntent that reloads the playlist
                // file. It is wrapped in its own PendingIntent for the cache service to fire after
                // the download.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null && trackItem.isDownloadable() && ! trackItem.source.isStream()) {
                            // The id from IdGenerator.next becomes the PendingIntent request code,
                            // which is part of PendingIntent identity, so this one is kept apart
                            // from others built from an equal intent.
                            int pendingId = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = trackItem.title;

                            Intent intent = new Intent("com.lormebex.mysetig.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra(TRACK_INDEX_KEY, itemIndex);
                            intent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_MANAGER_PREFIX", Audio369667_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.lormebex.mysetig.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio369667_PlaylistManager.createLoadIntent(this, "Audio369667_playlist.json");
                            PendingIntent loadedPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            intent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_LOAD_INTENT", loadedPendingIntent);

                            PendingIntent downloadPendingIntent = PendingIntent.getService(this, pendingId, intent, 0);
                            if (downloadPendingIntent != null) {
                                // A bound cache service gets the PendingIntent directly; otherwise
                                // it travels as the AUTOPLAY_INTENT extra with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, downloadPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT", downloadPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Delete uses the bound service when present, otherwise a DELETE intent with the
                // item's uri.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.lormebex.mysetig.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lormebex.mysetig.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        if (! handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player's state, and returns whether anything changed so onPostExecute can redraw
     * the list. The activity field must be set before execute, since doInBackground dereferences
     * it first thing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio369667 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            String url;
            CacheItem item;
            AudioItem trackItem;
            AudioItem playingTrack;
            CacheItem.Status state;
            boolean playingThisPlaylist;
            boolean atPlayingTrack;
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, keepCached is false, so exists stays false and every item
                // marked downloaded is marked not downloaded.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isProgressiveDownloadEnabled();
                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), which the matches check below compares against.
                    playingTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop stops early when the task is cancelled, for example by onStop.
                    for (int i = 0; (i < size) && ! isCancelled(); ++i) {
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            url = trackItem.uri;
                            atPlayingTrack = trackItem.matches(playingTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                item = activity.audioCacheService.getItem(url);
                                // A downloaded flag is kept only if its file still exists; a
                                // DOWNLOADED status without the flag becomes downloaded when the
                                // file exists, or NONE when it does not.
                                if (item.downloaded) {
                                    boolean exists = false;
                                    if (keepCached && activity.audioCacheService != null && item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        exists = file.exists();
                                    }
                                    if (! exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (item.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (keepCached && activity.audioCacheService != null && item.fileName != null &&
                                                item.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            exists = file.exists();
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                state = item.status;
                                // Queued items start downloading only with progressive download
                                // enabled. In every other case a PLAYING or STREAMING record that
                                // is not the service's current track of this playlist is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (trackItem.isDownloadable() && ! trackItem.source.isStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else {
                                    if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                        if ((! playingThisPlaylist) || (! atPlayingTrack)) {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED; any other player state leaves it unchanged.
                            if (playingThisPlaylist && atPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service
                    int size = activity.playlist.size();
                    // Without a player service only the file checks run; playback statuses are
                    // left as they are.
                    for (int i = 0; (i < size) && ! isCancelled(); ++i) {
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            url = trackItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean exists = false;
                                    if (keepCached && activity.audioCacheService != null && item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        exists = file.exists();
                                    }
                                    if (! exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (item.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (keepCached && activity.audioCacheService != null && item.fileName != null &&
                                                item.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                            exists = file.exists();
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // No cache service
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so the adapter can be notified directly;
            // nothing is redrawn after cancellation or when no record changed.
            Boolean changedResult = (Boolean)result;
            if (! isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lormebex.mysetig.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, with the modes from preferences, and refresh list and indicators; only LOADED also
     * saves and refreshes the controls. NOT_LOADED starts an expansion, and an ERROR of
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist refreshPlaylist;
            if ("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one; the service gets the new list only if it had none or held the
                // same playlist.
                boolean restartingPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                refreshPlaylist = Audio369667_PlaylistManager.getCurrentPlaylist();
                if (refreshPlaylist != null) {
                    playlist = refreshPlaylist;
                    // Preferences win over any modes stored in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Re-adopt the new playlist
                    adoptNewPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (restartingPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.prefetchCount = 0;
                    }
                    refreshPlaybackUi();

                    // If the service is running and our playlist is the
                    // current one, and the player is paused, start blinking
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartingPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                refreshPlaylist = Audio369667_PlaylistManager.getCurrentPlaylist();
                if (refreshPlaylist != null) {
                    playlist = refreshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Re-adopt the new playlist
                    adoptNewPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartingPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.prefetchCount = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.lormebex.mysetig.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws if the status name matches no PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, otherwise swaps its playlist, then scrolls to the saved
     * first visible row. Auto-play runs only when the service is stopped, or paused on another
     * playlist, so playback of this list is never restarted; the pending flags are cleared either
     * way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio369667));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the named file behind
        // getPrefs; savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the JSON file, treating a copy older than expirationAge
     * milliseconds as stale. PlaylistManagerReceiver handles PLAYLIST_LOADED and answers
     * PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylist(long expirationAge) {
        Intent intent = new Intent("com.lormebex.mysetig.Audio369667.PlaylistManager.action.LOAD",
                null, this, Audio369667_PlaylistManager.class);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME",
                "Audio369667_playlist.json");
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationAge);
        startService(intent);
    }

    /**
     * Gives newPlaylist to the service while keeping its position. A service playlist that is
     * neither identical to the current one nor the same playlist as newPlaylist makes the method
     * return and leaves the service untouched. Otherwise the current index is carried over and the
     * player state copied before setPlaylist.
     */
    private void adoptNewPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.prepareComparison is called before identicalTo and isSamePlaylist are
                // used.
                Playlist.prepareComparison();
                if (! currentPlaylist.identicalTo(playlist)) {
                    if (! currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only if it points at the item the
                    // service reports as current in newPlaylist too. Otherwise the current item is
                    // looked up in newPlaylist, first as an item and then by URL.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.prefetchCount = 0;
        }
    }

    /**
     * The static current playlist is set before the SAVE intent is started, so it is in place when
     * the manager handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lormebex.mysetig.Audio369667.PlaylistManager.action.SAVE", null, this,
                Audio369667_PlaylistManager.class);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME",
                "Audio369667_playlist.json");
        Audio369667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with folder, modes and the class name as id, and publishes it as
     * the manager's current playlist. The EXPAND intent names four parallel resource arrays, the
     * file to save to, and asks for a save after expanding. The spinner started here stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lormebex.mysetig.Audio369667.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio369667_PlaylistManager.class);
        Playlist.PlaylistExpander newPlaylist = new Playlist.PlaylistExpander(this);
        newPlaylist.folder = "Audio369667/playlist_836673_702461_369667";
        newPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        newPlaylist.shuffleMode = getShuffleMode();
        newPlaylist.repeatMode = getRepeatMode();
        newPlaylist.id = this.getClass().getName();
        Audio369667_PlaylistManager.setCurrentPlaylist(newPlaylist.build());

        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369667_track_files);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369667_track_titles);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369667_track_descriptions);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369667_track_types);
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", "Audio369667_playlist.json");
        intent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Mirrors the player's broadcasts into the controls. Every broadcast is dropped unless the
     * service is playing this playlist, so another list's player never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lormebex.mysetig.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.lormebex.mysetig.extra.STATE");
                intent.getIntExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.State playerState = AudioService.State.valueOf(playerStateName);
                switch (playerState) {
                    case Stopped:
                        // A seek bar dropped in onStop is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop only when it shows something other than
                        // no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reloads duration and position and schedules the progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and makes the time view blink; Stopped,
                    // Preparing and Playing stop the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so per-row play markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lormebex.mysetig.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the same value
                    // feeds both the bar and the time text.
                    int play_position = intent.getIntExtra("com.lormebex.mysetig.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(play_position);
                    setCurrentTimeText(TimeFormat.format(play_position));
                }
            }
            else if ("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lormebex.mysetig.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while the player is
                // stopped and the title already shows something else becomes blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.lormebex.mysetig.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lormebex.mysetig.broadcast.ERROR".equals(action)) {
                // Error text replaces the title and is also kept in statusText.
                String errorMessage = intent.getStringExtra("com.lormebex.mysetig.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The ParentResolver is queried with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Order matters: the controls are inflated and wired first, then state is restored, then the
     * playlist is obtained. Loading finishes later in PlaylistManagerReceiver, while a
     * non-expandable list is built and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369667_activity_title);

        // The music controls are inflated from a ViewStub; NO_ID lets the inflated root keep the
        // id from its own layout. A null result hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // Obtain a reference to the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because savePlaybackState and refreshAdapter use
        // it to save and restore the first visible row.
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a color already assigned, and resolves the app default only once.
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restore saved state, if any
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE_KEY);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE_KEY);

            // See if we were asynchronously getting track info when our Activity was destroyed
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE_KEY);
            gettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_YPOS_STATE_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_STATE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read from the intent each time the activity is created,
            // recreation included; -1 means none.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_STATE_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_STATE_KEY, false);
        }
        autoPlayPending = false;

        // A manager that is already loading gets no new request. Otherwise an expandable list is
        // loaded through the manager and any other list is built from the resource arrays and
        // shown at once.
        if (! Audio369667_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369667_track_types,
                    R.array.Audio369667_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long expirationAge;
                // A max age of 0 forces a fresh load when an info dialog was showing or loading.
                // Otherwise 24*60*60*1000 = 86,400,000 ms (24 hours) is used, which fits in an int
                // before widening to long.
                if (showingTrackInfo || gettingTrackInfo) {
                    // Load it immediately
                    expirationAge = 0;
                }
                else {
                    // Load the playlist, expiration after 24 hours
                    expirationAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(expirationAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio369667/playlist_836673_702461_369667";

                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio369667_track_files,
                        R.array.Audio369667_track_titles,
                        R.array.Audio369667_track_descriptions,
                        R.array.Audio369667_track_types);

                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // Mid-load after a recreation the saved flags are kept; on a fresh start they are
            // computed, with the refresh item present only for expandable lists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369667_track_types,
                        R.array.Audio369667_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running gets its spinner back.
            if (Audio369667_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        // The rotation is recorded when the display is available.
        Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // Set default theme colors
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        // -1 means no background color is available, so only the icon colors are updated.
        if (backgroundColor != -1) {
            themeColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * A swatchTextColor of -1 means derive the light color as the contrast of the toolbar theme
     * background, keeping the old value when the theme attribute is missing. The dark color is an
     * inactive variant against that background, or the light color itself without one. Transport
     * icons and text get light, while shuffle and repeat start dark until their indicator methods
     * run.
     */
    private void applyThemeColors(int swatchTextColor) {
        ImageView iconView;
        TextView textView;

        if (swatchTextColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // Toolbar theme could have changed
                swatchTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, resId));
                lightIconColor = swatchTextColor;
            }
        }
        else {
            lightIconColor = swatchTextColor;
        }
        darkIconColor = lightIconColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            darkIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, resId), lightIconColor);
        }

        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(lightIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(lightIconColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(lightIconColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Created once per id until removeDialog; OK and cancel clear showingTrackInfo so a
            // later recreation does not reopen it.
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);

                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder menuBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                menuBuilder.setTitle(R.string.audio_context_menu_track_info);
                menuBuilder.setView(trackInfoView);
                menuBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                menuBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = menuBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running loader and drops the managed dialog,
                // so the next request builds a fresh one; without a running task nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog each section is shown only when its text is
     * non-empty and set to GONE otherwise. For the progress dialog it picks a loader: streams go
     * to NetworkInfoTask unless their uri failed before, assets to LocalInfoTask, and other files
     * to FetchInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // The fields are applied only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is replaced by track_has_no_title.
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current pass, once the new
                            // text is in place; the saved value restores the reading position
                            // after rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                boolean isLive = pendingItem.source.isStream();
                if (isLive) {
                    // A stream whose uri equals lastBadHtml skips the query and shows its title
                    // and description with empty stream details.
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        NetworkInfoTask task = new NetworkInfoTask(new InfoLoadCallbacks() {
                            @Override
                            public void onValidate(InfoLoaderTask loader, ItemResult info) {
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onInvalidate(InfoLoaderTask loader, ItemResult info) {
                                // Remember the stream so it isn't queried again
                                lastBadHtml = pendingItem.uri;
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onError(InfoLoaderTask loader, Throwable ex) {
                                // Network errors and invalid results both record the uri, so later
                                // requests for that stream are answered without a query.
                                lastBadHtml = pendingItem.uri;
                                showTrackInfo(pendingItem, ItemResult.empty());
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        showTrackInfo(pendingItem, ItemResult.empty());
                    }
                }
                else {
                    pendingTrackItem = pendingItem;
                    InfoLoadCallbacks callbacks = new InfoLoadCallbacks() {
                        @Override
                        public void onValidate(InfoLoaderTask loader, final ItemResult trackResult) {
                            showTrackInfo(pendingItem, trackResult);
                        }

                        @Override
                        public void onInvalidate(InfoLoaderTask loader, final ItemResult trackResult) {
                            // For local and fetched files, invalid results and errors clear the
                            // task first and then post both the spinner removal and the dialog to
                            // the UI thread.
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(pendingItem, trackResult);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(InfoLoaderTask loader, Throwable ex) {
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(pendingItem, ItemResult.empty());
                                    }
                                });
                            }
                        }
                    };
                    if (pendingItem.isAsset()) {
                        LocalInfoTask task = new LocalInfoTask(callbacks);
                        currentTask = task;
                        try {
                            String fileName = pendingItem.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed to the asset name; folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // shows the basic item info instead of leaving the spinner up.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(pendingItem, ItemResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FetchInfoTask task = new FetchInfoTask(callbacks);
                        currentTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else {
                // With no pending item the spinner is removed in a posted task, after showDialog
                // has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running info loader is cancelled so its callbacks stop reaching this activity;
        // unbinding and receivers are handled in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int viewId = view.getId();
        // Play hands the service this playlist and starts at its current index, or at 0 when there
        // is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                // Start playing now
                audioService.prefetchCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(TRACK_INDEX_KEY, trackIndex);
                intent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", PLAYER_TYPE);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise the
            // local playlist moves and the list is redrawn, and with no playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes, and any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (mode) {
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

    /**
     * Writes the first fully visible row (0 when none is), plus the player state name and current
     * index, to this activity's preferences. refreshAdapter reads listIndex back on the next
     * adapter refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_STATE_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE_KEY, showingTrackInfo);
        // The scroll position is written only while the dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_YPOS_STATE_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_STATE_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on each pause, which covers both leaving the screen and
        // rotation.
        savePlaybackState();

        resumingFromConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list re-expands it when its status is EXPANDED, or reloads it
        // with a 24-hour max age when the status is SAVED; other statuses trigger nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio369667_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Runs on each start; the binding and receivers made here are released in onStop.
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (! serviceBound && ! bindRequested) {
            // bindRequested blocks a second bind between this call and onServiceConnected, while
            // serviceBound is still false.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type go
            // with the bind intent.
            Intent intent = new Intent("com.lormebex.mysetig.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so there is at most one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.lormebex.mysetig.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.lormebex.mysetig.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.lormebex.mysetig.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.lormebex.mysetig.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Use LocalBroadcastManager to expose these messages to other
                // classes in this process only.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.lormebex.mysetig.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Use LocalBroadcastManager to expose these messages to other
                // classes in this process only.
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.lormebex.mysetig.Audio369667.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Use LocalBroadcastManager to expose these messages to other
                // classes in this process only.
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Redraws the controls at once; with no service known yet this shows the idle state, and
        // onServiceConnected redraws them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving it.
        if (playlistExpandable && !Audio369667_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is called once a bind was asked for, whether or not its connection has
        // arrived. Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner and the blinking are reset; the pending spinner flag is cleared too.
        hideRefreshProgress();
        stopTitleBlink();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon, or removed when the share
        // action is hidden.
        if (shareActionVisible) {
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
        // The refresh item exists only for expandable lists; a spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // The checked radio item follows the stored modes; any shuffle mode other than SEQUENTIAL
        // checks the "on" entry.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items need a playlist to count as handled; the shuffle items leave handled
            // false, so the base activity also receives them.
            case R.id.repeat_mode_all:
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                String currentTrackMessage = getString(R.string.no_current_track);
                Toast.makeText(this, currentTrackMessage, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before the expansion replaces the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shares the service's current title and URL if it has a track, otherwise the
            // playlist's current item. With neither, it shares listening_to with the app's name.
            case R.id.share:
                // The service's text is used only when it is neither empty nor no_track; a
                // shareable current item adds its uri after a space.
                String currentTitle;
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && ! currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getDefaultName(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            // Stop is marked handled whether or not a service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A named preferences file shared by activities of this package, which holds the shuffle and
     * repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lormebex.mysetig.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With a title, the extras follow in parentheses: title "T", artist "A" and year "Y" give "T
     * (A, Y)", and a shareable item adds " " plus its uri. Without a title the uri alone is used.
     * The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                if (currentItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the mode on the local playlist and on the service's, shuffling each when switching to
     * SHUFFLE, then redraws the indicator and stores PLAYLIST_MODE. The menu passes a null
     * rationale, so no toast is shown for menu changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String rationale) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local playlist the service's playlist counts as different and is
                // shuffled.
                boolean differentPlaylists = playlist != null ? ! svcPlaylist.sharesOrderWith(playlist) : true;
                if (differentPlaylists) {
                    // Leave it be if it's the same playlist
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (rationale != null && rationale.length() > 0) {
            showToast(rationale);
        }
    }

    /**
     * The service, the local playlist and the preferences all receive the new mode; a null or
     * empty rationale shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String rationale) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (rationale != null && rationale.length() > 0) {
            showToast(rationale);
        }
    }

    /**
     * One toast is created lazily and reused; empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows the spinner on the refresh item if it exists. Otherwise startProgressWhenReady stays set,
     * and onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            // Show the progress once the options menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not bring back a finished spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The total-time view is looked up lazily and only written when found.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The current-time view is also the one titleBlinker toggles, so this lookup also gives the
     * blinker its target.
     */
    private void setCurrentTimeText(final String time) {
        if (blinkingTextView == null) {
            blinkingTextView = (TextView)findViewById(R.id.time_current);
        }
        if (blinkingTextView != null) {
            blinkingTextView.setText(time);
        }
    }

    private void setTrackTitle(final String titleText) {
        // statusText is updated even when the view is missing, so the text still survives
        // recreation.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the ticks and forces the
     * view visible so blinking cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (blinkingTextView != null) {
                titleBlinker.stop();
                blinkingTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Makes index current in the local playlist, then takes the item from the adapter (null
     * without one). Playback starts only with both an item and a service. Without a binding it
     * binds with the same intent, otherwise it refreshes the controls at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already be set, so this is only valid after onCreate.
        TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = trackListAdapter != null ?
                trackListAdapter.getItem(index) :
                null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Start playing now
            audioService.prefetchCount = 0;
            audioService.setPrefetchEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_KEY, index);
            startService(intent);

            // Look the title view up again on the next update
            trackTitleView = null;

            if (!serviceBound) {
                this.bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // The pause button is shown only when requested and the service plays this playlist;
        // exactly one of the two buttons is visible whenever both exist.
        boolean playingThis = showPauseButton && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Use this when you want to sync with the playback service.
    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call. Listening to this playlist enables it with the
        // service's duration and position and schedules the updater; otherwise every control goes
        // back to the idle state and the title shows no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean listening = audioService != null && isPlayingThisPlaylist();
            if (listening) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update our UI immediately
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int streamPosition = audioService.getCurrentPosition();
                    // A position of -1 shows an empty bar and "0:00".
                    if (streamPosition != -1) {
                        seekBar.setProgress(streamPosition);
                        setCurrentTimeText(TimeFormat.format(streamPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The updater runs after 1000 ms only while playing; from then on it
                        // reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromInput) {
                        // Only drags by the user seek, and only when the service still plays this
                        // playlist; the time text follows the thumb either way.
                        if (fromInput && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // This is just used to update the progress bar periodically when playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once per second while the service plays and stops rescheduling as soon as it
            // does not; a position of -1 shows "0:00".
            if (audioService != null && seekBar != null) {
                int streamPosition = audioService.getCurrentPosition();
                if (streamPosition != -1) {
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText(TimeFormat.format(streamPosition));
                }
                else {
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Check again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * Blanks the track info fields and the saved scroll position.
	 */
	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Does nothing on purpose: onPrepareDialog fills the info views when showDialog(2) runs.
	 */
	void updateTrackInfoViews()
	{
	}

	/**
	 * Drops the pending info task and item, as showTrackInfo does.
	 */
	void updateTrackInfoPanel()
	{
		currentTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Forwards a stream-info download to the activity: success opens the info dialog, and error
	 * codes -3 and -1 store httpDoc in lastBadHtml while other codes leave it unchanged.
	 */
	static final class ShoutcastDownloadListener implements NetworkInfoTask.DownloadCallback {

		ShoutcastDownloadListener(final Audio369667 outerInstance, final AudioItem item)
		{
			this.outer = outerInstance;
			this.item = item;
		}
		
		@Override
		public final void onSuccess(final ItemResult result)
		{
			outer.showTrackInfo(item, result);
		}
		
		@Override
		public final void onError(final String httpDoc, final int errcode)
		{
			if (errcode == -3 || errcode == -1)
			{
				outer.lastBadHtml = httpDoc;
			}
		}

		private final Audio369667 outer;
		private final AudioItem item;
	}

	/**
	 * On load, removes the spinner, clears the fields and fills title and description from the
	 * item and artist, album and year from trackInfo (blank when null). It then drops the pending
	 * task and item and opens the info dialog.
	 */
	static final class TrackInfoLoadListener implements TrackInfoCallback {

		TrackInfoLoadListener(final Audio369667 outerInstance, final AudioItem item)
		{
			this.outer = outerInstance;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfoLoaded(final TrackInfo trackInfo)
		{
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);

			// Clearing first means no value from an earlier track survives in a field that is not
			// set below.
			outer.clearTrackInfo();
			
			outer.trackInfoTitle = item.title; // song title
				
			if (trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;					
				outer.trackInfoAlbum = trackInfo.album; // album title
				outer.trackInfoYear = trackInfo.year; // year of album
			}
			else
			{
				outer.trackInfoArtist = "";					
				outer.trackInfoAlbum = ""; // album title
				outer.trackInfoYear = ""; // year of album					
			}
			
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();

			outer.showingTrackInfo = true;
			outer.updateTrackInfoPanel();

			outer.showDialog(DIALOG_SHOW_TRACK_INFO);				
		}
		
		private final Audio369667 outer;
		private final AudioItem item;
	}

	/**
	 * Shows the info dialog with only the item's title and description, after removing the spinner
	 * and dropping the pending task and item.
	 */
	static final class TrackInfoFallback implements Runnable {

		TrackInfoFallback(final Audio369667 outerInstance, final AudioItem item)
		{
			this.outer = outerInstance;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);

			outer.clearTrackInfo();

			outer.updateTrackInfoPanel();

			outer.trackInfoTitle = item.title; // song title
					
			// Should clear out all of the application's other track info variables
			outer.trackInfoArtist = "";					
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			
			outer.updateTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.showDialog(DIALOG_SHOW_TRACK_INFO);						
		}

		private final Audio369667 outer;
		private final AudioItem item;
	}

	/**
	 * Removes the spinner and reports with a long toast that no track info could be obtained.
	 */
	static final class TrackInfoErrorToast implements Runnable {

		TrackInfoErrorToast(final Audio369667 outerInstance)
		{
			this.outer = outerInstance;
		}
		
		@Override
		public final void run()
		{
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		private final Audio369667 outer;
	}
}
