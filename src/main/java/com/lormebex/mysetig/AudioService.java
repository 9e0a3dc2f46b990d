/*
 * Plays one track at a time from the current Playlist, keeping a MediaPlayer, its state and the
 * playlist's current index in step. Start intents arrive in onStartCommand and are routed to play,
 * pause, stop or advance. A PLAY for a playlist not yet held is parked until a manager calls
 * onPlaylistLoaded, or dropped on that manager's failure broadcast. Every playback change goes
 * through setState, which mirrors it into the playlist and broadcasts it.
 */
package com.lormebex.mysetig;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it (ServiceBinder) and send it
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT start intents; it reports through local broadcasts and
 * holds a foreground notification while playing.
 */
public class AudioService extends Service
{
	/**
	 * Player state; its name() is broadcast and read back with valueOf().
	 */
	public enum State
	{
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION = "com.lormebex.mysetig.audio.action.";
	private static final String BROADCAST = "com.lormebex.mysetig.broadcast.";
	private static final String EXTRA = "com.lormebex.mysetig.extra.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls; used on the main thread. */
	private static AudioService instance;

	/** Tracks fetched ahead; the screens reset it to 0. */
	public int prefetchCount;

	/**
	 * Set in onCreate; every broadcast and the pending receiver go through it.
	 */
	private LocalBroadcastManager broadcastManager;
	private State state = State.Stopped;
	private Playlist playlist;
	/** Set when the playlist was expanded since it was handed over. */
	private boolean playlistStale;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer. The getters that touch player check
	 * it, since MediaPlayer rejects those calls before preparation.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** A PLAY waiting for its playlist to be loaded. */
	private String pendingPlaylistId;
	/**
	 * Paired with pendingPlaylistId; endPendingLoad clears only the id, so the index is read
	 * before that call.
	 */
	private int pendingTrackIndex;
	private BroadcastReceiver pendingLoadReceiver;

	/**
	 * Called by a playlist manager on its worker thread after a load: plays the track of a PLAY
	 * that was waiting for this playlist.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		// Posted to the main looper because the manager calls from its worker thread, while the
		// service's fields are used on the main thread.
		new Handler(Looper.getMainLooper()).post(() ->
		{
			AudioService service = instance;
			// A load of any other playlist, or one arriving after the wait was dropped, is
			// ignored.
			if (service != null && loaded != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id))
			{
				int index = service.pendingTrackIndex;
				// Clearing the wait first means a second load of the same playlist does not
				// restart playback.
				service.endPendingLoad();
				service.setPlaylist(loaded);
				service.play(index);
			}
		});
	}

	/**
	 * Called by a playlist manager with the expanded playlist: the player's copy of it is out of
	 * date until a screen hands over the expanded one, so a PLAY for it reloads.
	 */
	static void onPlaylistExpanded(final Playlist expanded)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			AudioService service = instance;
			// isSamePlaylist decides; the expansion of another playlist leaves the flag alone.
			if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded))
			{
				service.playlistStale = true;
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		endPendingLoad();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder for each bind, wrapping this service for the screens.
		return (new ServiceBinder<Object>(this));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With START_NOT_STICKY, the system does not restart the service with a null intent after
		// killing it.
		String action = intent.getAction();
		if (getPlayAction().equals(action))
		{
			onPlay(intent);
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null)
			{
				// Steps back, then starts that track afresh even if it is the one already playing.
				// With no playlist, playCurrent stops.
				playlist.previous();
			}
			playCurrent();
		}
		else if (getNextAction().equals(action))
		{
			// Same path a finished track takes, but passing MANUAL where completion passes
			// AUTOMATIC; how each moves is up to Playlist.next.
			advance(Playlist.AdvanceReason.MANUAL);
		}
		// Unknown actions fall through and are ignored.
		return (START_NOT_STICKY);
	}

	public String getPlayAction()
	{
		return (ACTION + "PLAY");
	}

	public String getPauseAction()
	{
		return (ACTION + "PAUSE");
	}

	public String getStopAction()
	{
		return (ACTION + "STOP");
	}

	public String getPreviousAction()
	{
		return (ACTION + "PREVIOUS");
	}

	public String getNextAction()
	{
		return (ACTION + "NEXT");
	}

	/**
	 * Pre-loading of the next track: every screen turns it off, so none is done.
	 */
	public void setPrefetchEnabled(boolean enabled)
	{
	}

	public State getState()
	{
		return (state);
	}

	public Playlist getPlaylist()
	{
		return (playlist);
	}

	/**
	 * Replaces the playlist (null clears it); the track playing goes on.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		playlistStale = false;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public boolean isTrackLoaded()
	{
		return (prepared);
	}

	/**
	 * In ms, -1 when no track is loaded.
	 */
	public int getDuration()
	{
		// Example: before onPrepared, or after stop, both getters give -1 instead of calling into
		// the player.
		return (prepared ? player.getDuration() : -1);
	}

	/**
	 * In ms, -1 when no track is loaded.
	 */
	public int getCurrentPosition()
	{
		return (prepared ? player.getCurrentPosition() : -1);
	}

	public void seekTo(int ms)
	{
		if (prepared)
		{
			player.seekTo(ms);
			// Ignored until prepared, so a seek during Preparing is lost.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	/**
	 * Title of the track being played, "" when there is none.
	 */
	public String getNowPlayingText()
	{
		return (nowPlayingText);
	}

	public boolean isPlaying()
	{
		return (state == State.Playing);
	}

	public boolean isPaused()
	{
		return (state == State.Paused);
	}

	public boolean isStopped()
	{
		return (state == State.Stopped);
	}

	public boolean isStreaming()
	{
		return (currentItem != null && currentItem.source.isStream());
	}

	/**
	 * The track being played or paused; null when stopped.
	 */
	public AudioItem getCurrentItem()
	{
		return (currentItem);
	}

	/**
	 * A PLAY naming another playlist (or this one after it was expanded) first has its playlist
	 * loaded through PLAYLIST_LOAD_INTENT.
	 */
	private void onPlay(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Example: holding playlist A, a PLAY naming B waits for B's load. A PLAY naming A plays
		// at once unless A was expanded. A PLAY without an id plays in the held playlist.
		if (playlistId != null && (playlistStale || playlist == null || !playlistId.equals(playlist.id)))
		{
			awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"),
					intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
		}
		else
		{
			play(index);
		}
	}

	private void awaitPlaylist(String playlistId, int index, String managerPrefix, PendingIntent loadIntent)
	{
		// Only one wait at a time: a new PLAY drops the earlier wait and its receiver.
		endPendingLoad();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		// Listens only for failure; success arrives through onPlaylistLoaded, not a broadcast.
		pendingLoadReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				endPendingLoad();
			}
		};
		// The prefix is joined straight to "broadcast.", so it must carry its own trailing
		// separator; for example "p." gives "p.broadcast.ERROR".
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(pendingLoadReceiver, filter);
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled load intent means no load will come, so the wait is dropped at once.
			endPendingLoad();
		}
	}

	private void endPendingLoad()
	{
		// Can be called with nothing pending; it then only clears the id.
		pendingPlaylistId = null;
		if (pendingLoadReceiver != null)
		{
			broadcastManager.unregisterReceiver(pendingLoadReceiver);
			pendingLoadReceiver = null;
		}
	}

	/**
	 * Plays the track at index; -1 means the current track, or the first. The track already
	 * loaded is resumed when paused and left alone otherwise.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		if (index == -1)
		{
			// Example: a current index of -1, as when nothing has played, gives 0, the first
			// track.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// Set before starting, so the playlist points at this track even when it is already
		// playing and nothing else changes.
		playlist.setCurrentIndex(index);
		// The same track while Playing or Preparing falls through both branches and is left alone.
		if (state == State.Stopped || !item.matches(currentItem))
		{
			start(item);
		}
		else if (state == State.Paused)
		{
			// The player is prepared here, since Paused is reached only from Playing.
			player.start();
			setState(State.Playing);
			showNotification();
		}
	}

	private void advance(Playlist.AdvanceReason reason)
	{
		if (playlist != null)
		{
			playlist.next(reason);
		}
		playCurrent();
	}

	/**
	 * Starts the playlist's current track afresh, or stops when there is none.
	 */
	private void playCurrent()
	{
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item != null)
		{
			start(item);
		}
		else
		{
			stop();
		}
	}

	private void start(AudioItem item)
	{
		// Releasing first keeps a single MediaPlayer alive and resets prepared, so the getters
		// give -1 until the new track is ready.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title;
		player = new MediaPlayer();
		// The listener is called on the looper of the thread that created the player, the main one
		// here, so it can touch state directly.
		player.setOnPreparedListener(mp ->
		{
			prepared = true;
			mp.start();
			setState(State.Playing);
			showNotification();
		});
		// Each finished track moves on by itself; when the playlist gives no current item,
		// playCurrent stops the service.
		player.setOnCompletionListener(mp -> advance(Playlist.AdvanceReason.AUTOMATIC));
		player.setOnErrorListener((mp, what, extra) ->
		{
			fail();
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener and skip to the next track.
			return (true);
		});
		try
		{
			if (item.isAsset())
			{
				// Asset tracks live under the playlist's folder in assets; openFd throws an
				// IOException for an asset it cannot open as a descriptor, caught below.
				try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri))
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}
			// Returns at once; playback starts in the prepared listener.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A bad source stops the service and reports the track, and the broadcasts below are
			// skipped.
			fail();
			return;
		}
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		// Preparing is set after TRACK_CHANGED, so listeners see the new track before the state
		// change.
		setState(State.Preparing);
	}

	private void pause()
	{
		// Ignored in any other state, Preparing included.
		if (state == State.Playing)
		{
			player.pause();
			// Removes the notification; it comes back when play resumes.
			stopForeground(true);
			setState(State.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		stopForeground(true);
		setState(State.Stopped);
		// stopSelf ends the started state; a service with screens still bound stays alive until
		// they unbind.
		stopSelf();
	}

	/**
	 * Stops, then reports the track that could not be played (after STATE_CHANGED, so the
	 * screens keep the message in view).
	 */
	private void fail()
	{
		// Read before stop, which clears currentItem; an untitled track is named by its uri.
		String name = currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, name)));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Cleared even with no player, so the getters report -1 after any release.
		prepared = false;
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			// Mirrored into the playlist, so it carries the state wherever it is read.
			playlist.playerState = newState;
		}
		// PLAYER_TYPE is always 0 from this service.
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent)
	{
		// Receivers' filters must include CATEGORY_DEFAULT to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Goes foreground with a notification whose tap opens the playlist's owner screen.
	 */
	private void showNotification()
	{
		// Channels exist only from Android O on; creating one that already exists only updates its
		// name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		try
		{
			if (playlist != null)
			{
				// playlist.id is taken as an activity class name, and the fromNotification extra
				// tells that screen where it was opened from.
				Intent open = new Intent(this, Class.forName(playlist.id)).putExtra("fromNotification", true);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
				// its extras on each call.
				builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		catch (ClassNotFoundException e)
		{
			// No owner screen to open: the notification has no tap action.
		}
		// The same id on each call, so the notification is replaced rather than stacked.
		startForeground(NOTIFICATION_ID, builder.build());
	}
}
