/*
 * Runs playback as both a started and a bound service: commands arrive as actions in
 * onStartCommand or as direct calls from bound screens. Each new track goes through load, which
 * picks a cached file or the URI, creates an AudioPlayer and waits for onPrepared to start it.
 * setPlayState is the single place the state changes; it copies the state into the playlist and
 * the cache service and broadcasts it. Positions are saved to the cache whenever a prepared player
 * is released, paused or seeked.
 */
package com.gartefen.Joyce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the Playlist the screens hand over, keeping that very object's current index
 * and play state in step with the player. A cached copy of a track is played from its file,
 * anything else is streamed from its URI. State, position, track
 * and errors are broadcast; the hooks below are where the base reports them, and SoundboardService
 * overrides them to stay silent. Getters read volatile fields, so background threads may call them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocus, Focused }

	/**
	 * Action names are this prefix plus a verb; the cases in onStartCommand and the get*Action
	 * methods build them the same way, so both must change together.
	 */
	private static final String ACTION = "com.gartefen.Joyce.audio.action.";
	private static final String EXTRA = "com.gartefen.Joyce.extra.";
	private static final String CHANNEL_ID = "playback";
	/**
	 * One fixed id, so every updateNotification replaces the same foreground notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	volatile PlayState playState = PlayState.Stopped;
	volatile AudioPlayer player;
	AudioFocusHelper audioFocus;
	FocusState focusState = FocusState.NoFocus;
	/**
	 * The screens' own object: the service moves its current index and writes its play state
	 * directly.
	 */
	private volatile Playlist playlist;
	/** The item loaded last (kept after stop), null before the first. */
	private volatile AudioItem currentItem;
	/**
	 * True when the loaded item plays from its URI rather than a cached file; releasePlayer resets
	 * it.
	 */
	private volatile boolean streaming;
	private volatile int playerType;
	/** The user asked for playback; a pause by focus loss keeps it, so regained focus resumes. */
	private volatile boolean playRequested;
	/**
	 * Null until the binding made in onCreate connects, and again after a disconnect; every use
	 * reads it once into a local and checks that.
	 */
	private volatile AudioCacheService cache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocus = new AudioFocusHelper(this);
		// From O on, a notification needs a channel to be shown, so the channel exists before any
		// startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// Binding is asynchronous, so commands that arrive before onServiceConnected run without
		// the cache: they stream and start from the beginning.
		bindService(new Intent("com.gartefen.Joyce.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// The player is released while the cache is still bound, so its last position still
		// reaches the cache before unbindService.
		releasePlayer();
		audioFocus.abandonFocus();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** Restarted after being killed; the null intent of that restart does nothing. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// Unknown actions are ignored.
			switch (action) {
			case ACTION + "PLAY": handlePlay(intent); break;
			case ACTION + "PAUSE": pause(true); break;
			case ACTION + "STOP": stop(); break;
			case ACTION + "SKIP": skip(); break;
			case ACTION + "REWIND": rewind(); break;
			case ACTION + "URL": handleUrl(intent); break;
			case ACTION + "PAUSE_IF_PLAYING": pauseIfPlaying(); break;
			case ACTION + "PLAY_IF_PAUSED": playIfPaused(intent); break;
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The current value is the default, so a bind without PLAYER_TYPE keeps the type set
		// earlier.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	/** Type codes of the service variant; only the soundboard variant defines them (1 and 2). */
	int getServiceTypeOne() {
		return 0;
	}

	int getServiceTypeTwo() {
		return 0;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	/** Next and previous are the skip and rewind actions, so a variant's own strings carry over. */
	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return getRewindAction();
	}

	// ---- Playlist ----

	/** Holds the very object given; null is ignored. */
	public void setPlaylist(Playlist list) {
		if (list != null) {
			playlist = list;
		}
	}

	/** Commits the playlist just set: it takes the service's play state, which it then follows. */
	public void savePlaylist() {
		Playlist list = playlist;
		if (list != null) {
			list.setPlayState(playState);
		}
	}

	public void setPlaylistChanged(boolean changed) {
		// false does nothing; true broadcasts TRACK_CHANGED with the current index.
		if (changed) {
			onQueueChanged();
		}
	}

	/**
	 * Read by onFocusChanged; cleared by a user pause and by stop.
	 */
	public void setPlayRequested(boolean requested) {
		playRequested = requested;
	}

	/** May be null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		// Without a playlist OFF is reported, as getPlaybackOrder reports SEQUENTIAL.
		return list != null ? list.getRepeatMode() : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null) {
			list.setRepeatMode(mode);
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist list = playlist;
		return list != null ? list.getPlaybackOrder() : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	// ---- State ----

	public PlayState getPlayState() {
		return playState;
	}

	public boolean isPlaying() {
		return playState == PlayState.Playing;
	}

	public boolean isPaused() {
		return playState == PlayState.Paused;
	}

	public boolean isStopped() {
		return playState == PlayState.Stopped;
	}

	/** Prepared media is loaded, so position and duration are meaningful. */
	public boolean isPrepared() {
		return playState == PlayState.Playing || playState == PlayState.Paused;
	}

	/** The loaded item comes from the network. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Playing a cached copy, not a stream. */
	public boolean isPlayingFile() {
		// False while preparing or paused, even for a cached track.
		return isPlaying() && !streaming;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** The playlist's current index, -1 when none. */
	public int getTrackIndex() {
		Playlist list = playlist;
		return list != null ? list.getCurrentIndex() : -1;
	}

	/** Never null: AudioItem.empty() before anything was loaded. */
	public AudioItem getCurrentItem() {
		AudioItem item = currentItem;
		return item != null ? item : AudioItem.empty();
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		// Before the first load this is the no_track string; after it, the title or URI, even once
		// stopped.
		return currentItem != null ? getTrackTitle() : getString(R.string.no_track);
	}

	/** The title, else the URI; "" when nothing was loaded. */
	String getTrackTitle() {
		AudioItem item = getCurrentItem();
		// An item with an empty title shows its URI instead.
		return item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
	}

	/** Milliseconds, -1 when no position is known. */
	public int getPosition() {
		AudioPlayer p = player;
		return p != null ? p.getPosition() : -1;
	}

	/** Milliseconds, -1 when nothing is prepared. */
	public int getDuration() {
		AudioPlayer p = player;
		return p != null ? p.getDuration() : -1;
	}

	/** Safe in any state: while preparing the position is applied once prepared, when idle ignored. */
	public void seekTo(int ms) {
		AudioPlayer p = player;
		if (p != null) {
			p.seekTo(ms);
			// While Preparing the player only stores the seek, and no position is broadcast until
			// the seek is applied.
			if (isPrepared()) {
				onProgressChanged(getCurrentItem().getUri(), ms);
			}
		}
	}

	/**
	 * Sets the state everywhere it is kept, the current item's cache state included (Playing is
	 * STREAMING or PLAYING, Paused PAUSED, Stopped STOPPED), and broadcasts it; Playing starts the
	 * player, Paused pauses it.
	 */
	void setPlayState(PlayState state) {
		AudioPlayer p = player;
		// The player acts first; playState, the playlist, the cache and the broadcast follow, so
		// receivers of the broadcast find all of them updated.
		if (p != null && state == PlayState.Playing) {
			p.start();
		} else if (p != null && state == PlayState.Paused) {
			p.pause();
		}
		playState = state;
		Playlist list = playlist;
		if (list != null) {
			list.setPlayState(state);
		}
		AudioCacheService c = cache;
		// Preparing leaves the cache state as it was; load closes the state of the item it leaves
		// on its own.
		if (c != null && currentItem != null && state != PlayState.Preparing) {
			c.setStatus(currentItem.getUri(), state == PlayState.Stopped ? CacheItem.CacheState.STOPPED
					: state == PlayState.Paused ? CacheItem.CacheState.PAUSED
					: streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		}
		// CURRENT_ITEM is null before anything was loaded.
		sendBroadcast(event("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
	}

	// ---- Commands ----

	/**
	 * Plays TRACK_INDEX of the playlist (an invalid index falls back to the current one, else 0).
	 * The track already loaded from the same source is resumed, not restarted; SEEK_TO, or else
	 * the position saved in the cache, is where a new track starts.
	 */
	void handlePlay(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		Playlist list = playlist;
		if (list != null) {
			// Example: without TRACK_INDEX the index is -1, so the current index is used, or 0
			// when that is -1 too; an empty playlist also fails the second check and nothing
			// plays.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			if (!list.isValidIndex(index)) {
				index = Math.max(list.getCurrentIndex(), 0);
			}
			if (list.isValidIndex(index)) {
				// SEEK_TO defaults to -1, which load reads as "start at the saved position".
				play(index, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
			}
		}
	}

	/** Plays the intent's data URI, outside the playlist. */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// Null fields become "", so the URL itself serves as the title; the playlist's index
			// is left as it was.
			load(new AudioItem(url, null, null, null, null, null, 0, AudioItem.SourceType.REMOTE_FILE), -1);
		}
	}

	/** Pauses when playing; a pause by the user (true) also drops the play request. */
	void pause(boolean byUser) {
		if (byUser) {
			playRequested = false;
		}
		// Only a playing player is paused; Preparing and Stopped are left alone.
		if (playState == PlayState.Playing) {
			setPlayState(PlayState.Paused);
			onPlaybackPaused();
		}
	}

	/** Pauses only when playing and keeps the play request, so PLAY_IF_PAUSED or regained focus resume. */
	void pauseIfPlaying() {
		pause(false);
	}

	/** Resumes whatever is paused, a playlist track or a sound started by URL. */
	void playIfPaused(Intent intent) {
		if (playState == PlayState.Paused) {
			// A resume through this path counts as a user request, so a later focus loss and
			// regain resumes again.
			playRequested = true;
			resume();
		}
	}

	void stop() {
		// The player is released before the state becomes Stopped because releasePlayer saves the
		// position only while isPrepared, which reads playState.
		releasePlayer();
		playRequested = false;
		setPlayState(PlayState.Stopped);
		// true also removes the notification.
		stopForeground(true);
		audioFocus.abandonFocus();
		focusState = FocusState.NoFocus;
	}

	void skip() {
		Playlist list = playlist;
		// A skip asks the playlist with AdvanceMode.MANUAL; when it does not move, playback is
		// left as it is.
		if (list != null && list.moveToNext(Playlist.AdvanceMode.MANUAL)) {
			play(list.getCurrentIndex(), -1);
		}
	}

	/** The previous track, or the start of this one when there is none. */
	void rewind() {
		Playlist list = playlist;
		if (list != null && list.moveToPrevious()) {
			play(list.getCurrentIndex(), -1);
		} else {
			seekTo(0);
		}
	}

	/** Requests focus before each playback. */
	void updateFocus() {
		// A refused request leaves focusState unchanged, and callers play regardless.
		if (audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	/** Called by audioFocus: a loss pauses, regained focus resumes what the user asked to play. */
	void onFocusChanged(boolean gained) {
		// Example: a user pause clears playRequested, so focus regained afterwards leaves it
		// paused; a focus loss pauses without clearing it, so the regain resumes.
		focusState = gained ? FocusState.Focused : FocusState.NoFocus;
		if (!gained) {
			pause(false);
		} else if (playRequested && playState == PlayState.Paused) {
			resume();
		}
	}

	private void resume() {
		// Focus is asked for before the player restarts, as load does before preparing.
		updateFocus();
		setPlayState(PlayState.Playing);
		notifyPlaybackStarted();
	}

	private void play(int index, int seekTo) {
		Playlist list = playlist;
		// The index moves before load so the TRACK_CHANGED broadcast there reports it; callers
		// have already checked that the playlist is not null.
		list.setCurrentIndex(index);
		load(list.getItem(index), seekTo);
	}

	private void load(AudioItem item, int seekTo) {
		String uri = item.getUri();
		AudioCacheService c = cache;
		// A cached entry counts only if its file still exists, otherwise the item is streamed; a
		// downloaded file deleted outside the app therefore falls back to the URI.
		String file = c != null && c.isCached(uri) && new File(c.getFilePath(uri)).exists() ? c.getFilePath(uri) : null;
		boolean stream = file == null;
		AudioItem loaded = currentItem;
		// Every load is a play request, so a later focus regain resumes it.
		playRequested = true;
		// Reuse needs a prepared player, the same uri and title, and the same source. A track
		// streamed before its download finished fails the last test and is reloaded from the file,
		// and a track still Preparing is reloaded too.
		if (isPrepared() && item.isSameItem(loaded) && stream == streaming) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			if (playState == PlayState.Paused) {
				resume();
			}
			return;
		}
		// Released before currentItem changes, so the position saved belongs to the outgoing item.
		releasePlayer();
		if (c != null && loaded != null && !item.isSameItem(loaded)) {
			CacheItem.CacheState left = c.getStatus(loaded.getUri());
			// setPlayState(Preparing) does not touch the cache, so the outgoing item's playing
			// state is closed here.
			if (left == CacheItem.CacheState.STREAMING || left == CacheItem.CacheState.PLAYING) {
				c.setStatus(loaded.getUri(), CacheItem.CacheState.STOPPED);
			}
		}
		currentItem = item;
		streaming = stream;
		// Example: a saved progress of 90000 starts the track 90 s in; onCompletion stores 0, so a
		// finished track starts from the beginning next time.
		if (seekTo < 0 && c != null) {
			seekTo = c.getProgress(uri);
		}
		updateFocus();
		setPlayState(PlayState.Preparing);
		sendBroadcast(event("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", getTrackIndex()));
		onTitleChanged(getTrackTitle());
		// Installed before prepare so getPosition, getDuration and seekTo reach it while it
		// prepares.
		AudioPlayer p = new AudioPlayer(this);
		player = p;
		try {
			p.prepare(file != null ? file : uri, seekTo);
		} catch (IOException e) {
			// A failed setDataSource takes the same path as a player error, with a null player.
			onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** Reports the position of prepared media, then drops the player. */
	private void releasePlayer() {
		AudioPlayer p = player;
		if (p != null) {
			// playState, not the player, tells whether there is a position to save.
			if (isPrepared()) {
				onProgressChanged(getCurrentItem().getUri(), p.getPosition());
			}
			player = null;
			p.release();
		}
		streaming = false;
	}

	// ---- Player callbacks ----

	/** The player was prepared (and seeked); setPlayState(Playing) starts it. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlayState(PlayState.Playing);
		notifyPlaybackStarted();
	}

	/** A finished track stops and is saved at position 0; then the hook decides what plays next. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// stop() saves the final position first; 0 then overwrites it before the hook may start
		// the next track.
		stop();
		onProgressChanged(getCurrentItem().getUri(), 0);
		onPlaybackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// mp is null when load failed. Returning true tells MediaPlayer the error was handled, so
		// onCompletion is not called for it.
		stop();
		sendBroadcast(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.audio_error_unable_to_play, getTrackTitle())));
		return true;
	}

	/** Playback started or resumed: the hook updates the notification. */
	void notifyPlaybackStarted() {
		onPlaybackResumed();
	}

	void updateNotification(String text) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		// Each call both keeps the service in the foreground and replaces the notification's text.
		startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).build());
	}

	// ---- Hooks ----

	/** Stores the position (ms) in the cache and broadcasts it. */
	protected void onProgressChanged(String trackId, long progress) {
		AudioCacheService c = cache;
		if (c != null) {
			// A position fits an int for any track shorter than about 24 days.
			c.setProgress(trackId, (int) progress);
		}
		sendBroadcast(event("POSITION_CHANGED").putExtra(EXTRA + "FILE", trackId)
				.putExtra(EXTRA + "SEEK_POSITION", (int) progress));
	}

	/** Advances by the playlist's repeat mode, or stays stopped at the end. */
	protected void onPlaybackCompleted() {
		Playlist list = playlist;
		if (list != null && list.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			// An explicit 0, not -1, makes the next track start at the beginning rather than at
			// its saved position.
			play(list.getCurrentIndex(), 0);
		}
	}

	protected void onPlaybackPaused() {
		// The notification stays up without the playing marker, and the pause position is saved.
		updateNotification(getTrackTitle());
		onProgressChanged(getCurrentItem().getUri(), getPosition());
	}

	protected void onPlaybackResumed() {
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}

	/** The text itself is read through getNowPlayingText. */
	protected void onTitleChanged(String title) {
		sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED"));
	}

	protected void onQueueChanged() {
		sendBroadcast(event("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", getTrackIndex()));
	}

	private static Intent event(String name) {
		// Every event shares this action prefix and the default category.
		return new Intent("com.gartefen.Joyce.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
