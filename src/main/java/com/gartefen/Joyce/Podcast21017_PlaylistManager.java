/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome by broadcast. A LOAD reads a saved playlist file and, if it is fresh, stores it as
 * the static current playlist. An EXPAND builds a fuller playlist from that current one plus
 * string-array resources and replaces it, and a SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * status helpers can read progress from any context. A CANCEL intent is acted on at once by
 * flagging the loader and expander, which the worker checks after its slow steps.
 */
package com.gartefen.Joyce;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21017_PlaylistManager extends IntentService {
	// broadcast action constants

	private static final String BROADCAST_PLAYLIST_LOADED					= "com.gartefen.Joyce.Podcast21017.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED				= "com.gartefen.Joyce.Podcast21017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED				= "com.gartefen.Joyce.Podcast21017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED					= "com.gartefen.Joyce.Podcast21017.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR							= "com.gartefen.Joyce.Podcast21017.PlaylistManager.broadcast.ERROR";

	// action constants
	private static final String ACTION_LOAD = "com.gartefen.Joyce.Podcast21017.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.gartefen.Joyce.Podcast21017.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.gartefen.Joyce.Podcast21017.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.gartefen.Joyce.Podcast21017.PlaylistManager.action.CANCEL";
	
	// extra parameter constants
	private static final String EXTRA_FILENAME = "com.gartefen.Joyce.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.gartefen.Joyce.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gartefen.Joyce.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.gartefen.Joyce.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gartefen.Joyce.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartefen.Joyce.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartefen.Joyce.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartefen.Joyce.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.gartefen.Joyce.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file that holds the persisted status, so getStatus can read it without a
	 * reference to the running service.
	 */
	private static final String PREFS_NAME = "com.gartefen.Joyce.Podcast21017.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so once true it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelRequested;
	/**
	 * broadcastError and the NOT_LOADED broadcast send this value's name, so setStatus must run
	 * before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by all instances and by callers through the static accessors. LOAD and EXPAND replace
	 * it, and EXPAND and SAVE read it, so those two need an earlier successful LOAD or a call to
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast21017_PlaylistManager() {
		super("Podcast21017_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the object writing the file, so it is not marked cancelled.
		// Otherwise a pending or running load or expand is stopped when the service goes away.
		if (!(status == PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
			// the loader is cancelled 
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for cancel request
		if (intent != null) {
			// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
			// worker, so a cancel is handled here instead of waiting its turn in the queue.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stop this service
				stopSelf();
			}	
		}
		
		// The base call still queues every intent, cancel included. The CANCEL branch in
		// onHandleIntent therefore receives it later and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default when the caller gives no max age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// loadPlaylist can return while a cancel was arriving, so the flags are
					// checked before any result is published.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							// send a broadcast that the playlist was loaded 
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(playlist);

							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					} else {
						// send a broadcast that the playlist was NOT loaded 
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why nothing loaded from the status loadPlaylist set,
						// such as STALE or NOT_FOUND.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcastIntent);
					}			
				} else {
					//ERROR_LOADING
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String id = null;
				if (playlist != null) {
					id = playlist.getId();
					// get resource ids for expanding
					int files_rid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					int titles_rid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
					int descriptions_rid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					int trackTypes_rid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename passes this test, so
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// expand this loaded playlist
					Playlist expanded = null;
					// A cancel that came in before expanding starts skips the build entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else { 
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander is kept in the field so that a CANCEL or onDestroy
								// can reach it while build runs.
								expander = new Playlist.PlaylistExpander(
										playlist.getId(), playlist.getTitle());
								if (expander != null) {
									final String[] files = res.getStringArray(files_rid);
									final String[] titles = res.getStringArray(titles_rid);
									final String[] descriptions = res.getStringArray(descriptions_rid);
									final String[] trackTypes = res.getStringArray(trackTypes_rid);

									expanded = expander
											.setBaseUrl(playlist.getBaseUrl())
											.setArtUrl(playlist.getArtUrl())
											.setGenre(playlist.getGenre())
											.setLanguage(playlist.getLanguage())
											.setTracks(
													files, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					
					// build may end early when cancel is called from the main thread, so the
					// expander's own flag is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}					
					
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// send a broadcast that the playlist was expanded
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The current playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(expanded);

							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
							sendBroadcast(bcastIntent);
						}
						
						// Saving reuses the filename of the expand request and sends its own SAVED
						// or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						//ERROR_EXPANDING
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					//ERROR_EXPANDING
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Each load gets a new loader, stored in the field so a cancel can mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(Podcast21017_PlaylistManager.this,
						filename);
				// A cancelled or empty load counts as an error and never reaches the age check.
				if (loader.isCancelled() || loader.isEmpty()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
	
				// check age of playlist
				final long ageMillis = currentTime - loader.timestampMillis;
				// A max age of 0 or less turns the check off. A negative age (modified in the
				// future) counts as stale. Example: with a one-day max of 86,400,000 ms, a file
				// modified 25 hours ago has age 90,000,000, so it is STALE and null is returned.
				// The time is taken before load, so load time does not add to the age.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					// playlist is too stale to be used
					setStatus(PlaylistStatus.STALE);
				} else {
					// toPlaylist is reached only for a fresh playlist. A stale one is never decoded.
					playlist = loader.toPlaylist(Podcast21017_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces the field, so a later cancel or
			// onDestroy acts on this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);			
			if (loader == null) {
				return;
			}
			try {
				// Only a completed save sets SAVED and broadcasts. An IOException falls through to
				// the error path below.
				loader.save(Podcast21017_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//ERROR_SAVING
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);				
	}
	
	private void setStatus(PlaylistStatus new_status) {
		this.status = new_status;
		// commit writes synchronously before returning, so a getStatus call made right after sees
		// the new value.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, new_status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// send a broadcast that there was an error
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the error, such as CANCELLED_LOADING or
		// ERROR_EXPANDING.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcastIntent);				
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// An absent key gives UNKNOWN. A stored string that is not a PlaylistStatus name makes
		// valueOf throw IllegalArgumentException.
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			ret = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		// An expand also counts as loading here, so this is true in either phase.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		// True while the current playlist is being written or rebuilt.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
