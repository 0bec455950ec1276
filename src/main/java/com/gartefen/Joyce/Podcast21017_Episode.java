package com.gartefen.Joyce;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Shows a single podcast episode with playback and download controls.
 */
public class Podcast21017_Episode extends SherlockActivity {

	/**
	 * Flag that determines whether or not to enable download.
	 */

	private static boolean downloadEnabled = false;

	/**
	 * Flag that determines whether or not to enable share.
	 */

	private boolean shareEnabled = false;

	/**
	 * The playlist for these tracks.
	 */
	private Playlist playlist;

	/**
	 * The ID of the playlist title string.
	 */
	int titleId = -1;

	/**
	 * The current track. -1 if not set.
	 */
	private int trackIndex = -1;

	/**
	 * The default play mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * The handler.
	 */
	private final Handler handler = new Handler();

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	static private ActionBarHelper.IconLoader iconLoader = new ActionBarHelper.IconLoader();

	/**
	 * Audio service connection.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		/**
		 * Service has been connected.
		 */
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Runs once the bind from onStart or startPlayback completes. It reconciles this
			// activity's playlist with the one the service already holds before any track state is
			// read from the service.
			audioService = (AudioService) ((ServiceBinder) service).getService();

			if (audioService != null) {
				serviceBound = true;
				
				setupSeekBar();
				
				if (playlist != null) {
					// We already have a playlist
					Playlist currentPlaylist = audioService.getPlaylist();

					// If the service has no playlist or an empty one, it takes ours. Saving
					// right after setPlaylist makes the service's track indexes refer to this
					// playlist from now on.
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						// Set the playlist for the audio service
						audioService.setPlaylist(playlist);
						audioService.savePlaylist();
					}
					else if (playlist.isCompatibleWith(currentPlaylist)) {
						// Adopts the service's own playlist object when the two are equivalent.
						// From here on the activity and the service share one object, so current
						// index and state are seen identically by both.
						playlist = currentPlaylist;
					}
					else if (currentPlaylist.getPlayState() == AudioService.PlayState.Preparing || currentPlaylist.getPlayState() == AudioService.PlayState.Playing
					    || currentPlaylist.getPlayState() == AudioService.PlayState.Paused) {
						// There is something currently playing - better to just
						// leave it alone
					}
					else {
						// Different playlists - better to just use the one
						// we're on for this activity
						audioService.setPlaylist(playlist);
						audioService.savePlaylist();
					}

					// The goto item depends on audioService, which was still null when the menu
					// was first prepared.
					invalidateOptionsMenu();

					// If the audio service was paused, we should restore the
					// blink
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playState == AudioService.PlayState.Paused) {
						// First, see if it's the right file
						AudioItem playlistCurrentItem = playlist.getCurrentItem();
						// The blink is restored only when the paused item in the service is the
						// same item as the playlist's current one. Matching indexes alone could
						// belong to a different file.
						if (playlistCurrentItem != null && playlistCurrentItem.isSameItem(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					// If we don't currently have a playlist, see if the audio
					// service does
					Playlist currentPlaylist = audioService.getPlaylist();
					// With no playlist of our own, the service's playlist is adopted only if it
					// uses player type 2 and its owner class name equals this class, or this class
					// name contains its owner tag. This keeps another screen's playlist from being
					// shown here.
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						// There is a current playlist; check the player type
						if (audioService.getPlayerType() == 2) {
							// See if the playlist belongs to this activity
							String tag = Podcast21017_Episode.this.getClass().getName();
							if (tag.equals(currentPlaylist.getOwnerClassName()) || tag.contains(currentPlaylist.getOwnerTag())) {
								// Load this playlist
								playlist = currentPlaylist;

								// Set the current track
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		/**
		 * Service has been disconnected.
		 */
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * AudioCache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();

			cacheBound = true;

			if (cacheService != null) {
				cacheService.requestCache("Podcast21017_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						refreshStatus(item.getUri());

						// If we are not currently playing this item, update the
						// progress
						boolean isCurrent = false;

						// Preferably we have an active audio service
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								// Check if the track has changed
								isCurrent = audioService.getTrackIndex() == trackIndex;
							}
						}

						if (!isCurrent) {
							updateProgressFor(item.getUri());
						}
					}

					updateDownloadMenu();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};


	/**
	 * ID of the dialog built by the dialog factory.
	 */
	private static final int DIALOG_DEFAULT_ID = 0;

	/**
	 * If the service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * If service binding is pending.
	 */
	private boolean serviceBindRequested = false;

	private boolean cacheBound = false;

	private boolean cacheBindRequested = false;

	private SeekBar seekBar;

	private TextView currentTimeText;

	private TextView totalTimeText;

	private TextView statusText;

	/**
	 * The audio service.
	 */
	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Intent receiver for audio service broadcasts.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Intent receiver for file download broadcasts.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Intent receiver for cache service broadcasts.
	 */
	private AudioCacheServiceReceiver cacheReceiver;


	/**
	 * The buttons view.
	 */
	private View buttonsView;

	/**
	 * The play button.
	 */
	private ImageButton playButton;

	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * The background image.
	 */
	private ImageView backgroundImage;

	/**
	 * Current state of the blink timer.
	 */
	private boolean blinkOn;

	/**
	 * Task to blink the time text.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		// Each tick applies blinkOn and then flips it, so the time text alternates between visible
		// and invisible.
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Runnable to update the progress bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// This is the one-second refresh loop. It reschedules itself only while the service is
			// playing, so a pause ends the loop and setupSeekBar restarts it. Once onStop has
			// cleared seekBar, the next run returns without rescheduling.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrent = false;

				boolean playingCurrentPlaylist = false;

				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					playingCurrentPlaylist = true;
				}

				// Check if current track
				if (playingCurrentPlaylist && audioService.getTrackIndex() == trackIndex) {
					isCurrent = true;
				}

				// Only the track shown here moves the seek bar. Another track playing from the
				// same playlist leaves the displayed position alone.
				if (isCurrent) {
					// Update the progress bar if this is the right track it's
					// playing
					int position = audioService.getPosition();

					// Zero or negative positions are shown as 0:00.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Still playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Play button click listener.
	 */
	private final class PlayClickListener implements android.view.View.OnClickListener {
		/**
		 * Handle a button click.
		 * 
		 * @param v
		 *          The clicked-on view.
		 */
		public final void onClick(View v) {
			play(playMode);
		}
	}

	/**
	 * Pause button click listener.
	 */
	private final class PauseClickListener implements android.view.View.OnClickListener {
		/**
		 * Handle a button click.
		 * 
		 * @param v
		 *          The clicked-on view.
		 */
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast21017);

		// Set the status text colour
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				// If the colour cannot be parsed, the layout's colour is kept.
				statusTextView.setTextColor(Color.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e) {
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Look up the title ID
		if (titleId == -1) {
			// The -1 sentinel means the title lookup happens once per instance.
			titleId = ActionBarHelper.findIndex(this, "com.gartefen.Joyce.Podcast21017");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, true, iconLoader.getIcon(this, "list"));
			if (titleId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
			}
			else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast21017_background_image);
		}

		if (savedInstanceState != null) {
			// The restored index is loaded in onStart, once the playlist has been fetched from the
			// manager.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}


		if ((playlist != null) && (trackIndex == -1)) {
         Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast21017_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		ActivityTracker.onCreate(this);

		// Set the volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	protected void onStart() {
		super.onStart();


		ActivityTracker.onStart(this);
      
		if (playlist == null){
         playlist = Podcast21017_PlaylistManager.getCurrentPlaylist();

         playlist = Podcast21017_PlaylistManager.getCurrentPlaylist();
      }


		// A restored or already loaded index takes priority over the intent's TRACK_INDEX. An
		// intent value of -1 loads nothing.
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		// Read the default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(Podcast21017_Episode.this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startServiceIntent = new Intent("com.gartefen.Joyce.audio.action.START", null, getApplicationContext(), AudioService.class);
			// This player type 2 is the value checked in onServiceConnected and in the
			// STATE_CHANGED receiver.
			startServiceIntent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent startServiceIntent = new Intent("com.gartefen.Joyce.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio player receiver
		if (audioReceiver == null) {
			// The receivers are registered in onStart and unregistered in onStop. Nulling the
			// fields in onStop is what allows registration to happen again.
			IntentFilter intentFilter = new IntentFilter("com.gartefen.Joyce.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.gartefen.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gartefen.Joyce.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gartefen.Joyce.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gartefen.Joyce.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register downloader receiver
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Register cache receiver
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.gartefen.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.gartefen.Joyce.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.gartefen.Joyce.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.gartefen.Joyce.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.gartefen.Joyce.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// Re-acquires the seek bar view that onStop cleared.
		setupSeekBar();
	}

	protected void onResume() {
		super.onResume();

		ActivityTracker.onResume(this);
	}

   @Override
   protected void onNewIntent(Intent intent) {

      if (intent != null) {
         // setIntent is needed so that onStart, which reads getIntent(), sees the new TRACK_INDEX.
         this.setIntent(intent);
 
         // If the manager has no playlist, the current one is kept.
         Playlist nextPlaylist = Podcast21017_PlaylistManager.getCurrentPlaylist();
         if (nextPlaylist != null) {
            this.playlist = nextPlaylist;
         }

         int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (newTrackIndex != -1) {
            loadTrack(newTrackIndex);
         }
      }
   }

	protected void onPause() {

		ActivityTracker.onPause(this);

		super.onPause();

	}

	protected void onStop() {
		super.onStop();

		// Save the cache
		if (cacheService != null) {
			// The cache is saved directly while bound. Otherwise a SAVE_CACHE request is sent with
			// the same file name.
			cacheService.saveCache("Podcast21017_cache.dat");
		}
		else {
			// If we don't have the cache service hooked up, do an async save
			Intent intent = new Intent("com.gartefen.Joyce.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

			intent.putExtra("com.gartefen.Joyce.extra.FILENAME", "Podcast21017_cache.dat");

			startService(intent);
		}

		// Unbind from the audio service
		if (serviceBound || serviceBindRequested) {
			// Unbinding resets both flags and drops the service reference, so callbacks and menus
			// treat the service as absent until the next bind.
			unbindService(audioConnection);

			serviceBound = false;
			serviceBindRequested = false;

			audioService = null;
		}

		// Unbind from the cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);

			cacheBound = false;
			cacheBindRequested = false;

			cacheService = null;
		}

		// Unregister audio player receiver
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		// Unregister download receiver
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		// Unregister cache receiver
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);

			cacheReceiver = null;
		}
		// The blink starts again when the service connects on the next start.
		stopBlink();
		// Both views are looked up again on demand. Leaving seekBar null is also what stops
		// progressUpdater from rescheduling itself.
		statusText=null;
		seekBar=null;
		ActivityTracker.onStop(this);
	}

	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (backgroundImage != null) {
			// Releases the background drawable so its image is not kept alive by a destroyed view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		// Back always finishes this activity after notifying the tracker, instead of delegating to
		// the default handling.
		finish();
	}

	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save this activity's state
		outState.putInt("Track", trackIndex);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share text is built once, when the menu is created, from the track displayed at that
		// moment.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();

				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");

					String shareText = "";
					String title = getTitle().toString();
					String artist = null;
					String album = null;
					String date = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							title = item.getTitle();
							artist = item.getArtist();
							album = item.getAlbum();
							date = item.getDate();

							boolean haveArtist = (artist != null && artist.length() > 0);
							boolean haveAlbum = (album != null && album.length() > 0);
							boolean haveDate = (date != null && date.length() > 0);

							// Details are appended in parentheses, comma-separated, and missing
							// parts are skipped. For example, title T with artist A, album B and a
							// date gives "T (A, B, <date>)". With only a date it gives "T
							// (<date>)". A date that cannot be parsed is dropped.
							if (haveArtist || haveAlbum || haveDate) {
								title += " (";

								if (haveArtist) {
									title += artist;

									if (haveAlbum) {
										title += ", " + album;
									}

									if (haveDate) {
										Date itemDate = DateParser.parse(date);
										if (itemDate != null) {
											title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
											    | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (haveAlbum) {
									title += album;

									if (haveDate) {
										Date itemDate = DateParser.parse(date);
										if (itemDate != null) {
											title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
											    | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (haveDate) {
									Date itemDate = DateParser.parse(date);
									if (itemDate != null) {
										title += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
										    | DateUtils.FORMAT_SHOW_DATE);
									}
								}

								title += ")";
							}

							// When a playlist exists but has no item at trackIndex, shareText
							// stays empty.
							shareText = title + " " + item.getUri();
						}
					}
					else {
						shareText = title;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			// Get rid of the share button if it's not enabled
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(menuInflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the goto track item
		if (gotoTrackItem != null) {
			// The goto item is visible only when the service plays this playlist, it has a current
			// track, and that track is not the one displayed.
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			}
			else {
				boolean playingCurrentPlaylist = false;
				int currentTrackIndex = -1;

				playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();

				gotoTrackItem.setVisible(playingCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		}

		// If download is enabled, update the download/delete buttons
		if (downloadEnabled && cacheService != null && this.playlist != null) {
			String uri = getCurrentUri();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean cacheable = false;

			if (audioItem != null) {
				// cacheable means the item is cacheable and not yet cached; the download and
				// cancel items depend on it.
				cacheable = audioItem.isRemote() && !cacheService.isCached(uri);
			}

			if (downloadItem != null) {
				downloadItem.setVisible(cacheable && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(cacheable && isDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.preferences:

				Intent prefIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefIntent);

				handled = true;
				break;

			case R.id.download: {
				if (cacheService != null) {
					// Start the download
					cacheService.download(getCurrentUri(), false, false);
				}
				else {
					// If we don't have the cache service hooked up, do an
					// async download
					Intent downloadIntent = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}

				handled = true;
				break;
			}
			case R.id.cancel_download: {
				// Cancelling needs the bound service. Without it, the tap is consumed with no
				// effect.
				if (cacheService != null) {
					// Cancel the download
					cacheService.cancelDownload(getCurrentUri());
				}

				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();

					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}
			case R.id.stop: {
				// Stop is requested only when the service holds this playlist, and it is sent as a
				// STOP action rather than a direct call.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.gartefen.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);

					startService(intent);
				}

				handled = true;
				break;
			}
			case R.id.rewind: {
				if (isPlayingThisPlaylist()) {
					// Rewinding also stores 0 as the cached position of the playlist's current
					// item. The seek bar is only reset when that item is the one displayed.
					audioService.seekTo(0);

					// Update the cache position
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							cacheService.setProgress(currentItem.getUri(), 0);
						}
					}

					// Update the seek bar
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				handled = true;
				break;
			}
			case R.id.delete: {
				if (cacheService != null) {
					// Delete the cached file
					cacheService.deleteCache(getCurrentUri());
				}
				else {
					// If we don't have the cache service hooked up, do an
					// async delete
					Intent deleteIntent = new Intent("com.gartefen.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());

					startService(deleteIntent);
				}

				handled = true;
				break;
			}
			default: {
				handled = ActionBarHelper.handleMenuItem(this, item);

				if (!handled) {
					handled = super.onOptionsItemSelected(item);
				}
			}
		}

		return handled;
	}

	/**
	 * An item is added only if its id is not already present, so each id appears at most once.
	 */
	private static void addContextItem(ContextMenu contextMenu, int itemId, int stringId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, stringId);
		}
	}

	/**
	 * Ids 11 to 19 must match onContextItemSelected: 11 download and play, 12 download, 13 cancel,
	 * 14 stream, 15 play in the default mode, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);

		if (contextMenu != null) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// If this is a cacheable item
			if (cacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
					if (downloadEnabled && canDownload(getCurrentUri())) {
						addContextItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
						addContextItem(contextMenu, 12, R.string.audio_context_menu_download);
					}

					if (isDownloading(getCurrentUri())) {
						addContextItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Add stream as an option if not streaming, downloading,
					// downloaded or playing
					String uri = getCurrentUri();
					CacheItem.CacheState cacheState = null;
					boolean canStream = false;

					if (cacheService != null) {
						cacheState = cacheService.getStatus(uri);
					}

					// Streaming is offered only when the URI is not already streaming,
					// downloading, downloaded, playing or paused.
					if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED
					    && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED) {
						canStream = true;
					}

					if (canStream) {
						addContextItem(contextMenu, 14, R.string.audio_context_menu_stream);
					}

					// Add pause and stop as options
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {
					// Show the streaming options
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addContextItem(contextMenu, 15, R.string.audio_context_menu_play);
					}

					// Add pause and stop as options
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// Add straight playing option if the audio service is not
					// bound
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addContextItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only when the seek bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addContextItem(contextMenu, 18, R.string.audio_context_menu_rewind);
				}

				if (cacheService.isCached(getCurrentUri())) {
					addContextItem(contextMenu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case 12: {
				if (cacheService != null) {
					// Start the download
					cacheService.download(getCurrentUri(), false, false);
				}
				else {
					// If we don't have the cache service hooked up, do an
					// async download
					Intent downloadIntent = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}

				handled = true;
				break;
			}
			case 11: {
				if (cacheService != null) {
					// Start the download and play it afterwards
					cacheService.download(getCurrentUri(), false, true);
				}
				else {
					// If we don't have the cache service hooked up, do an
					// async download
					Intent downloadIntent = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", true);

					startService(downloadIntent);
				}

				handled = true;
				break;
			}

			case 13: {
				if (cacheService != null) {
					// Cancel the download
					cacheService.cancelDownload(getCurrentUri());
				}

				handled = true;
				break;
			}
			case 14: {
				play(PlayMode.STREAM);

				handled = true;
				break;
			}
			case 15: {
				play(playMode);

				handled = true;
				break;
			}

			case 16: {
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}

				handled = true;
				break;
			}
			case 17: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.gartefen.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);

					startService(intent);
				}

				handled = true;
				break;
			}
			case 18: {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);

					// Update the cache position
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							cacheService.setProgress(currentItem.getUri(), 0);
						}
					}

					// Update the seek bar
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				handled = true;
				break;
			}
			case 19: {
				if (cacheService != null) {
					// Delete the cached file
					cacheService.deleteCache(getCurrentUri());
				}
				else {
					// If we don't have the cache service hooked up, do an
					// async delete
					Intent deleteIntent = new Intent("com.gartefen.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());

					startService(deleteIntent);
				}

				handled = true;
				break;
			}
			default: {
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}

		return handled;
	}

	/**
	 * Get the seek bar, looking it up if needed.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private boolean isPlayingThisPlaylist() {
      if(audioService!= null && playlist != null){
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
      }else{
         return false;
      }
	}

	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
	}


	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_DEFAULT_ID:
				dialog = DialogFactory.createDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Returns false with no cache service. Queued, downloading, downloaded and playing states also
	 * block a new download.
	 */
	private boolean canDownload(String uri) {
		boolean canDownload = false;

		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(uri);

			if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
			    && state != CacheItem.CacheState.PLAYING) {
				canDownload = true;
			}
		}

		return canDownload;
	}

	private boolean isDownloading(String uri) {
		boolean isDownloading = false;

		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(uri);

			// A queued download counts as downloading here.
			isDownloading = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
		}

		return isDownloading;
	}

	/**
	 * Pause playback.
	 */
	private void pausePlayback() {
		// Pauses only when the displayed track is the one playing. The cache entry is marked
		// PAUSED before the PAUSE action is sent.
		if (audioService != null && playlist != null) {
			boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;

			if (playingCurrent) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}

				Intent intent = new Intent("com.gartefen.Joyce.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

				startService(intent);
			}
		}
	}

	/**
	 * Get the current progress of the seek bar.
	 * 
	 * @return The current progress of the seek bar, or 0 if not set.
	 */
	private int getSeekProgress() {
		int progress = 0;

		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}

		return progress;
	}

	/**
	 * Play back for a given play mode.
	 * 
	 * @param playMode
	 *          The play mode.
	 */
	private void play(PlayMode playMode) {
		// Does nothing unless the playlist can play the displayed track. The playlist is handed to
		// the service and saved before PLAY is sent, so the TRACK_INDEX extra indexes this
		// playlist.
		if (playlist != null && playlist.selectTrack(trackIndex)) {
			// Hand this playlist to the audio service
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.savePlaylist();
				audioService.setPlayRequested(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				// There are three routes: local or directly playable items play at once; cacheable
				// items play from the cache; items not yet cached are streamed or downloaded.
				// Items that need an external player, or that are not cacheable, fall through with
				// no action.
				if (audioItem.isLocal() || audioItem.isAsset()) {
					Intent intent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					intent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);

					// The seek bar progress is in milliseconds. It is sent as SEEK_TO and also
					// stored as the cached position, so a later play resumes from the same point.
					int progress = getSeekProgress();
					intent.putExtra("com.gartefen.Joyce.extra.SEEK_TO", progress);

					if (cacheService != null) {
						cacheService.setProgress(audioItem.getUri(), progress);
					}

					updateStatus(CacheItem.CacheState.PLAYING);
					startPlayback(intent);
				}
				else {
					if (!audioItem.getSourceType().isLiveStream() && audioItem.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isCached(audioItem.getUri())) {
								// Play the cached file
								Intent intent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								intent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);

								int progress = getSeekProgress();
								intent.putExtra("com.gartefen.Joyce.extra.SEEK_TO", progress);

								cacheService.setProgress(audioItem.getUri(), progress);

								// Keep the streaming status if this file is still being
								// streamed, otherwise show playing
								if (audioService != null
								    && isCurrentUri(audioService.getCurrentItem().getUri())
								    && audioService.isStreaming()) {
									updateStatus(CacheItem.CacheState.STREAMING);
								}
								else {
									updateStatus(CacheItem.CacheState.PLAYING);
								}

								startPlayback(intent);
							}
							else {
								// We haven't downloaded the file
								if (playMode == PlayMode.STREAM) {
									// Stream the file
									Intent intent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

									intent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);

									int progress = getSeekProgress();
									intent.putExtra("com.gartefen.Joyce.extra.SEEK_TO", progress);

									cacheService.setProgress(audioItem.getUri(), progress);

									// Keep the playing status if this file is already
									// playing from a file, otherwise show streaming
									if (audioService != null
									    && isCurrentUri(audioService.getCurrentItem().getUri())
									    && audioService.isPlayingFile()) {
										updateStatus(CacheItem.CacheState.PLAYING);
									}
									else {
										updateStatus(CacheItem.CacheState.STREAMING);
									}

									startPlayback(intent);
								}
								else if (canDownload(audioItem.getUri())) {
									// Download
									String uri = audioItem.getUri();

									if (uri != null && uri.length() > 0) {
										if (ConnectivityChecker.isExternalStorageAvailable()) {
											// The seek position is stored before the download
											// starts, so the cache holds it when the download
											// completes.
											cacheService.setProgress(audioItem.getUri(), getSeekProgress());

											// Start the download
											boolean success = cacheService.download(uri, false, true);

											if (!success) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Get the current download or stream URI.
	 */

	private String getCurrentUri() {
		// Returns "" without a playlist or an item at trackIndex. isCurrentUri rejects empty
		// strings, so broadcasts never match in that case.
		String uri = "";

		if (playlist != null && playlist.getItem(trackIndex) != null) {
			uri = playlist.getItem(trackIndex).getUri();
		}

		return uri;
	}

	private boolean isCurrentUri(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}


	/**
	 * Update the status text view.
	 * 
	 * @param state
	 *          The status.
	 */

	private void updateStatus(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Show a status message.
	 * 
	 * @param message
	 *          The status message.
	 */

	private void showStatus(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Load a track into the display.
	 * 
	 * @param newTrackIndex
	 *          The index of the track to load.
	 */

	private void loadTrack(int newTrackIndex) {
		// An index with no item is ignored and the displayed track stays as it was.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(newTrackIndex);

			if (audioItem != null) {
				// Set the track index
				trackIndex = newTrackIndex;

				String title = audioItem.getTitle();
				String description = audioItem.getDescription();
				String date = "";
				String artist = "";

				if (audioItem.getDate() != null && audioItem.getDate().length() > 0) {
					Date itemDate = DateParser.parse(audioItem.getDate());

					Date now = new Date();

					if (itemDate != null) {
						// The date is shown relative to now with one-minute resolution
						// (MINUTE_IN_MILLIS). For example, an item dated three hours ago shows an abbreviated "3
						// hours ago" style string, depending on locale.
						date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						// Could not parse date, just set it to string contents
						date = audioItem.getDate();
					}
				}

				// Set the text
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The label is 1-based. trackIndex 0 in a 12-item playlist gives x_of_y with 1
					// and 12.
					String trackString = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());

					if (trackTextView != null) {
						trackTextView.setText(trackString);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					if (description != null) {
						descriptionTextView.setText(description);
					}
					else {
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				if (artist != null && artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// The saved cache position is shown first. setupSeekBar below replaces it with the
				// live position when this track is the one playing.
				refreshStatus(audioItem.getUri());
				updateProgressFor(audioItem.getUri());

				// The item duration is in seconds while the seek bar works in milliseconds. For
				// example, 90 s gives a total time label from formatDuration(90) and a max of
				// 90000.
				if (audioItem.getDuration() > 0) {
					setTotalTime(FormatUtils.formatDuration(audioItem.getDuration()));

					if(getSeekBar()!=null){
   					seekBar.setMax(audioItem.getDuration() * 1000);
            }
				}


				updateGotoItem();
				updateDownloadMenu();

				if (audioService != null) {
					setPlayButtons(audioService.isPlaying());


					// This mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a track
					// loaded while the service is active shows the same play, pause, blink and
					// status.
					AudioService.PlayState currentState = audioService.getPlayState();

					// Refresh playback state
					if (currentState == AudioService.PlayState.Playing) {
						setupSeekBar();
						stopBlink();
						updateStatus(getCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (currentState == AudioService.PlayState.Paused) {
						startBlink();
						updateStatus(CacheItem.CacheState.PAUSED);
					}
					else if (currentState == AudioService.PlayState.Stopped) {
						resetSeekBar();
						stopBlink();
						updateStatus(getCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (currentState == AudioService.PlayState.Preparing) {
						stopBlink();

						// If this is not cached, show buffering
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);

							if (currentItem != null) {
								if (currentItem.isRemote()) {
									if (cacheService == null || !cacheService.isCached(currentItem.getUri())) {
										// The buffering message is shown only for cacheable items
										// not yet in the cache. Cached files need no buffering.
										showStatus(getString(R.string.buffering));
									}
								}
							}
						}
					}

				}

			}
		}
	}

	/**
	 * Update the visibility of the "goto current" menu item.
	 */

	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean showCurrent = (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && (playlist == null || playlist.getCurrentIndex() != trackIndex));

			// The menu is invalidated only when visibility actually changes, which avoids
			// rebuilding it on every call.
			if (currentVisible != showCurrent) {
				gotoTrackItem.setVisible(showCurrent);

				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Update the download menu based on the current cache state.
	 */

	private void updateDownloadMenu() {
		// If there is no cache service or no playlist
		if (cacheService == null || playlist == null) {
			boolean hasChanged = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				hasChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				hasChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				hasChanged = true;
			}

			// The same rule applies here: the menu is invalidated only if some item changed.
			if (hasChanged) {
				invalidateOptionsMenu();
			}
		}
		else {
			String uri = getCurrentUri();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean cacheable = false;

			if (audioItem != null) {
				cacheable = audioItem.isRemote() && !cacheService.isCached(uri);
			}

			boolean hasChanged = false;

			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean showDownload = (cacheable && canDownload(uri));

				if (currentVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					hasChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean showCancel = (cacheable && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

				if (currentVisible != showCancel) {
					cancelDownloadItem.setVisible(showCancel);
					hasChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean showDelete = cacheService.isCached(getCurrentUri());

				if (currentVisible != showDelete) {
					deleteItem.setVisible(showDelete);
					hasChanged = true;
				}
			}

			if (hasChanged) {
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Get the cache state of a file.
	 * 
	 * @param filename
	 *          The filename to get the state for.
	 * @param notStartedState
	 *          The state to return if it has not been started (whose status is not available).
	 */

	private CacheItem.CacheState getCacheState(String filename, CacheItem.CacheState notStartedState) {
		// With no cache service the state counts as NONE. NONE is replaced by the caller's
		// default, so getCacheState(uri, PLAYING) for an unknown URI returns PLAYING.
		CacheItem.CacheState state;

		if (cacheService != null) {
			state = cacheService.getStatus(filename);
		}
		else {
			state = CacheItem.CacheState.NONE;
		}


		if (state == CacheItem.CacheState.NONE) {
			state = notStartedState;
		}

		return state;
	}

	/**
	 * Refresh the status of a file.
	 * 
	 * @param filename
	 *          The filename to refresh the status for.
	 */

	private void refreshStatus(String filename) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(filename);

			updateStatus(state);
		}
	}

	/**
	 * Show the saved playback position of a file on the seek bar.
	 * 
	 * @param filename
	 *          The filename to show the position for.
	 */

	private void updateProgressFor(String filename) {
		if (cacheService != null) {
			int currentPosition = cacheService.getProgress(filename);
			// Only positive positions are applied. A 0 leaves the seek bar and label as they were.
			if (currentPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(currentPosition);

					setCurrentTime(FormatUtils.formatTime(currentPosition));
				}
			}
		}
	}

	/**
	 * Reset the progress bar.
	 */

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Set up the progress bar.
	 */

	private void setupSeekBar() {
		// The view is looked up on every call because onStop clears seekBar. The rest waits for
		// audioService, so the call from onStart only re-acquires the view; onServiceConnected
		// calls this again once bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean playingThisPlaylist = false;
			boolean isCurrent = false;

			if (playlist != null) {
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			}

			if (playingThisPlaylist) {
				// Update the progress bar if this is the right track it's
				// playing
				isCurrent = (audioService.getTrackIndex() == trackIndex);
			}

			// While the service has this track prepared, both max and progress come from the
			// service in milliseconds. Otherwise the position saved in the cache is shown, or 0.
			if (audioService.isPrepared() && isCurrent) {

				// Update seek bar max
				seekBar.setMax(audioService.getDuration());
				// Update the current position
				int position = audioService.getPosition();

				if (position > 0) {
					seekBar.setProgress(position);

					setCurrentTime(FormatUtils.formatTime(position));
				}
				else {
					seekBar.setProgress(0);

					setCurrentTime("0:00");
				}

				// Update the total time
				int duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTime(FormatUtils.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}

				// Reset the timer
				if (audioService.isPlaying()) {
					// Starts the one-second loop in progressUpdater.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// See if there is a current position
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (cacheService != null && audioItem != null) {
					int currentPosition = cacheService.getProgress(audioItem.getUri());
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);

						setCurrentTime(FormatUtils.formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// A drag only seeks the player when this track is the one playing. The label and
			// cached position are always updated, so a later play starts from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Seek if the user moved the slider
					if (fromUser && audioService != null) {
						boolean playingThisPlaylist = false;
						boolean isCurrent = false;

						if (playlist != null) {
							playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						}

						if (playingThisPlaylist) {
							// Only seek the player if this is the track it's
							// playing
							isCurrent = (audioService.getTrackIndex() == trackIndex);
						}

						if (isCurrent) {
							audioService.seekTo(progress);
						}

						setCurrentTime(FormatUtils.formatTime(progress));

						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			// The pause button is shown only when the service is playing this exact track of this
			// playlist.
			boolean isPlaying = audioService.isPlaying() && (playingThisPlaylist && isCurrent);

			setPlayButtons(isPlaying);
		}
	}

	/**
	 * Set whether the buttons view is in "playing" state.
	 * 
	 * @param playing
	 *          If true, show the pause button. If false, show the play button.
	 */

	private void setPlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The whole buttons area acts as whichever button is visible.
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Set the total time displayed.
	 * 
	 * @param time
	 *          The total time string.
	 */

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Set the current time displayed.
	 * 
	 * @param time
	 *          The current time string.
	 */

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Start the audio player service and bind to it.
	 * 
	 * @param startPlayerIntent
	 *          The intent to start it with.
	 */

	private void startPlayback(Intent startPlayerIntent) {
		// The service is started before binding. A started service keeps playing after onStop
		// unbinds, which a bind-only service would not do.
		startService(startPlayerIntent);

		// When already bound, onServiceConnected will not fire again, so the seek bar is refreshed
		// directly instead.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(startPlayerIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * The broadcast receiver for audio player broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Get information about what sort of intent it is
			String action = intent.getAction();

			if ("com.gartefen.Joyce.broadcast.STATE_CHANGED".equals(action)) {
				// Get broadcast parameters
				String stateString = intent.getStringExtra("com.gartefen.Joyce.extra.STATE");

				int playerType = intent.getIntExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("com.gartefen.Joyce.extra.CURRENT_ITEM");

				// A state change is applied only for player type 2 and only when the service's
				// current item is the item shown here. Any other change resets this screen to its
				// stopped look.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
				    && currentItem.isSameItem(playlist.getCurrentItem())) {
					// stateString must be a PlayState constant name. Enum valueOf throws on any
					// other value.
					AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);

					setPlayButtons((state == AudioService.PlayState.Playing));

					if (state == AudioService.PlayState.Playing) {
						setupSeekBar();
						stopBlink();
						updateStatus(getCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlayState.Paused) {
						startBlink();
						updateStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlayState.Stopped) {
						resetSeekBar();
						stopBlink();
						updateStatus(getCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlayState.Preparing) {
						stopBlink();

						// If this is not cached, show buffering
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null) {
								if (audioItem.isRemote()) {
									if (cacheService == null || !cacheService.isCached(audioItem.getUri())) {
										showStatus(getString(R.string.buffering));
									}
								}
							}
						}
					}

					if (AudioService.PlayState.valueOf(stateString) == AudioService.PlayState.Playing) {
						updateGotoItem();
					}
				}
				else {
					// Could be different playlist and track number has
					// changed
					resetSeekBar();
					setPlayButtons(false);
					stopBlink();
				}
			}
			else if ("com.gartefen.Joyce.broadcast.POSITION_CHANGED".equals(action)) {
				// Get broadcast parameters
				String filename = intent.getStringExtra("com.gartefen.Joyce.extra.FILE");

				// Refresh playback state
				if (isCurrentUri(filename)) {
					// Positions are milliseconds. They are also written to the cache, so reopening
					// this track shows where playback reached.
					int seekPosition = intent.getIntExtra("com.gartefen.Joyce.extra.SEEK_POSITION", 0);

					// Update progress
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);

						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}

					// Update the cache
					if (cacheService != null) {
						cacheService.setProgress(filename, seekPosition);
					}
				}
			}
			else if ("com.gartefen.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.gartefen.Joyce.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.gartefen.Joyce.extra.TRACK_INDEX", -1);
				// Follows the service to its new track. loadTrack ignores an index that has no
				// item.
				if (newTrackIndex != trackIndex) {
					// Show the new track
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.gartefen.Joyce.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while bound to the service.
				if (audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * The broadcast receiver for file downloader service broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Get information about what sort of intent it is
			String action = intent.getAction();

			if ("com.gartefen.Joyce.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Get broadcast parameters
				String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.gartefen.Joyce.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.gartefen.Joyce.extra.TOTAL_BYTES", 0);

					// With a known total, progress is shown in kilobytes. The bar hides itself
					// once progress reaches the total. With an unknown total of 0, only the byte
					// count text is shown.
					if (total > 0) {
						showStatus(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						int progressKB = FormatUtils.toKilobytes(progress);
						int totalKB = FormatUtils.toKilobytes(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							downloadProgress.setVisibility((progressKB < totalKB) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						showStatus(FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu();
				}
			}
			else if ("com.gartefen.Joyce.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateStatus(CacheItem.CacheState.CANCELLED);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();
				}
			}
			else if ("com.gartefen.Joyce.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE");

					if (error != null && error.length() > 0) {
						showStatus(context.getString(R.string.error_message, error));
					}
					else {
						updateStatus(CacheItem.CacheState.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * The broadcast receiver for audio cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Get information about what sort of intent it is
			String action = intent.getAction();

			if ("com.gartefen.Joyce.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");

				// The file name must match the one passed to loadCache and saveCache.
				if (file != null && file.equals("Podcast21017_cache.dat")) {
					updateDownloadMenu();
				}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}


			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.gartefen.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Get broadcast parameters
				String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenu();

					// If autoplay is enabled
					boolean autoPlay = intent.getBooleanExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);

					// Autoplay starts the player without SEEK_TO. The position to resume from is
					// kept in the cache entry instead.
					if (autoPlay) {
						// Start playback
						Intent startPlayerIntent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						updateStatus(CacheItem.CacheState.PLAYING);

						// Update the cache state
						if (fromUri != null && cacheService != null && playlist != null) {
							// -1 marks "no position known" when the service is not bound. In that
							// case only the state is updated.
							int progress = -1;

							if (audioService != null) {
								progress = audioService.getPosition();
							}

							// Cache the position if we have one
							if (progress != -1) {
								cacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.PLAYING);
							}
							else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}

						startPlayerIntent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
						startPlayerIntent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);

						startPlayback(startPlayerIntent);
					}
					else {
						updateStatus(CacheItem.CacheState.DOWNLOADED);

						// Update the cache state
						if (fromUri != null && cacheService != null && playlist != null) {
							int progress = -1;

							if (audioService != null) {
								progress = audioService.getPosition();
							}

							if (progress != -1) {
								// Cache the position if we have one
								cacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showStatus(context.getString(R.string.status_deleted));

					if (handler != null) {
						// The deleted message stays visible for 4500 ms before the real playback
						// or cache status is restored.
						handler.postDelayed(new Runnable() {
							public void run() {
								// Restore status of playing if we can otherwise
								// default
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										updateStatus(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null) {
										updateStatus(cacheService.getStatus(getCurrentUri()));
									}
								}
								else if (cacheService != null) {
									updateStatus(cacheService.getStatus(getCurrentUri()));
								}

								updateDownloadMenu();
							}
						}, 4500);
					}

					Toast.makeText(Podcast21017_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}

			else if ("com.gartefen.Joyce.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Get broadcast parameters
				String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatus(CacheItem.CacheState.CANCELLED);

					updateDownloadMenu();
				}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE");

					if (error != null && error.length() > 0) {
						showStatus(context.getString(R.string.error_message, error));
					}
					else {
						updateStatus(CacheItem.CacheState.ERROR);
					}

					updateDownloadMenu();
				}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.gartefen.Joyce.extra.FILE");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String stateString = intent.getStringExtra("com.gartefen.Joyce.extra.STATUS");

					if (stateString != null) {
						// stateString must be a CacheState constant name. Enum valueOf throws on
						// any other value.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);

						updateStatus(state);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Start blinking the current time text.
	 */
	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stop blinking and leave the current time text visible.
	 */
	private void stopBlink() {
		// The text is forced visible because the blink may have stopped while it was hidden.
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
}
