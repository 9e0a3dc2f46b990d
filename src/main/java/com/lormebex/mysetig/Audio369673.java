/*
 * Runs an audio screen with a track list and a control bar. It binds to AudioService for playback
 * and keeps a local Playlist in step with the one the service holds. The playlist is built from
 * resource arrays, or comes from Audio369673_PlaylistManager, which receives LOAD, EXPAND and SAVE
 * intents and answers with local broadcasts that PlaylistManagerReceiver handles; each new list is
 * merged with the service's current track before it is shown. Control taps, list taps and context
 * menu picks become intents or calls to AudioService, AudioCacheService or SetRingtoneService, and
 * AudioServiceReceiver feeds state, position and title changes back into the seek bar, time labels
 * and play/pause buttons. Shuffle and repeat modes are stored in SharedPreferences and applied to
 * both playlists; onStart binds the service and registers receivers, and onStop unbinds and
 * unregisters them.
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
 * Serves as the click listener for the control buttons and as the adapter's track tap and context
 * menu listener; refreshPlaylistView passes this instance as the first three arguments of
 * TrackListAdapter.
 */
public class Audio369673
extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
	/*
	 * Constants
	 */

	private static final String PREFS_NAME = "com.sampledev.mysetig.AudioActivity";

	/**
	 * These keys live in the activity's own getPreferences file, not in the PREFS_NAME file.
	 * savePlaybackState writes them, and refreshPlaylistView scrolls the list back to the stored
	 * listIndex.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	/**
	 * These keys live in the PREFS_NAME file and hold enum names. getRepeatMode and getShuffleMode
	 * parse them with valueOf, so a stored name that no longer matches a constant makes those
	 * methods throw.
	 */
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Launch extra naming the track to start once both the playlist and the service are ready;
	 * onCreate copies it into autoPlayTrack and uses -1 when it is absent.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Values 1 to 3 serve both as permission request codes and as pendingRequestCode values, so
	 * onRequestPermissionsResult can tell which sound type was asked for; 50 marks the
	 * write-settings screen in onActivityResult.
	 */
	private static final int REQ_SET_RINGTONE = 1;
	private static final int REQ_SET_NOTIFICATION = 2;
	private static final int REQ_SET_ALARM = 3;
	private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back to restore the info
	 * dialog, the refresh state and the title text.
	 */
	private static final String STATE_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_INFO_SHOWING = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String BROADCAST_ERROR = "com.lormebex.mysetig.broadcast.ERROR";
	private static final String BROADCAST_TRACK_CHANGED = "com.lormebex.mysetig.broadcast.TRACK_CHANGED";

	/**
	 * Extras on intents to AudioService: the player type, and the index of the track to play.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.lormebex.mysetig.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.lormebex.mysetig.extra.TRACK_INDEX";

	/**
	 * File name given to the playlist manager for LOAD, EXPAND and SAVE. The folder becomes the
	 * playlist's folder, which asset paths for tag reading and SetRingtoneService use.
	 */
	private static final String PLAYLIST_FILENAME = "Audio369673_playlist.json";
	private static String PLAYLIST_FOLDER = "Audio369673/playlist_836673_702461_369673";

	/**
	 * Context menu group ids. Each menu item's id is the track index, so onContextItemSelected
	 * reads the action from the group and the track from the item id.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/*
	 * Fields
	 */

	private static boolean ready = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
	 * a title may be replaced, and it is kept in the saved state.
	 */
	private String statusText;

	/**
	 * Set by playerConnection when the bind completes and cleared in onDestroy; most handlers test
	 * it for null before they send intents.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;

	private boolean cacheBound;
	/**
	 * Set through cacheConnection. While it is null, download and delete requests go to
	 * AudioCacheService as start intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	View infoDialogView;
	int infoScrollY;
	/**
	 * Text for the info dialog rows, filled by fillStreamInfo or a tag listener and read by
	 * onPrepareDialog; an empty or null value hides its row.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose info is loading while the progress dialog shows. onPrepareDialog reads it, and a
	 * non-null value saved in the bundle makes onCreate treat the info dialog as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	InfoLoaderTask pendingTask;
	/**
	 * isNewHtml compares stream uris with this value; an equal uri skips the network fetch and
	 * shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager; it controls loading in onCreate,
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests track 0 once the service and the playlist are both ready and no autoPlayTrack is
	 * pending; onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedState;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view becomes a progress spinner; it stays null until
	 * onCreateOptionsMenu keeps the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner requested before the menu exists, so onCreateOptionsMenu can show it when
	 * the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is up; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceConnection cacheServiceConnection;

	/**
	 * These views are cached lazily by the setters; onStop clears titleView and seekBar so the
	 * next start looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means unset; onCreate replaces it with AppInfo.getDefaultColor.
	 */
	int themeColor = -1;
	/**
	 * Sound request waiting on a permission dialog or on the write-settings screen; -1 in both
	 * fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints used until applyThemeColors sets them from the toolbar theme or swatch. accentTint
	 * colors the buttons and text, and controlTint colors the shuffle and repeat indicators when
	 * their mode is off.
	 */
	private int accentTint = -536870913;
	private int controlTint = -536870913;
	/**
	 * serviceBound is set when the bind completes and serviceBinding when bindService is called.
	 * onStart binds only when both are false, so a bind already in flight is not repeated, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the blink runnable applies next; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, which for an activity is the main thread, so
	 * runnables posted from task callbacks run their dialog work on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Used by onServiceConnected or refreshPlaylistView, whichever finds both the service and the
	 * playlist first, and reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Service connections
	 */

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs when a bind from onStart or playTrack completes. After the controls are refreshed,
		// the two playlists are reconciled: if the service holds a non-empty list that
		// isSamePlaylist matches, the local field adopts the service's instance, so both share one
		// current index and state. If the service holds an empty or null list, it is given the
		// local one. A different non-empty list leaves both as they are.
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			progressDebugEnabled();
			// A service paused on this playlist makes the current time label blink.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// The adapter is given the same instance, so the list highlights the
						// service's current index.
						playlist = serviceList;
						audioService.prefetchCount = 0;
						audioService.setPrefetchEnabled(isCacheSyncEnabled());
						isCacheSyncEnabled();
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Gives the service a list, so the next play action from this screen has
					// tracks to play.
					audioService.setPlaylist(playlist);
					audioService.prefetchCount = 0;
					audioService.setPrefetchEnabled(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				// A pending auto-play index from the launch intent wins over autoPlayFirst. It
				// is cleared after one use, so a later reconnect does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The indicators are read from the stored preferences, not from either playlist.
			updateModeIndicators();
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService still refers to the last service instance.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder's service becomes cacheService; setCurrentFile and load are given two
			// different file names.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.load("Audio369673_cache.dat");
			isCacheSyncEnabled();
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			// Clears the flag and the connection field; cacheService keeps its last reference.
			cacheBound = false;
			cacheServiceConnection = null;
			isCacheSyncEnabled();
		}
	};

	// Toggles the current time display while playback is paused.
	private Blinker titleBlinker = new Blinker(new Runnable() {
		// Each tick shows or hides the current time label and flips blinkVisible, so the label
		// alternates until stopTitleBlink makes it visible again.
		@Override public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second and reposts itself only while isPlaying is true, so the
		// loop ends on pause or stop and updatePlaybackUi starts it again. A position of -1 shows
		// 0:00, and ProgressBar clamps the progress of -1 to 0.
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				progressDebugEnabled();
			}
		}
	};

	/*
	 * Private methods
	 */

	private String buildNowPlayingText(AudioItem item) {
		// Builds the share text for one item. With a title, any artist, album and year go in
		// parentheses after it, comma separated in that order: title "Song", artist "A", no album
		// and year "1999" give "Song (A, 1999)", and a year alone gives "Song (1999)". A shareable
		// item gets a space and its uri appended. Without a title the uri alone is used. The
		// result goes into the listening_to string, with an empty argument for a null item.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request in the pending fields first, because the rationale dialog and the
	 * permission result read it from there. Without storage permission it either shows the
	 * rationale or requests the permission with the sound type as request code. With the
	 * permission already granted, it maps type 1, 2 or 3 to the RingtoneManager type and applies
	 * it at once.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRequestCode = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// In the rationale dialog, OK requests the permission with the stored request
				// code; Cancel, another button or backing out clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio369673.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			// Without a rationale, the request goes out directly, and onRequestPermissionsResult
			// later sets the sound from pendingIndex.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		switch (type) {
			case REQ_SET_RINGTONE:
				setTrackSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_SET_NOTIFICATION:
				setTrackSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_SET_ALARM:
				setTrackSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared here, so a later permission result cannot repeat this request.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * it accepts. onCreate passes 0 while it restores the info dialog. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadPlaylistIntent = new Intent("com.sampledev.mysetig.Audio369673.PlaylistManager.action.LOAD", null, this, Audio369673_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadPlaylistIntent);
	}

	/**
	 * Fills the info fields for a stream. Only metadata that is non-null and not the shared
	 * ItemResult.empty() instance counts as data; the comparison is by reference. A song title
	 * goes under the track title after a blank line, as "Radio", newline, newline, "Song". Artist,
	 * album and year are cleared so the dialog hides those rows.
	 */
	private void fillStreamInfo(AudioItem item, ItemResult metadata) {
		String shoutcastText;
		if (metadata != null && metadata != ItemResult.empty()) {
			String newline = System.getProperty("line.separator");
			infoTitle = metadata.getStreamTitle().length() > 0 ? item.title + newline + newline + metadata.getStreamTitle() : item.title;
			// Five lines, joined by the platform line separator: online or offline status, current
			// and unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Clears the pending request at once, then posts the dialog work to uiHandler, so removeDialog
	 * and showDialog run on the main thread whatever thread the result arrives on. The progress
	 * dialog is removed before the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ItemResult metadata) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillStreamInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches the tint to accentTint; SEQUENTIAL and
	 * any other mode reset the shuffle icon and use controlTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and shuffles it, then does the same for the service's
	 * list. The service's list is shuffled separately only when there is no local list or
	 * sharesOrderWith reports that it does not share order with it. The mode is then committed to
	 * PREFS_NAME, so getShuffleMode returns it from now on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.sharesOrderWith(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_PLAYLIST_MODE, newMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon with controlTint, ONE_TRACK the repeat-one icon with
	 * accentTint, and ALL_TRACKS the plain icon with accentTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, then to the local playlist and the indicator, and commits
	 * it to PREFS_NAME. A toast appears only for a non-empty message, so the options menu passes
	 * null to change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_REPEAT_MODE, newMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; backing out or
	 * touching outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and while the service holds this playlist; in
		// every other case the play button shows.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean playbackDebugEnabled() {
		return true;
	}

	private boolean isCachedFilePresent(String path) {
		// False when the cache service is unbound or the name is null or empty; otherwise the path
		// the service gives for the name is checked on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private boolean isNewHtml(String uri) {
		// With lastBadHtml null, every non-null uri counts as new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	private void requestWriteSettings(int type, int index) {
		// Keeps the request pending and, on OK, opens the system screen where this package can be
		// granted write-settings access. onActivityResult then retries the request if
		// canWriteSettings has become true.
		pendingRequestCode = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.lormebex.mysetig"));
						startActivityForResult(settingsIntent, REQ_WRITE_SETTINGS_PERMISSION);
						return;
					}
					default:
						pendingRequestCode = -1;
						pendingIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		});
	}

	// Carries the service's current track position over to a freshly loaded playlist.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// There are three outcomes. If the service's list is not identical to the current local
		// one and isSamePlaylist does not match the new list, the method returns and the service
		// keeps its list. If it matches, the current index is carried over. If the service has no
		// list, or its list is identical to the local one, the index is left alone. In every case
		// that does not return early, the service is given the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				if (!serviceList.identicalTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The stored index is trusted only when its item in the new list is the track
					// the service reports as current. Otherwise the track is looked up in the new
					// list by item, then by uri. For example, if a reload moves the current track
					// from 3 to 5, index 5 is found and set.
					if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied even when the index is left alone, so the
				// list shows the live state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prefetchCount = 0;
		}
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text of the one on screen instead of
		// creating a new toast; null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean progressDebugEnabled() {
		return false;
	}

	/**
	 * textColor -1 means use the primary text color of the toolbar theme. Without a toolbar theme,
	 * accentTint keeps its current value. controlTint tints the shuffle and repeat indicators in
	 * their off state. It comes from ThemeUtils.getInactiveColor with accentTint passed in,
	 * or is accentTint itself without a theme.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
				this.accentTint = textColor;
			}
		} else {
			this.accentTint = textColor;
		}
		controlTint = this.accentTint;
		// controlTint starts equal to accentTint and, when a toolbar theme exists, is replaced by
		// getInactiveColor, so indicators whose mode is off stand apart from the buttons.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, themeId), this.accentTint);
		}
		// Buttons and time labels take accentTint. Shuffle and repeat take controlTint here, and
		// the indicator update methods switch them to accentTint when their mode is on.
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentTint);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentTint);
		}
		ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
		if (prevButtonView != null) {
			prevButtonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonView = (ImageView) findViewById(R.id.next);
		if (nextButtonView != null) {
			nextButtonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentTint);
		}
	}

	private void setTrackSound(int index, int type) {
		// The checks run in order: external storage mounted, playlist present, valid index with a
		// non-null item, item not a stream, and a phone available when a ringtone is asked for.
		// Each failing check shows its own long toast. When all pass, SetRingtoneService receives
		// the item, the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent actionIntent = new Intent(this, SetRingtoneService.class);
					actionIntent.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_ITEM", item);
					actionIntent.putExtra("com.lormebex.mysetig.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					actionIntent.putExtra("com.lormebex.mysetig.SetRingtoneService.RINGTONE_TYPE", type);
					startService(actionIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		// Looks the label up on first use, so the setter works before and after onStop clears the
		// cached views.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private static boolean nowPlayingDebugEnabled() {
		return true;
	}

	/**
	 * Moves the local current index first, then sends the play action with the index to the
	 * service, but only when the adapter has an item there and the service is set. With no
	 * service, only the local index changes. When not bound, it binds, and onServiceConnected
	 * refreshes the controls; otherwise the controls are refreshed here.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prefetchCount = 0;
			audioService.setPrefetchEnabled(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(serviceIntent);
			// Clearing titleView makes updatePlaybackUi take the title from getNowPlayingText for
			// the new track.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		// Only the ringtone, notification and alarm types are accepted; any other type throws
		// IllegalArgumentException, so callers pass RingtoneManager constants only.
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view cannot be found, so the saved state and later
		// comparisons still see the text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void expandPlaylist() {
		// Builds an empty playlist description with the folder and the stored modes, then asks the
		// manager to fill it from the four resource arrays and to save the result. The answer
		// arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and the refresh item shows a
		// spinner until then.
		Intent expandIntent = new Intent("com.sampledev.mysetig.Audio369673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369673_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = PLAYLIST_FOLDER;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The builder reaches the manager through a static slot, so it must be set before
		// startService.
		Audio369673_PlaylistManager.setPendingPlaylist(builder.build());
		expandIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369673_track_files);
		expandIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369673_track_titles);
		expandIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369673_track_descriptions);
		expandIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369673_track_types);
		expandIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshItem();
	}

	private void refreshPlaylistView() {
		// Creates the adapter on the first call and afterwards swaps in the new playlist, then
		// scrolls to the stored listIndex. A pending autoPlayTrack starts only when the service is
		// stopped, or paused on a different playlist, and it is used up either way. autoPlayFirst
		// works the same way with track 0. Without a service, both stay pending for
		// onServiceConnected.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369673));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// This is the activity's getPreferences file that savePlaybackState writes, not the
		// PREFS_NAME file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, autoPlayFirst is left as it is.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// A missing key defaults to OFF, and a stored name that is no longer a constant makes
		// valueOf throw. The playlist and service fallbacks run only when getPrefs returns null.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name no
	 * longer in ShuffleMode. A missing key defaults to SEQUENTIAL, so the fallbacks run only when
	 * getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, using 0 when no row is fully visible, together with
		// the player state and current index when a playlist exists. Nothing is written before
		// onCreate has set layoutManager.
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(PREFS_LIST_INDEX, firstItem);
					if (playlist != null) {
						ed.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is set and its playlist passes isSamePlaylist against the
		// local one; most playback UI depends on this test.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (Android M), apps do not need runtime write-settings access, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// A device that reports PHONE_TYPE_NONE cannot take a ringtone; a missing TelephonyManager
		// counts as having a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshItem() {
		// When the menu is not built yet, the request is remembered in startProgressWhenReady and
		// onCreateOptionsMenu shows the spinner later.
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
	}

	private void resetSeekBar() {
		// Resets the seek bar and the current time to zero, looking the bar up when onStop has
		// cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopProgress() {
		// Also drops any spinner request still waiting for the menu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// When the service holds this playlist, the seek bar is enabled. If a track is loaded, its
		// maximum becomes the track duration, the position and both time labels are shown, and the
		// one-second progress loop starts while playing. Otherwise the screen falls back to
		// no_track with times at 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the label has not been looked up yet, has no
					// text, or shows no_track, so a title already on screen is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getCurrentPosition();
					String timeText;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						timeText = TimeFormat.format(seekPos);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while this
				// playlist is playing; the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar bar) {}

					@Override public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Service missing or holding another playlist: seeking is disabled, the times and
			// title are reset, blinking stops, and the list redraws so no row shows as playing.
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

	private void savePlaylistToManager() {
		// The current playlist reaches the manager through the same static slot as in
		// expandPlaylist, so it is set before the SAVE intent starts the service.
		Intent saveIntent = new Intent("com.sampledev.mysetig.Audio369673.PlaylistManager.action.SAVE", null, this, Audio369673_PlaylistManager.class);
		saveIntent.putExtra("com.sampledev.mysetig.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio369673_PlaylistManager.setPendingPlaylist(playlist);
		startService(saveIntent);
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		// Does nothing while currentTimeView is null; otherwise the label is made visible, so a
		// stop during a hidden phase does not leave it hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		// Both indicators are driven by the stored preferences.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Blanks the six info fields and the scroll position before a track info listener fills them.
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
	 * Nothing to do: onPrepareDialog fills the info views from the fields when showDialog runs.
	 */
	void updateTrackInfoViews() {}

	/**
	 * Ends the pending info request, as showTrackInfo does.
	 */
	void updateTrackInfoPanel() {
		pendingTask = null;
		pendingItem = null;
	}

	/*
	 * Overrides
	 */

	@Override public final void onTrackClick(int trackIndex) {
		// Negative indexes are ignored; any other index goes to playTrack, which checks it against
		// the adapter.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// Builds the menu only for a valid index. The menu item id carries the index, and the
		// group chooses the action.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a non-null item, and the ringtone entry only on a
				// device with a phone.
				menu.add(GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369673_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		// Checked against the "material" name through the shared static resolver.
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the write-settings screen, a pending request is retried through
		// setSoundWithPermission, which may still ask for storage permission. Without access the
		// request is dropped.
		if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onClick(View view) {
		// Each control maps to one action. Play sends the current index to the service. Prev and
		// next go through the service only when it holds this playlist; otherwise they move the
		// local index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
		// ALL_TRACKS and back to OFF.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prefetchCount = 0;
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					svcIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(svcIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Moves only the local current index; nothing plays until play is pressed.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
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
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track and goes to the superclass. Every handled group
		// returns true, even when its action finds no playlist, item or service.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Records the item and opens the progress dialog; onPrepareDialog for that dialog chooses
		// a loader by item type and starts it.
		if (groupId == GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.source.isStream();
					pendingItem = selected;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
			case GROUP_RINGTONE:
				// Without write-settings access the system screen is requested first; with it, the
				// storage permission check comes next. Notification and alarm follow the same
				// steps.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQ_SET_RINGTONE, itemId);
					} else {
						requestWriteSettings(REQ_SET_RINGTONE, itemId);
					}
				}
				return true;
			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQ_SET_NOTIFICATION, itemId);
					} else {
						requestWriteSettings(REQ_SET_NOTIFICATION, itemId);
					}
				}
				return true;
			case GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQ_SET_ALARM, itemId);
					} else {
						requestWriteSettings(REQ_SET_ALARM, itemId);
					}
				}
				return true;
			case GROUP_SHARE:
				// Shares text built by buildNowPlayingText for the chosen track; the app's default
				// name replaces an empty text.
				if (shareMenuEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String songTitle = buildNowPlayingText(selected);
							String shareText = songTitle.length() == 0
									? getString(R.string.listening_to, AppInfo.getDefaultName(this, themeColor)) : songTitle;
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				return true;
			// Group 11 downloads a non-stream, downloadable track through the cache. A
			// PendingIntent for AudioService's PLAY action goes with the request; it carries the
			// track index, the playlist id, the manager's action prefix, the title and a
			// PendingIntent that loads the playlist file. Without a bound cache service, the same
			// data goes to AudioCacheService in a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.source.isStream()) {
						// Two codes from IdGenerator.next keep the play and load PendingIntents
						// apart. PendingIntent.getService returns an existing intent for an equal
						// Intent with the same code.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.lormebex.mysetig.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_MANAGER_PREFIX", Audio369673_PlaylistManager.getActionsPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lormebex.mysetig.extra.TITLE", title);
						}
						Intent loadIntent = Audio369673_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.lormebex.mysetig.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Shows an error toast and stops when no PendingIntent could be created.
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.download(selected.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			// Group 12 downloads the same kind of track with no autoplay, directly when the cache
			// service is bound and by a DOWNLOAD intent otherwise.
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.source.isStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(selected.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.lormebex.mysetig.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Group 13 cancels a download, but only while the cache service is bound.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
						return true;
					}
				}
				return true;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Groups 16 and 17 pause or stop only when the chosen index is the current track
				// of the playlist the service holds, and they turn prefetch off first.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.prefetchCount = 0;
					audioService.setPrefetchEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.prefetchCount = 0;
					audioService.setPrefetchEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 18:
				// Group 18 seeks to the start when the track is current in the service's playlist,
				// and resets the cached download progress to 0 when the cache service is bound;
				// the list redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.prefetchCount = 0;
						audioService.setPrefetchEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setDownloadProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setDownloadProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Group 19 deletes the cached file, directly or through a DELETE intent when the
				// cache service is unbound.
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteFile(selected.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.lormebex.mysetig.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.lormebex.mysetig.extra.FROM_URI", selected.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		// The order matters. The controls are inflated and their listeners set before the saved
		// title is restored, because setTrackTitle looks up the title view. The playlist is then
		// loaded, expanded or built. applyThemeColors runs last, so the tints reach the inflated
		// controls.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio369673_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getDefaultColor(this);
		}
		boolean restoringInfo;
		if (savedInstanceState != null) {
			restoringInfo = savedInstanceState.getBoolean(STATE_INFO_SHOWING);
			showingTrackInfo = restoringInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			// A saved pending item means info was still loading, so it counts as restoring the
			// info dialog for the load below.
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoringInfo = true;
			}
			infoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
			infoYear = savedInstanceState.getString(STATE_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		} else {
			restoringInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is loaded from the saved file, or
		// expanded when PLAYLIST_NOT_LOADED comes back. Otherwise the playlist is built right away
		// from the resource arrays and shown.
		if (!Audio369673_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369673_track_types, R.array.Audio369673_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A maximum age of 86400000 ms (24 hours) applies normally, and 0 while the info
				// dialog is restored.
				loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander filledBuilder = builder.fromResources(this, R.array.Audio369673_track_files,
						R.array.Audio369673_track_titles,
						R.array.Audio369673_track_descriptions,
						R.array.Audio369673_track_types);
				filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledBuilder.shuffleMode = getShuffleMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.id = getClass().getName();
				playlist = filledBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// When the manager is busy, this instance waits for its broadcast. On a fresh start
			// the flags are computed here, since there is no saved state to restore them from.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369673_track_types, R.array.Audio369673_track_files);
			}
			if (Audio369673_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override protected Dialog onCreateDialog(int id) {
		// The info dialog keeps its inflated view in infoDialogView for onPrepareDialog and
		// onSaveInstanceState. Cancelling the progress dialog cancels the running task and removes
		// the dialog, so the next showDialog builds a new one.
		switch (id) {
			case DIALOG_TRACK_INFO:
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action with its icon, or removed when sharing is hidden.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is applied now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected void onDestroy() {
		// Cancels a running info task and drops the service reference before the superclass tears
		// down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true. The two shuffle entries change the mode but leave handled
		// false, so they are also passed to the superclass.
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position and playback state, then asks the manager to rebuild
				// the playlist from the resource arrays.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Prefers the service's now-playing text, unless it is no_track, with the track's
				// uri added when it is shareable. Otherwise the local current item is used, and
				// the app's default name replaces an empty result.
				String songTitle = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						songTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (songTitle.length() > 0) {
							songTitle = songTitle + " ";
						}
						songTitle = songTitle + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					songTitle = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = songTitle.length() == 0
						? getString(R.string.listening_to, AppInfo.getDefaultName(this, themeColor)) : songTitle;
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override protected void onPause() {
		// The list position and playback state are saved on every pause, so onRestart and a later
		// onCreate can restore them.
		super.onPause();
		savePlaybackState();
		retainedState = false;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each of the artist, album, year, shoutcast and description rows
		// shows only when its text is non-empty. For the progress dialog, the loader is started
		// here. A stream gets a network metadata task unless its uri equals lastBadHtml, an asset
		// gets a tag reader on its file descriptor, and anything else is fetched by uri.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && infoDialogView != null) {
				TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string.
					textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling before layout would have no content to move.
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.source.isStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						NetworkInfoTask metadataTask = new NetworkInfoTask(new NetworkInfoTask.Listener() {
							@Override public void onResult(ItemResult metadata) {
								showTrackInfo(item, metadata);
							}
						});
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					// A uri equal to lastBadHtml shows the info dialog right away with empty
					// metadata.
					showTrackInfo(item, ItemResult.empty());
					return;
				}
				this.pendingItem = item;
				TrackTagsListener resultListener = new TrackTagsListener() {
					// The tag listener clears the pending request, removes the progress dialog,
					// takes the tag title or falls back to the item title, and shows the info
					// dialog with the artist, album and year found.
					@Override public void onTagsLoaded(String title, String artist, String album, String year) {
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						infoTitle = title != null && title.length() > 0 ? title : item.title;
						infoAlbum = album;
						infoArtist = artist;
						infoYear = year;
						infoShoutcast = "";
						infoDescription = item.description;
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					LocalInfoTask loaderTask = new LocalInfoTask(resultListener);
					pendingTask = loaderTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Asset paths are the playlist folder and the uri joined by a slash, as in
						// "folder/track.mp3"; with no folder the uri alone is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						loaderTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override public final void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									showTrackInfo(item, ItemResult.empty());
								}
							});
						}
						return;
					}
				}
				FetchInfoTask loaderTask = new FetchInfoTask(resultListener);
				pendingTask = loaderTask;
				loaderTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to load, so the progress dialog is removed
			// again.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override public final void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches each stored mode; repeat falls back to the off
		// entry for any other value.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem thisItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (thisItem != null) {
					thisItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem thisItem = repeatSubmenu.findItem(id);
				if (thisItem != null) {
					thisItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A granted result applies the sound for the stored index; a denied or empty result only
		// clears the pending request.
		switch (requestCode) {
			case REQ_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	@Override protected void onRestart() {
		// For expandable playlists, checks the manager's status on return: EXPANDED triggers
		// another expansion, and SAVED reloads the file with a maximum age of 24 hours.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio369673_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainedState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The in-flight track, if any, is saved under STATE_GETTING_TRACK_INFO, and onCreate treats a restored
	 * one as a restore of the info dialog. The scroll position is read from the live view only
	 * while the dialog shows; otherwise the key is not written and onCreate reads 0.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_INFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_INFO_SCROLL_Y, infoScrollY);
			}
		}
		savedInstanceState.putString(STATE_INFO_TITLE, infoTitle);
		savedInstanceState.putString(STATE_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(STATE_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(STATE_INFO_YEAR, infoYear);
		savedInstanceState.putString(STATE_INFO_SHOUTCAST, infoShoutcast);
		savedInstanceState.putString(STATE_INFO_DESCRIPTION, infoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
		savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override protected void onStart() {
		// Binds with the START action only when no bind is done or in flight. Each receiver is
		// created and registered only when its field is null, so a second start without a stop
		// does not register it twice.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lormebex.mysetig.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			// Service broadcasts: state, now-playing text, position, track change and error.
			IntentFilter filter = new IntentFilter("com.lormebex.mysetig.broadcast.STATE_CHANGED");
			filter.addAction("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lormebex.mysetig.broadcast.POSITION_CHANGED");
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lormebex.mysetig.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls up to date, whether the service is already bound or not yet.
		updatePlaybackUi();
	}

	@Override protected void onStop() {
		// For expandable playlists, saves the list unless the manager is busy saving or expanding.
		// It then cancels the cache task, unbinds, and unregisters the three receivers that
		// onStart registered.
		super.onStop();
		if (playlistExpandable && !Audio369673_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToManager();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are cleared so that the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopProgress();
		stopTitleBlink();
	}

	@Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the control bar color unchanged; the text color goes to
		// applyThemeColors, where -1 means the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override protected void onUserLeaveHint() {}

	@Override protected void setContentView() {
		// The base class calls this to set the layout; onCreate then finds the music_controls stub
		// and the recycler in audio_main.
		setContentView(R.layout.audio_main);
	}

	/*
	 * Broadcast handlers
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lormebex.mysetig.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lormebex.mysetig.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both take the manager's current playlist, apply the stored modes,
		 * merge the service's position, redraw and update the indicators; LOADED also saves the
		 * list back and refreshes the controls. NOT_LOADED starts an expansion. Only ERROR reaches
		 * the status switch, where ERROR_EXPANDING stops the spinner.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local list is replaced: the service is updated only when it
				// is set and holds either no list or the same playlist as the old local one.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio369673_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylistToManager();
					if (updateService) {
						// updateService is true only when audioService was non-null, so no null
						// check is needed here.
						audioService.setPlaylist(playlist);
						audioService.prefetchCount = 0;
					}
					playbackDebugEnabled();
					updatePlaybackUi();
					progressDebugEnabled();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
					isCacheSyncEnabled();
				}
				return;
			}
			if ("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio369673_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.prefetchCount = 0;
					}
					isCacheSyncEnabled();
				}
				// The spinner stops even when the manager returned no playlist.
				stopProgress();
				return;
			}
			if (!"com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.sampledev.mysetig.Audio369673.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusDescription = intent.getStringExtra("com.sampledev.mysetig.PlaylistManager.extra.STATUS");
				if (statusDescription != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
					// other text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusDescription);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED drives the
		 * buttons, blinking and title, POSITION_CHANGED the seek bar, NOW_PLAYING_TEXT_CHANGED the
		 * title, and ERROR puts its message in the title.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.lormebex.mysetig.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lormebex.mysetig.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must name an AudioService.State; valueOf throws for any other
				// value, including null.
				switch (AudioService.State.valueOf(stateName)) {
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
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop, a shown track title is blanked, while no_track is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						playbackDebugEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the list, so the rows' playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.lormebex.mysetig.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lormebex.mysetig.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				progressDebugEnabled();
				return;
			}
			if ("com.lormebex.mysetig.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingDebugEnabled();
				String nowPlayingText = intent.getStringExtra("com.lormebex.mysetig.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track, and a stopped service blanks a shown title
				// instead of replacing it.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra("com.lormebex.mysetig.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the files on disk for
	 * every playlist item, and returns true when any record changed, so onPostExecute redraws the
	 * list. With a service it also sets the current track's status from the player, marks playing
	 * or streaming records of other tracks STOPPED, and starts queued downloads when progressive
	 * download is enabled.
	 */
	final class CacheSyncTask extends AsyncTask {
		/** Do not solely rely on this reference, as it may be null. */
		Audio369673 activity;

		@Override protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean pdownEnabled = CachePrefs.isProgressiveDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, current becomes AudioItem.empty(),
					// which is what each item's matches call compares against.
					AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String fromUri = playlistItem.uri;
							boolean isCurrent = playlistItem.matches(current);
							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// A record marked downloaded is unmarked when caching is off or
								// its file is missing. A record with status DOWNLOADED but no flag
								// is marked downloaded when the file exists, or reset to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(fromUri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status state = cacheItem.status;
								if (pdownEnabled && state == CacheItem.Status.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.source.isStream()) {
										activity.cacheService.downloadFile(playlistItem.uri);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isSamePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									result = true;
								}
							}
							if (isSamePlaylist && isCurrent) {
								CacheItem.Status state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.Status.STREAMING;
									} else {
										state = CacheItem.Status.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// record as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(fromUri, state);
								result = true;
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are brought in line with the
					// disk; play status is left alone.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String fromUri = playlistItem.uri;
							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(fromUri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return new Boolean(result);
		}

		@Override protected final void onCancelled() {}

		@Override protected final void onPostExecute(Object resultObject) {
			// The list redraws only when the pass changed something and was not cancelled.
			Boolean result = (Boolean) resultObject;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * Track info listeners. None of them is wired up; the dialog code above uses its own callbacks.
	 */

	static final class ShoutcastDownloadListener implements NetworkInfoTask.DownloadCallback {
		final Audio369673 audio;
		final AudioItem item;

		ShoutcastDownloadListener(Audio369673 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onSuccess(ItemResult metadata) {
			this.audio.showTrackInfo(this.item, metadata);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only error codes -3 and -1 store the html in lastBadHtml; other codes leave it as it
			// was.
			if (errorCode != -3 && errorCode != -1)
				return;

			this.audio.lastBadHtml = html;
		}
	}

	static final class TrackInfoLoadListener implements TrackInfoCallback {
		private final Audio369673 audio;
		private final AudioItem item;

		TrackInfoLoadListener(Audio369673 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			this.audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			this.audio.clearTrackInfo();
			this.audio.infoTitle = this.item.title;

			if (trackInfo != null) {
				this.audio.infoArtist = trackInfo.artist;
				this.audio.infoAlbum  = trackInfo.album;
				this.audio.infoYear   = trackInfo.year;
			} else {
				this.audio.infoArtist = "";
				this.audio.infoAlbum  = "";
				this.audio.infoYear   = "";
			}

			this.audio.infoShoutcast = "";
			this.audio.infoDescription = this.item.description;
			this.audio.updateTrackInfoViews();
			this.audio.showingTrackInfo = true;
			this.audio.updateTrackInfoPanel();
			this.audio.showDialog(DIALOG_TRACK_INFO);
		}

	}

	static final class TrackInfoFallback implements Runnable {
		private final Audio369673 audio;
		private final AudioItem item;

		TrackInfoFallback(Audio369673 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			this.audio.clearTrackInfo();
			this.audio.updateTrackInfoPanel();
			this.audio.infoTitle = this.item.title;
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
			this.audio.infoShoutcast = "";
			this.audio.infoDescription = this.item.description;
			this.audio.updateTrackInfoViews();
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(DIALOG_TRACK_INFO);
		}

	}

	static final class TrackInfoErrorToast implements Runnable {
		private final Audio369673 audio;

		TrackInfoErrorToast(Audio369673 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Removes the progress dialog and shows the unable_to_get_track_info message as a long
			// toast.
			this.audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
