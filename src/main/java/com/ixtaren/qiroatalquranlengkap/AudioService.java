package com.ixtaren.qiroatalquranlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist in the background through MediaPlayer, with a notification while it
 * plays. Driven by the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and by its bound screen; reports
 * state, position, now-playing text, track changes and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String PREFIX = "com.ixtaren.qiroatalquranlengkap.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL = "audio_playback";

	/** The running service, which the playlist managers' static calls reach. */
	private static volatile AudioService instance;

	/**
	 * The track that a play started without a valid index begins at, and that a pending auto-play
	 * plays once its playlist is loaded.
	 */
	public int startTrackIndex;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private LocalBroadcastManager broadcasts;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	/** Whether the playlist with pendingPlaylistId is played at startTrackIndex when it is loaded. */
	private boolean autoPlay;
	private String pendingPlaylistId;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
		// Cleared in onDestroy; volatile, so worker threads calling the static methods see the
		// current value.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent acts as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// A new playlist id is loaded first; the same id, or no id, plays from the playlist
			// already held.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				loadAndPlay(id, index, intent);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				// Reset so that onPrepared does not seek the new track to the old track's
				// position.
				playlist.currentPosition = 0;
				startTrack();
			} else {
				// When advance returns false, NEXT stops playback and the service.
				stop();
			}
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			playlist.currentPosition = 0;
			startTrack();
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/** Asks the playlist's manager to load it; onPlaylistLoaded then plays the track. */
	private void loadAndPlay(String id, int index, Intent intent) {
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without a load intent the PLAY is dropped and no pending state is set.
		if (load == null) {
			return;
		}
		// Set before sending, so a load reported at any later time finds them.
		pendingPlaylistId = id;
		startTrackIndex = index;
		setAutoPlay(true);
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			broadcastNowPlaying(title);
		}
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load clears auto-play; the pending id and index stay, but nothing plays.
			setAutoPlay(false);
		}
	}

	/** Called by a playlist manager, on its worker thread, with the playlist it has loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			// Posted to the main looper, so the playlist and the player are only touched on the
			// main thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A load for another playlist, or one after auto-play was cleared, is ignored.
					// Clearing it first means a second report of the same load plays nothing.
					if (service.autoPlay && loaded.id.equals(service.pendingPlaylistId)) {
						service.setAutoPlay(false);
						service.setPlaylist(loaded);
						service.play(service.startTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist it has expanded: the
	 * service's playlist, when it is that one, is replaced by it, at the track that the service holds.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if (service != null && expanded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Playlist current = service.playlist;
					if (expanded.isSameAs(current)) {
						int index = expanded.indexOf(current.getCurrentItem());
						// If the current item is not in the expanded list, the expanded playlist
						// keeps its own index and position.
						if (index != -1) {
							expanded.setCurrentIndex(index);
							expanded.currentPosition = current.currentPosition;
						}
						// The player is not restarted; the current track keeps playing.
						service.setPlaylist(expanded);
					}
				}
			});
		}
	}

	/**
	 * Plays the track, resumes it when it is the paused one; an invalid index means the current track, or startTrackIndex.
	 * The kept position is the paused or restored track's: another track, or a resumed one, drops it.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// E.g. index -1 with current index 2 plays track 2; with no valid current index,
			// startTrackIndex is used.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startTrackIndex;
		}
		// The same index and track while prepared: a paused track resumes and a playing one is
		// left alone. areSame matters because the playlist may have been replaced.
		if (prepared && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			if (state == PlaybackState.Paused) {
				player.start();
				// Resuming continues from the player's own position, so the saved one is dropped.
				playlist.currentPosition = 0;
				setState(PlaybackState.Playing);
			}
			return;
		}
		// From Stopped the kept position survives, and onPrepared seeks to it.
		if (!isStopped()) {
			playlist.currentPosition = 0;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/** Prepares and then plays the playlist's current track. */
	private void startTrack() {
		// The old player is released first, so at most one MediaPlayer exists.
		release();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		setState(PlaybackState.Preparing);
		broadcastNowPlaying(getNowPlayingText());
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// E.g. folder "audio" and uri "001.mp3" give "audio/001.mp3". openFd only opens
				// assets stored uncompressed; a compressed one throws IOException and fails the
				// track.
				AssetFileDescriptor asset = getAssets().openFd(folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// The player holds its own reference after setDataSource, so closing here does not
				// stop playback.
				asset.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A kept position is applied once, then cleared.
		if (playlist.currentPosition > 0) {
			mp.seekTo(playlist.currentPosition);
			playlist.currentPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			playlist.currentPosition = 0;
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
	}

	/** The current track could not be played: ERROR, then Stopped. */
	private void fail() {
		String title = currentItem != null ? currentItem.title : "";
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
		stop();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			// Kept on the playlist; onPrepared seeks to it if the track is prepared again, and
			// stop clears it.
			playlist.currentPosition = player.getCurrentPosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		if (playlist != null) {
			playlist.currentPosition = 0;
		}
		setState(PlaybackState.Stopped);
		// Also ends the service; a bound screen keeps it alive until it unbinds.
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is cleared even when there is no player, so position and duration read -1.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Kept in step with the playlist's own copy of the state.
			playlist.playbackState = newState;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		showNotification();
	}

	private void broadcastNowPlaying(String text) {
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
	}

	private void broadcast(Intent intent) {
		broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** In the foreground with a notification while preparing or playing; a paused track's notification stays, removable. */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists only updates its name, so this can run on
			// every state change.
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(playlist.title).setContentText(getNowPlayingText()).setShowWhen(false);
		// Without an owner class, tapping the notification does nothing.
		if (playlist.ownerClass != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		// Called again on every state change to update the notification.
		startForeground(R.id.audio_playback_notification, builder.build());
		if (state == PlaybackState.Paused) {
			// Out of the foreground while paused, so the system may stop the service.
			stopForeground(false);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; what plays goes on until the next PLAY, STOP or track end. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the service's state; nothing is played or stopped.
			playlist.playbackState = state;
		}
	}

	/** Whether a PLAY for a playlist not yet loaded is still to be played when it is. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** Whether the track plays from the network. */
	public boolean isStreaming() {
		// currentItem is never null while prepared, since startTrack sets it before the player is
		// prepared.
		return prepared && currentItem.showsUrl();
	}

	/** Whether a track is prepared (playing or paused). */
	public boolean hasTrack() {
		return prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title, or "". */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	/** In milliseconds; -1 without a track. */
	public int getPosition() {
		// Also -1 while preparing.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 without a track. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			// Ignored while preparing; a start position goes in playlist.currentPosition instead.
			player.seekTo(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
