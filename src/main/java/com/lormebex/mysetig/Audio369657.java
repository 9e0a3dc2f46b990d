/*
 * Shows a list of audio tracks with a player control bar and drives a bound AudioService by
 * sending it start-service intents. onStart binds the player and registers three local broadcast
 * receivers, and onStop undoes both, so all player feedback arrives only while the activity is
 * started. The playlist is either built directly from resource arrays in onCreate or obtained from
 * the playlist manager service, which loads a saved JSON file or expands the resources and reports
 * back through broadcasts. Shuffle and repeat modes are stored in a named preferences file and
 * applied to both this activity's playlist and the player's playlist. Long-pressing a track opens
 * a menu that sets system sounds through a permission flow, shares text, manages cache downloads
 * or opens a track-info dialog that background tasks fill in.
 */
package com.lormebex.mysetig;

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
 * Besides button clicks, the activity takes row taps and row context-menu creation from
 * TrackListAdapter, which receives this instance as both listeners in setupList.
 */
public class Audio369657 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it. It is kept apart from the permission request codes 1 to 3
     * used for the three sound types.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog use: 2 shows
     * the collected track info, and 3 is the progress dialog whose preparation starts the info
     * fetch.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean ready = true;

    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate replaces it with the app's default colour, which is then
     * passed along when the app name is used as fallback share text.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle. Other code compares it with the no_track placeholder to
     * decide whether a title may be overwritten or blanked, and it is saved across recreation
     * under "StatusText".
     */
    private String statusText;

    /**
     * Set by playerConnection once the service binds and cleared in onDestroy, so every use in
     * this class checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects; no other shown code assigns it.
     */
    private CacheServiceConnection cacheBinder;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache state; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View infoView;
    /**
     * The info* fields hold what the track-info dialog displays. They live on the activity rather
     * than in the dialog so that onSaveInstanceState can persist them and onPrepareDialog can
     * redraw them after recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Track whose info is being fetched. It is non-null from the "Track info" menu choice until
     * showTrackInfo, a cancel or a failure clears it, and it is saved as a parcelable so a
     * recreated activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    InfoLoaderTask pendingTask;
    /**
     * Volatile because ShoutcastDownloadListener may write it from a callback thread. isNewHtml
     * compares a track uri with it to decide whether a network fetch is worth trying again.
     */
    volatile String lastBadHtml;

    /**
     * Sound request waiting on a permission or settings answer: the code is 1 (ringtone), 2
     * (notification) or 3 (alarm) plus the track index. Both are -1 when nothing is pending, and
     * every path that ends the flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when Playlist.isExpandable says the resource arrays need expansion; such a playlist
     * then goes through the playlist manager service, gets a refresh action and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears this flag, so onServiceConnected and setupList start track 0 only if some
     * other code sets it later.
     */
    private boolean autoPlayFirst;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then starts it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for expandable playlists.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is open or about to open; the OK button and cancel clear
     * it. onCreate passes a max age of 0 to loadPlaylist when it is restored as true.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated mode taps replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tints for the control-bar icons; applyColor replaces both initial ARGB values with theme- or
     * swatch-derived colours.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * playerBound is true between onServiceConnected and disconnect or onStop. bindRequested is
     * set as soon as bindService is called, so onStart never binds twice and onStop unbinds even
     * if the connection has not arrived yet.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;

    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareButton = true;

    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;

    private boolean blinkOn = false;
    /**
     * Main-thread handler used to move dialog work from task callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either in onServiceConnected or in setupList, whichever first sees both a playlist and a
     * bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player binding. On connect it refreshes the controls, reconciles which playlist
     * instance the player uses and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; its get() result is null-checked
            // below before use.
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;
            // Refresh at once so the seek bar, times and title reflect the service's current track
            // instead of the placeholder shown in onStart.
            updatePlayerViews();
            if (audioService != null) {
                // A paused player on this playlist resumes the blinking time display that onStop
                // stopped.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A player with no tracks is given this activity's playlist so that prev and next
                // and the track index extras refer to the list shown here.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // If the player has no playlist then give the player this one
                    audioService.setPlaylist(playlist);
                    audioService.prefetchCount = 0;
                    audioService.setPrefetchEnabled(false);
                } else {
                    // Is the returned playlist the same one?
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Switch to the player's copy so any changes will be mirrored
                        playlist = currentPlaylist;
                        audioService.prefetchCount = 0;
                        audioService.setPrefetchEnabled(false);
                        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }

                // The explicit track wins over autoPlayFirst, and both are cleared so the playback
                // starts only once even if the binding reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Icons come from the stored preferences rather than the player, so they match the
            // menu checks in onPrepareOptionsMenu.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            playerBound = false;
        }
    };

    /**
     * On connect it selects the cache data file and loads this activity's cache state into the
     * service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.load("Audio369657_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility; blinkOn holds the state the next tick
            // will apply, and stopBlink makes the view visible again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the "listening to" share text for one item. Example: title "Song", album "A", no
     * artist, year "1999" gives "Song (A, 1999)", and a shareable item then gets " " plus its uri
     * appended. Without a title the uri alone is used, and with neither the listening_to string is
     * formatted with an empty value.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean haveAlbum, haveArtist, haveYear;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                haveAlbum = (album != null && album.length() > 0);
                haveArtist = (artist != null && artist.length() > 0);
                haveYear =   (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                boolean shareUri = audioItem.isShareable();
                if (shareUri) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                description = title;
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. setSound only passes the
     * ringtone, notification and alarm types; any other value throws IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        final int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Final step of the set-sound flow, reached only after permissions. The checks run in order:
     * external storage mounted, playlist present, valid index, not a live stream, and a phone
     * radio for ringtones. Each failure shows a long toast; success hands item, playlist folder
     * and type to SetRingtoneService, whose outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on a device without telephony, but notification
                        // and alarm sounds are still allowed there.
                        if ((!hasTelephony()) && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lormebex.mysetig.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Keep track of request code so permission results routine can set the sound again
        pendingRequestCode = requestCode;
        // The track index is stored with the code because the permission result callback only
        // receives the request code.
        pendingTrackIndex = trackIndex;

        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request is made from the dialog's OK
            // button; cancel or dismissal clears the pending state so a later result cannot act on
            // an old track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user before requesting the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // pendingRequestCode is read here rather than the
                                        // parameter; it holds the same 1 to 3 value unless another
                                        // request has replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio369657.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Permission already granted, set the sound now
            switch (requestCode) {
                // Codes follow the convention stated above: 1 ringtone, 2 notification, 3 alarm;
                // any other code sets nothing but still clears the pending state below.
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset request parameters
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Plays one row. The playlist cursor is moved first so the adapter highlights the row; the
     * item itself is read through the adapter, so with no adapter or an invalid index nothing is
     * played. The service must already be bound, because its play action and class are taken from
     * the instance.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();
        if (adapter != null) audioItem = adapter.getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                // The player is given this activity's playlist every time, so playing a row also
                // switches the player away from any other playlist it held.
                audioService.setPlaylist(playlist);
                audioService.prefetchCount = 0;
                audioService.setPrefetchEnabled(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", trackIndex);
                // Starting the service, not only binding it, keeps playback running after onStop
                // unbinds.
                startService(serviceIntent);
                // Dropping the cached title view makes updatePlayerViews look it up again and take
                // the now-playing text, since it only overwrites the title when this reference is
                // null or the placeholder is shown.
                titleView = null;
                if (playerBound) {
                    updatePlayerViews();
                } else {
                    bindRequested = true;
                    // Not yet bound: bind with the same play intent; onServiceConnected then
                    // refreshes the controls.
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION becoming 0, plus the player state and
     * current index into this activity's own preferences. commit() writes synchronously because
     * this runs from onPause. setupList reads back only "listIndex".
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lormebex.mysetig.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for an unknown name. The fallback chain through the playlist and
     * the service runs only when no preferences object is obtained.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sp = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (sp != null) {
            String modeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies the mode to this activity's playlist and to the player's playlist, reshuffling when
     * SHUFFLE is chosen, then updates the icon, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the player's playlist already shares its order with the one just shuffled,
                // shuffling it again would give the list and the player different orders, so it is
                // shuffled only when it does not share the order.
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = playerPlaylist.sharesOrderWith(playlist);
                }
                if (!samePlaylist) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * SEQUENTIAL gets the plain drawable and the inactive tint, SHUFFLE keeps its drawable and
     * gets the active tint, and any other value takes the inactive tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor = inactiveColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sp != null) {
            String modeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, redraws the icon and stores
     * the mode name; callers pass null text when a menu check already shows the change.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF uses the repeat drawable with the inactive tint; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS uses the repeat drawable, both with the active tint applied at the
     * end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int activeColorToBeUsed = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColorToBeUsed = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColorToBeUsed = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    activeColorToBeUsed = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(activeColorToBeUsed, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast is created once and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True when the player is bound and holds the same logical playlist as this activity, whether
     * or not it is playing; most player controls and all AudioServiceReceiver handling depend on
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A cached file counts only while the cache service is bound and the path it reports for the
     * name exists on disk; an empty name is rejected before the path is built.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The time and title setters look their views up lazily; onStop clears the cached title view
     * so a recreated layout is found again.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the player
     * holds this playlist, so playback of another playlist leaves play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the control bar with the player. When the player holds this playlist the seek bar is
     * enabled and, for a loaded track, gets the duration as max, the position, the times and a
     * one-second progress tick while playing. Otherwise every control resets to the no-track state
     * and the list redraws so no row looks current. The seek bar is looked up on every call.
     */
    private void updatePlayerViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only fills the title when it was never set or shows the placeholder, so an
                    // error message or blanked title from the broadcasts stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int current = audioService.getCurrentPosition();
                    // -1 from the service means no position yet; the bar and time then show zero,
                    // and a -1 duration likewise shows "0:00".
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormat.format(total));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        // Starts the self-repeating progressRunnable; it keeps rescheduling only
                        // while the player plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags act, and a drag
                // seeks the player only while it still holds this playlist; the time text follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches or updates the adapter with the current playlist, restores the saved scroll row and
     * runs pending auto-play. Auto-play waits until both the playlist and the bound service exist,
     * and starts only when the player is stopped, or paused on another playlist, so it does not
     * interrupt this playlist's playback.
     */
    private void setupList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369657));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                // Scroll to previous list position
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit auto-play track is consumed even when it was not started, so a
                    // later reload of the playlist does not start it.
                    autoPlayTrack = -1;
                } else {
                    if (autoPlayFirst) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml. For streams a false
     * answer makes onPrepareDialog show the dialog without fetching again.
     */
    private boolean isNewHtml(String trackUrl) {
        boolean ret = false;
        if (trackUrl != null) {
            ret = (!trackUrl.equals(lastBadHtml));
        }
        return ret;
    }

    /**
     * Completion point for the info fetch, reached from task callbacks. The pending fields are
     * cleared at once so cancelling cannot act on a finished task; the dialog work is posted to
     * the main-thread handler because callbacks may arrive on another thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ItemResult itemResult) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast = "";
                    // ItemResult.empty() is compared by reference, so only that exact instance
                    // counts as no data. With a stream title the info title becomes item title,
                    // two line separators, then stream title; the status, listener counts and
                    // bitrate are joined with separators into infoShoutcast.
                    if (itemResult != null && itemResult != ItemResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (itemResult.getStreamTitle().length() > 0) {
                            infoTitle = audioItem.title + sep + sep + itemResult.getStreamTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }
                        String online = (itemResult.online == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        String currentListeners = getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, itemResult.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, itemResult.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, itemResult.bitrate);
                        shoutcast = online + sep + currentListeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
                    } else {
                        infoTitle = audioItem.title;
                    }
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as a row with no adapter position, is ignored.
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position, which onContextItemSelected decodes. Nothing is
     * added for an invalid index, and the ringtone entry needs telephony besides its flag.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtone && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track position set when the menu was built; -1 goes to the base
        // class.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The three sound entries share one flow: without write-settings access (needed from
            // Android M) the user is sent to the system settings page and onActivityResult
            // resumes; with it, the storage-permission step follows in setSoundWithPermission.
            case 1: { // Ringtone
                if (showRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (showNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            }
            // Shares describeItem's text as a plain-text ACTION_SEND; a missing item or playlist
            // shows a toast and starts nothing.
            case 4: { // Share
                if (showShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getDefaultName(this, accentColor));
                            }

                            // Create the new Intent using the 'Send' action.
                            intent = new Intent(Intent.ACTION_SEND);

                            // Set the MIME type
                            intent.setType("text/plain");

                            // Add the description to be shared as an extra
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only the pending item is stored here. Showing dialog 3 makes onPrepareDialog read
            // pendingTrackItem and start the fetch, so the assignment must come first.
            case 6: { // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isStream();
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            // Downloads a file track and plays it when ready. The play intent carries the track
            // index, playlist id, manager prefix, optional title and a pending intent that reloads
            // the saved playlist file; the whole intent is wrapped in a service PendingIntent.
            // Fresh IdGenerator request codes keep these PendingIntents from matching and
            // replacing earlier ones.
            case 11: { // Cache (download) item and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.lormebex.mysetig.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null)
                            intent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_ID", itemPlaylist.id);
                        intent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_MANAGER_PREFIX", Audio369657_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            intent.putExtra("com.lormebex.mysetig.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio369657_PlaylistManager.loadIntent(this, "Audio369657_playlist.json");
                        intent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Pending intent is put inside cache service intent
                        PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // With the cache service bound the download is queued directly; otherwise
                        // the same request goes as a DOWNLOAD intent with AUTOPLAY set, carrying
                        // the pending play intent.
                        if (serviceIntent != null) {
                            if (audioCacheService != null) {
                                // Enqueue the track and set the pending intent to start playback when ready
                                audioCacheService.download(audioItem.uri, false, true, serviceIntent);
                            } else {
                                // Enqueue the track and create an intent to start playback when ready
                                Intent downloadIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay; streams and non-downloadable items are skipped.
            case 12: { // Queue for caching
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // Enqueue the track
                            Intent downloadIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { // Cancel/delete
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Play and Resume both go through playTrack, which restarts the item at that index on
            // the player.
            case 14: // Play
            case 15: { // Resume
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and Stop act only when the row is the player's current track in the same
            // playlist, so a stale menu cannot control another track.
            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.prefetchCount = 0;
                        audioService.setPrefetchEnabled(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.prefetchCount = 0;
                        audioService.setPrefetchEnabled(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Forgets saved progress. For the player's current track it also seeks to 0; in both
            // cases the cache service's download progress for the uri is reset when it is bound,
            // and the list redraws only if something was reset.
            case 18: { // Forget
                if (audioService != null && playlist != null) {
                    boolean forgotten = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.prefetchCount = 0;
                        audioService.setPrefetchEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(trackIndex);
                            audioCacheService.setDownloadProgress(fromUri, 0);
                        }
                        forgotten = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                            forgotten = true;
                        }
                    }

                    if (forgotten) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to that service.
            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Zeroes the seek bar and time without touching the total time or title.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) blinker.start();
    }

    /**
     * Needs the time view so it can restore visibility; the blinker may have hidden it mid-cycle.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Progress tick: shows the player position and reposts itself every 1000 ms while playing. A
     * pause ends the chain until updatePlayerViews starts it again, and onStop ends it by clearing
     * seekBar. A -1 position is passed to the bar and shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369657_activity_title);
    }

    private static String analyticsEventName() {
        // Builds the event name from the lowercased type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android M the permission is granted at install, so this is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Stores the pending sound request, then explains and, on OK, opens the system's
     * manage-write-settings page for this package through startActivityForResult; onActivityResult
     * rechecks the permission and resumes the stored request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent settingsPageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsPageIntent.setData(Uri.parse("package:com.lormebex.mysetig"));
                                startActivityForResult(settingsPageIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Returns true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The configured
     * but empty expander is handed over through a static setter before the intent starts, and the
     * intent names the arrays, the JSON file and the save flag. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        // Send expand action to playlist manager service
        Intent expandIntent = new Intent("com.lormebex.mysetig.Audio369657.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio369657_PlaylistManager.class);
        // Create the expander instance with the activity's current context
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio369657/playlist_836673_702461_369657";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // The id is the activity's class name, so every instance of this activity builds a
        // playlist with the same id.
        expander.id = this.getClass().getName();
        // Hand the built playlist to the playlist manager
        Audio369657_PlaylistManager.setPlaylist(expander.build());
        // Pass the track file, track title, track description and track type array resources
        expandIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369657_track_files);
        expandIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369657_track_titles);
        expandIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369657_track_descriptions);
        expandIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369657_track_types);

        // Add the name of the file to save the expanded playlist in
        expandIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME",
                "Audio369657_playlist.json");

        // Set the flag that indicates if we want the playlist manager to save the expanded playlist
        expandIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Start playlist service expansion
        startService(expandIntent);

        // Show progress while expanding
        animateRefresh();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        // Send the playlist manager a new action to LOAD the playlist
        Intent loadIntent = new Intent("com.lormebex.mysetig.Audio369657.PlaylistManager.action.LOAD", null, this,
                Audio369657_PlaylistManager.class);
        // Add the name of the file to load the playlist from
        loadIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME",
                "Audio369657_playlist.json");
        loadIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Start playlist service load
        startService(loadIntent);
    }

    // Hands the loaded playlist to the player, keeping the player's current track
    private void syncPlayerPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.prepareComparison();
                // If the player still holds this activity's instance, the loaded one replaces it
                // directly; otherwise it must be the same logical playlist, or the player is left
                // untouched.
                if (!playerPlaylist.identicalTo(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Match the playing track in the new instance
                    int itemIndex = playerPlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.isSameTrack(loadedPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = loadedPlaylist.indexOf(audioItem);
                            if (itemIndex == -1)
                                itemIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // If track found in new instance set it as current track
                    if (loadedPlaylist.isValidIndex(itemIndex)) {
                        loadedPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Copying the player state lets the list draw the playing or paused row correctly
                // from the new instance.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.prefetchCount = 0;
        }
    }

    /**
     * Handles playlist manager broadcasts. playingThisPlaylist is computed before the playlist
     * field is replaced and is also true when the player has no playlist at all.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingThisPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
            // Loaded: the stored modes override the file's, the player is synced, the list and
            // icons refresh, and the playlist is saved back so the file carries the modes. The
            // controls and the paused blink are then updated.
            if ("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))  {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio369657_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlayerPlaylist(playlist);

                    setupList();
                    updateModeIcons();
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prefetchCount = 0;
                    }

                    updatePlayerViews();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                }
                return;
            }
            // Nothing saved, or the manager did not return a playlist: rebuild from the resources.
            if ("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it from resources
                expandPlaylist();
                return;
            }
            // Expanded: same handling as loaded without saving or refreshing the player views; the
            // spinner stops even if no playlist came back.
            if ("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio369657_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlayerPlaylist(playlist);

                    setupList();
                    updateModeIcons();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prefetchCount = 0;
                    }
                }
                stopRefresh();
                return;
            }
            if ("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
            // Only an expansion error stops the spinner; load and save errors are ignored here.
            // valueOf throws for a status name the enum does not know.
            if ("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lormebex.mysetig.PlaylistManager.extra.STATUS");
                if (statusName != null)
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Both ringtone results are accepted and return without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET".equals(action)) return;
            if ("com.lormebex.mysetig.SetRingtoneService.ERROR".equals(action)) return;
        }
    }

    /**
     * Handles player broadcasts. Everything is ignored unless the player holds this playlist, so
     * another screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) return;

            if ("com.lormebex.mysetig.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lormebex.mysetig.extra.STATE");
                intent.getIntExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes progress; Stopped resets progress and blanks a
                // real title; Playing does a full refresh; Paused shows play and blinks the time.
                // valueOf throws if the state extra is missing or unknown.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerViews();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the current row's indicator follows the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            if ("com.lormebex.mysetig.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.lormebex.mysetig.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                return;
            }

            // An empty text shows the placeholder. A real text arriving while the player is
            // stopped blanks the title instead, unless the placeholder is already shown.
            if ("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lormebex.mysetig.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Blank out the text when the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.lormebex.mysetig.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.lormebex.mysetig.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lormebex.mysetig.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of the playlist tracks up to date with the player
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageReady = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isProgressiveDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the current item is the empty item, so no track here
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone, or whose cache
                                // is disabled, loses the flag; a DOWNLOADED status without the
                                // flag gets the flag if the file exists, or is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && isCachedFileExisting(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && isCachedFileExisting(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isStream()) {
                                        audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache status.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the on-disk reconciliation runs; records are
                    // left alone when their flag already matches the file.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileExisting(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up the views, restores saved state, reads auto-play from the intent, then gets the
     * playlist: it waits for a busy manager, asks it to load an expandable playlist, or builds a
     * plain playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369657_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of giving the root a new
            // one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) backButton.setOnClickListener(this);
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) forwardButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler view must exist in the content layout; the calls below use it without a
        // null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getDefaultColor(this);

        boolean gettingPendingInfo = false;
        // Restores the track-info dialog fields, the pending info item, the status text and the
        // refresh flags so a recreated activity reopens the same dialog state.
        if (savedInstanceState != null) {
            // Retrieve state saved when the activity was destroyed
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingPendingInfo = (pendingTrackItem != null);
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. The flags are only computed on a fresh start, because a
        // restored state already has them.
        if (Audio369657_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369657_track_types,
                        R.array.Audio369657_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio369657_PlaylistManager.isExpanding(this)) animateRefresh();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369657_track_types,
                    R.array.Audio369657_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reopening info for a restored dialog passes age 0; otherwise 1000 * 60 * 60 * 24
                // = 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || gettingPendingInfo) ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays inside the given folder, with the stored modes, and the list is set up at
                // once.
                Playlist.PlaylistExpander pathExpander = new Playlist.PlaylistExpander(this);
                pathExpander.folder = "Audio369657/playlist_836673_702461_369657";
                final Playlist.PlaylistExpander expander = pathExpander
                        .fromResources(this, R.array.Audio369657_track_files,
                                R.array.Audio369657_track_titles,
                                R.array.Audio369657_track_descriptions,
                                R.array.Audio369657_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.id = this.getClass().getName();
                playlist = expander.build();
                setupList();
            }

        }

        // Set up the volume keys to control the volume of the audio streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Theme-derived colours apply until onToolbarSwatchReady supplies an accent.
        applyColor(-1);
    }

    //--------------------------------------------------------------------------------------------- Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) animateRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                boolean sequential = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL);
                int itemId = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent shareIntent;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share prefers the player's now-playing text plus the uri of a shareable item, falls
            // back to describeItem for this playlist's current item, and finally to the app name.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean shareUri = (audioItem != null && audioItem.isShareable());
                    if (shareUri) {
                        if (description.length() > 0) description += " ";
                        description += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int itemIndex = playlist.getCurrentIndex();
                        if (itemIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            description = describeItem(audioItem);
                        }
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getDefaultName(this, accentColor));
                }

                // Create the new Intent using the 'Send' action.
                shareIntent = new Intent(Intent.ACTION_SEND);

                // Set the MIME type
                shareIntent.setType("text/plain");

                // Add the description to be shared as an extra
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;

            // The scroll row is saved before expanding so setupList can restore it when the
            // rebuilt playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio369657.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.prefetchCount = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio369657.this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.lormebex.mysetig.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio369657.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio369657.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, announcing each new mode in a
                // toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String repeatText = "";
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            repeatText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, repeatText);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            repeatText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, repeatText);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            repeatText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, repeatText);
                            break;
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any other stored value goes back to
                    // SEQUENTIAL.
                    Playlist.ShuffleMode playlistMode =  getShuffleMode();
                    String shuffleText = "";
                    switch (playlistMode) {
                        case SEQUENTIAL:
                            playlistMode = Playlist.ShuffleMode.SHUFFLE;
                            shuffleText = getString(R.string.audio_shuffle_is_on);
                            break;
                        case SHUFFLE:
                        default:
                            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                            shuffleText = getString(R.string.audio_shuffle_is_off);
                            break;
                    }
                    setShuffleMode(playlistMode, shuffleText);
                    break;

                // With the player on this playlist the service moves; otherwise only this
                // playlist's cursor moves and the list redraws the highlighted row.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio369657.this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio369657.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio369657.this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio369657.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    //--------------------------------------------------------------------------------------------- Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Create view for dialog box
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog so the next request creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && infoView != null) {
                    boolean haveTitle = (infoTitle != null && infoTitle.length() > 0);
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(haveTitle ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = infoView.findViewById(R.id.artist_heading);
                    final View artistLine = infoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = infoView.findViewById(R.id.album_heading);
                    final View albumLine = infoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = infoView.findViewById(R.id.year_heading);
                    final View yearLine = infoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    final View descriptionLine = infoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case GETTING_TRACK_INFO_DIALOG: {
                if (pendingTrackItem != null) {
                    // A stream is fetched over the network unless its uri equals the last failed
                    // one, in which case the dialog opens with no stream data.
                    if (pendingTrackItem.source.isStream()) {
                        if (isNewHtml(pendingTrackItem.uri)) {
                            final AudioItem item = pendingTrackItem;
                            NetworkInfoTask.Listener itemFetcher = new NetworkInfoTask.Listener() {
                                @Override
                                public void onResult(ItemResult itemResult) {
                                    showTrackInfo(item, itemResult);
                                }
                            };
                            pendingTrackItem = item;
                            NetworkInfoTask networkTask = new NetworkInfoTask(itemFetcher);
                            pendingTask = networkTask;
                            networkTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingTrackItem, ItemResult.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackItem;
                        NetworkInfoTask.Listener itemFetcher = new NetworkInfoTask.Listener() {
                            @Override
                            public void onResult(ItemResult itemResult) {
                                showTrackInfo(item, itemResult);
                            }
                        };
                        pendingTrackItem = item;
                        // Asset tracks are opened from the APK assets, prefixed with the playlist
                        // folder when it is set: folder "F" and uri "a.mp3" open "F/a.mp3". If the
                        // asset cannot be opened, the dialog shows only the title.
                        if (item.isAsset()) {
                            LocalInfoTask localTask = new LocalInfoTask(itemFetcher);
                            pendingTask = localTask;
                            try {
                                String relativeUriToLoad = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    relativeUriToLoad = folder + "/" + relativeUriToLoad;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(relativeUriToLoad);
                                localTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                                        infoTitle = item.title;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        } else {
                            // Other files have their info fetched from the uri by FetchInfoTask.
                            FetchInfoTask fetchTask = new FetchInfoTask(itemFetcher);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, such as after a cancel: the progress dialog is just
                    // removed.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;
        }
    }

    //--------------------------------------------------------------------------------------------- Progress spinner
    private void animateRefresh() {
        // Start the spinner now if the refresh item exists, otherwise when the menu is created
        boolean abortDelayedProgress = (refreshItem != null);
        if (abortDelayedProgress) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
        // Without the menu item the request is remembered so onCreateOptionsMenu can start the
        // spinner later.
        progressWhenReady = (!abortDelayedProgress);
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    //--------------------------------------------------------------------------------------------- Playlist manager
    private void savePlaylist() {
        // Send the playlist manager a new action to SAVE the playlist
        Intent saveIntent = new Intent("com.lormebex.mysetig.Audio369657.PlaylistManager.action.SAVE", null, this,
                Audio369657_PlaylistManager.class);
        // Add the name of the file to save the playlist in
        saveIntent.putExtra("com.lormebex.mysetig.PlaylistManager.extra.FILENAME", "Audio369657_playlist.json");

        // Set the loaded playlist that will be saved in the JSON file
        Audio369657_PlaylistManager.setPlaylist(playlist);
        // Start playlist service saving
        startService(saveIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means no background colour; otherwise the control bar takes the toolbar colour. The
     * accent colour always goes through applyColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyColor(accentColor);
    }

    /**
     * An accent of -1 means no swatch colour, so the active colour comes from the contrast of the
     * toolbar theme's background colour. The inactive colour is derived from that background colour
     * and the active colour, and equals the active colour when the theme has no toolbar theme.
     */
    private void applyColor(int accentColor) {
        if (accentColor == -1) {
            int headerThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (headerThemeId != 0) {
                int headerBackgroundColor = ThemeUtils.getThemeBackgroundColor(this, headerThemeId);
                activeColor = ThemeUtils.getContrastColor(headerBackgroundColor);
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        final int headerThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (headerThemeId != 0) {
            int headerBackgroundColor = ThemeUtils.getThemeBackgroundColor(this, headerThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(headerBackgroundColor, activeColor);
        }

        // Play, pause, prev, next and both time texts get the active colour; shuffle and repeat
        // start with the inactive tint until their update methods retint them by mode.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The pending info task is cancelled so its result is not posted to this finishing activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll row is saved on every pause so setupList can restore it after any later
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists refresh on restart: an EXPANDED status expands again, and a SAVED
     * one is loaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio369657_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog scroll position is read live from the view only while the info dialog is showing;
     * otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the state so it can be retrieved when activity restarted
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Codes 1 to 3 are the sound requests from setSoundWithPermission; a denied or empty result
     * sets nothing. The pending request is cleared after every result, including codes handled by
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the settings page: with access now granted, the stored request goes on to the
     * storage-permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One handler serves both buttons; it tells them apart by the button argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener permissionDialogHandler,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, permissionDialogHandler)
                .setNegativeButton(android.R.string.cancel, permissionDialogHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Binds the player once, registers the player, ringtone and playlist-manager receivers, then
     * shows the no-track state until onServiceConnected refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && ! bindRequested) {
            bindRequested = true;
            // The bind intent uses the START action with player type 0; playTrack binds with a
            // play intent instead when no bind has been requested.
            Intent intent = new Intent("com.lormebex.mysetig.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lormebex.mysetig.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lormebex.mysetig.broadcast.STATE_CHANGED");
            filter.addAction("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lormebex.mysetig.broadcast.POSITION_CHANGED");
            filter.addAction("com.lormebex.mysetig.broadcast.TRACK_CHANGED");
            filter.addAction("com.lormebex.mysetig.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lormebex.mysetig.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register to receive playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.lormebex.mysetig.Audio369657.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }

        updatePlayerViews();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters every receiver and drops cached views so the next start
     * finds fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio369657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // bindRequested is included because a bind may still be pending; skipping the unbind would
        // leave the connection registered.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefresh();
        stopBlink();
    }

    /**
     * Blanks the six track-info fields and puts the info dialog's scroll position back to the top.
     */
    void clearTrackInfo() {
        infoTitle = "";
        infoAlbum = "";
        infoArtist = "";
        infoYear = "";
        infoShoutcast = "";
        infoDescription = "";
        infoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog fills the info dialog's views when showDialog(2) runs.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Drops the pending info request, as showTrackInfo does.
     */
    void updateTrackInfoPanel() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Adapts network download callbacks to this activity: success shows the info dialog, and
     * errors -3 and -1 store the returned html in lastBadHtml, which isNewHtml later compares with
     * track uris.
     */
    static final class ShoutcastDownloadListener implements NetworkInfoTask.DownloadCallback
    {
        final Audio369657 owner;
        final AudioItem item;

        ShoutcastDownloadListener(Audio369657 activity, AudioItem audioItem)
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
     * Fills the info fields from local track metadata, blanking artist, album and year when none
     * is returned, and opens the info dialog. It calls dialog methods directly, so it has to run
     * on the main thread.
     */
    static final class TrackInfoLoadListener implements TrackInfoCallback
    {
        final Audio369657 owner;
        final AudioItem item;

        TrackInfoLoadListener(Audio369657 activity, AudioItem audioItem)
        {
            super();
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.clearTrackInfo();
            // The title and description come from the playlist item, not from the metadata.
            owner.infoTitle = item.title;

            if (trackInfo != null)
            {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoYear = trackInfo.year;
            }
            else
            {
                owner.infoArtist = owner.infoAlbum = owner.infoYear = "";
            }

            owner.infoShoutcast = "";
            owner.infoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.updateTrackInfoPanel();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted fallback that opens the info dialog with only the item's title and description after
     * the pending request is dropped.
     */
    static final class TrackInfoFallback implements Runnable
    {
        final Audio369657 owner;
        final AudioItem item;

        TrackInfoFallback(Audio369657 activity, AudioItem audioItem)
        {
            super();
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.clearTrackInfo();
            owner.updateTrackInfoPanel();
            owner.infoTitle = item.title;
            owner.infoArtist = owner.infoAlbum = owner.infoYear = owner.infoShoutcast = "";
            owner.infoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when track info cannot be obtained: removes the progress dialog and shows an error
     * toast.
     */
    static final class TrackInfoErrorToast implements Runnable
    {
        final Audio369657 owner;

        TrackInfoErrorToast(Audio369657 activity)
        {
            super();
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
