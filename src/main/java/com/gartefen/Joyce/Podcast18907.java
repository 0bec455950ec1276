/*
 * Lists the podcast's episodes and connects that list to two bound services, one that plays audio
 * and one that caches downloads. The playlist is either built at once from resource arrays or,
 * when expandable, obtained from a separate manager service that loads, expands and saves it and
 * answers by broadcast. Either way, updateListView installs it in a PodcastListAdapter. When the
 * audio service connects, the two playlists are reconciled and may become one shared object, and a
 * CacheRefreshTask then aligns cache states with files on disk and with playback. Receivers
 * registered in onStart and removed in onStop keep rows, seek bar, status text and spinner
 * current.
 */
package com.gartefen.Joyce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Displays a playlist of audio items as a list.
 */
public class Podcast18907 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * The same file name is used for load, save and expand, so the manager reads back what it
	 * saved.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast18907_playlist.json";
	/**
	 * Requested from the cache service on every bind. Only a LOADED broadcast whose FILENAME extra
	 * equals this exact name starts a refresh pass and redraws the list; LOADED broadcasts for any
	 * other name are dropped.
	 */
	private static final String CACHE_FILENAME = "Podcast18907_cache.dat";
	
	/**
	 * Keys in the activity's private preferences, written by savePlaylistState. The list index and
	 * top are read back by updateListView.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String LIST_TOP_KEY = "listTop";
	/**
	 * Holds the enum name of the playlist's play state. It is written next to CURRENT_TRACK_KEY,
	 * and only when a playlist exists at save time, so an earlier value survives a save made with
	 * a null playlist.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	/**
	 * Stored in a separate preferences file named by setRepeatMode, not in the activity's own
	 * preferences.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Holds the playlist's current index as savePlaylistState read it, which is -1 when the
	 * playlist has no current item.
	 */
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	
	/**
	 * Ids passed to showDialog. onCreateDialog and onPrepareDialog both switch on them, so each
	 * value must be unique. The two track-info ids are package-visible, while DIALOG_ERROR is
	 * private.
	 */
	private static final int DIALOG_ERROR = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROVIDE_TRACK_INFO = 3;   
    
    // Context menu group ids
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    
    /**
     * Download and playback actions, also used as group ids. They share one numbering space with
     * the ids above, and a duplicate would route a menu entry to the wrong case in
     * onContextItemSelected.
     */
    private static final int CONTEXT_DOWNLOAD_AND_STREAM = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    
    /**
     * While false, the context menu offers no download entries.
     */
    private static boolean downloadEnabled = false;

	/**
	 * Static, so one loader serves every instance of this activity and outlives any single one.
	 * onCreate asks it for the "list" icon when it sets up the action bar.
	 */
	private static ActionBarHelper.IconLoader iconLoader = new ActionBarHelper.IconLoader();
	
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads the scroll position of its scroll view.
	 */
	private View trackInfoView;
	
	/**
	 * -1 means the theme has not been resolved. onCreate resolves it once per instance.
	 */
	int themeId = -1;
			
    /**
     * Read from preferences again in every onStart, so STREAM only holds until the first start has
     * run.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Created lazily by setRepeatMode and then reused. Rapid repeat-mode changes therefore replace
     * the text of one toast instead of queueing several.
     */
    private Toast toast = null;
       
    /**
     * serviceBound is set when the connection arrives; serviceBindRequested is set before
     * bindService. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

	/**
	 * After onServiceConnected finds a compatible service playlist, this field and the service
	 * point at one object, so a current index or repeat mode set through either side is seen by
	 * both.
	 */
	private Playlist playlist;
	/**
	 * Always false once onCreate has run. When true, whichever of onServiceConnected and
	 * updateListView first sees both a playlist and a bound service plays track 0 and clears it.
	 */
	private boolean startPlaybackPending;
	/**
	 * Chooses between the manager's load or expand path and a synchronous build from resources. It
	 * also gates the refresh in onRestart and the save in onStop, and it is kept across recreation
	 * in the Bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * Last status or error text. It is saved in the Bundle and shown again in onCreate, even
	 * before any playlist exists.
	 */
	private String statusText;
	
    /**
     * Feature switches checked by onContextItemSelected before acting. shareEnabled also decides
     * whether a share entry is added to the context menu, and shareProviderEnabled decides whether
     * onCreateOptionsMenu keeps the share item with an action provider or removes it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;
		
	/**
	 * Assigned when the binding arrives and set to null only in onDestroy. Nearly every use checks
	 * it for null first.
	 */
	private AudioService audioService;
		
    /**
     * Same pairing as serviceBound and serviceBindRequested, for the cache service: the request
     * flag blocks a second bindService while a connection is pending, and onStop clears both flags
     * together.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

	/**
	 * Released in onDestroy by clearing both its image drawable and its background before the
	 * reference is dropped.
	 */
	private ImageView backgroundImage;
	
	/**
	 * Created with the activity, so runnables posted to it run on the main thread. showTrackInfo
	 * and the dialog code post their UI changes through it.
	 */
	private final Handler handler = new Handler();
  
	private CacheStore cacheObserver;
    /**
     * Latest refresh pass, kept so onStop can cancel it. A pass started before this one is no
     * longer referenced here.
     */
    private CacheRefreshTask cacheTask;
    
    /**
     * Inner classes, so each receiver reads and changes the activity's fields directly. Registered
     * without a handler, they run on the main thread alongside the rest of the UI code.
     */
    private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    
    /**
     * A list row plus this offset gives the playlist index. For example, with offset 0, row 3 is
     * playlist item 3.
     */
    private int playlistOffset;
    
	/**
	 * List scroll state, taken from the Bundle in onRestoreInstanceState or captured in
	 * onSaveInstanceState, then applied once by onResume.
	 */
	private Parcelable listState;

	/**
	 * Found in onCreateOptionsMenu only while needRefreshAction is true, and null otherwise. While
	 * it is null, the progress methods only set or clear startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the refresh menu item exists.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Set whenever the playlist is expandable. onCreateOptionsMenu keeps the refresh item only
	 * while this is true, and the value is carried across recreation in the Bundle.
	 */
	private boolean needRefreshAction;
	
    // ----=====##### track info #####=====----
    String trackInfoTitle;
    /**
     * These track-info strings are built by setTrackInfo, saved in the Bundle by
     * onSaveInstanceState and read back in onCreate, so the info dialog can be refilled after
     * recreation without a new lookup.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is pending. It is saved in
     * the Bundle and, when restored, makes onCreate load with an age limit of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup. It is cancelled in onDestroy or when the progress dialog is cancelled, and
     * cleared by showTrackInfo when the result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * True while the info dialog is open. Its OK button and cancel clear it, and onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is captured on save and applied by a posted scrollTo
     * once a description has been set.
     */
    int trackInfoScrollY;
    /**
     * Compared by hasNewHtml. Being volatile, a read on the main thread sees a value written on
     * any other thread.
     */
    volatile String lastBadHtml;
	
    /**
     * Rotation read in onCreate. It stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

	/**
	 * Reconciles the activity's playlist with the service's when the binding arrives. If the
	 * service has no playlist, or an empty one, it takes ours. If the two are compatible, the
	 * activity adopts the service's instance, so both share one object with the service's current
	 * index and state. If they are incompatible, each keeps its own.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;

			// With no local playlist yet, nothing is reconciled, no refresh runs and any pending
			// start waits for updateListView.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// Missing or empty service playlist: the service adopts ours, saves it and is
				// flagged changed. The activity keeps its own reference, which is now also the
				// service's.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.savePlaylist();
					audioService.setPlaylistChanged(true);
				}
				else if (playlist.isCompatibleWith(p)) {
					// From here on, playlist and audioService.getPlaylist() are the same object.
					playlist = p;
					audioService.savePlaylist();
					audioService.setPlaylistChanged(true);
					
					// The adapter is moved to the shared instance as well, so rows and service
					// read one object's index and state.
					PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}

				}
				
				// The cache states of the current item depend on the service, so they are
				// recomputed once it is bound.
				startCacheRefresh();
				
				// Whichever of this method and updateListView first sees both a playlist and a
				// bound service consumes the pending start. It plays track 0 and clears the flag.
				if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// goto_current_track visibility in onPrepareOptionsMenu depends on audioService, so
			// the menu is rebuilt now that it is set.
			Podcast18907.this.invalidateOptionsMenu();
		}

		// Only the bound flag drops here. audioService keeps its last reference until onDestroy,
		// and serviceBindRequested stays set.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * On bind, asks the cache service for CACHE_FILENAME. The matching LOADED broadcast later
	 * triggers another refresh.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Kept so the rows, the refresh task and the context menu can query cache state
			// directly instead of through intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheServiceBound = true;

			audioCacheService.requestCache(CACHE_FILENAME);

			// Flagged changed only when the service plays this same playlist; a service playing
			// another playlist is left untouched.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistChanged(true);
			}
			
			// An adapter created before the bind was given a null cache by updateListView, so it
			// receives the service now.
			PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// Runs a pass now that cache data is reachable. The pass returns false without
			// touching anything if the playlist is still null.
			startCacheRefresh();
		}

		// Clears the adapter's cache so rows stop querying a disconnected service.
		// cacheBindRequested stays set, so onStart does not bind again until onStop clears it.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheObserver = null;
			PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	
	private boolean titleBlinkVisible = false;
	private boolean retainingInstance;
	/**
	 * Toggles the current-time view on each run. The flag flips after the view is updated, so the
	 * first run hides the view.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		public void run() {
			// Before the view has been looked up by setTimeCurrentText, a run does nothing and the
			// flag does not flip.
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Runs once a second only while the service is playing, and stops re-posting itself on pause
	 * or stop. A position of -1 is passed to the seek bar as is and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		// Copies audioService and seekBar into locals, so each is checked and used as one value
		// even if the field changes later.
		public void run() {
			AudioService s = audioService;
			if (s != null) {
				SeekBar seek = seekBar;
				if (seek != null) {
					int position = s.getPosition();
					if (position != -1) {
						seek.setProgress(position);
						setTimeCurrentText(FormatUtils.formatTime(position));
					}
					else {
						seek.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (s.isPlaying()) {
						seek.postDelayed(progressUpdater, 1000);
					}
				}
			}
        }
	};
	

	/**
	 * Background pass over the playlist that reconciles cache entries with files on disk and with
	 * playback state. It returns TRUE if any entry was changed, so onPostExecute redraws the list.
	 * Cancellation is checked before each item, so onStop can end a long pass early.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Takes no arguments. The pass reads playlist and both services from the activity's fields
		 * while on the worker thread.
		 */
		public CacheRefreshTask() {
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Becomes true on any change, so the list is redrawn once at the end instead of once
			// per item.
			boolean result = false;
			if (playlist != null && audioCacheService != null) {
		    	// Read once per pass, so a connectivity change during a long pass takes effect on
		    	// the next pass.
		    	boolean streamingEnabled = ConnectivityChecker.isStreamingEnabled();
		    	boolean cachingEnabled = ConnectivityChecker.isCachingEnabled();
				if (audioService != null) {
					// Fixed for the whole pass; a service that switches playlists while the loop
					// runs is seen only by the next pass.
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// Every use of isCurrentItem is paired with playlistPlaying, so the
					// placeholder's match result never affects the outcome.
					AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty(); 
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.getUri();
							boolean isCurrentItem = item.isSameItem(currentItem);
							// Items unknown to the cache skip the download and stale-state checks
							// but can still get a playback mark below.
							if (audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								// With streaming on, the downloaded mark is kept only when the
								// cached file exists. With streaming off, the mark is cleared
								// whether or not the file is there.
								if (cacheItem.isDownloaded()) {
									// It seems the cached file has disappeared,
									// so mark it as not downloaded
									if (!streamingEnabled || !isCachedFile(fromUri)) {
										audioCacheService.setDownloaded(fromUri, false);
										result = true;
									}
								}

								// See if any downloads are waiting for a connection...
								CacheItem.CacheState cacheState = cacheItem.getCacheState();
								// Queued items are started only once caching is allowed again.
								// Live streams and non-downloadable items stay queued.
								if (cacheState == CacheItem.CacheState.QUEUED) {
									if (cachingEnabled) {
										// Remote, non-live items get download(uri, false, false),
										// the same call the plain Download context entry makes.
										if (item.isRemote() && !item.getSourceType().isLiveStream()) {
											audioCacheService.download(item.getUri(), false, false);
										}
									}
								}
						    	// Fix up any streaming items that are not associated with
								// currently-playing playlist or have finished playing
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// Stale PLAYING/STREAMING marks are reset to STOPPED first.
									// The block below then sets the real current item's state, so
									// the order of these two steps matters.
									if (!playlistPlaying || !isCurrentItem) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							
							// Reflect the playback state of the current item
							if (playlistPlaying && isCurrentItem) {
								// Only the current item of the playing playlist is marked. A
								// stopped service leaves whatever the step above set, so a stale
								// PLAYING becomes STOPPED and stays so.
								if (audioService.isPlaying()) {
									// Streaming wins over PLAYING when both hold. result is set
									// even when the state was already the same, so while the
									// current item plays or is paused every pass ends in a redraw.
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service, only missing files are reconciled and playback marks
					// are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.getUri();
							if (audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.isDownloaded()) {
									// It seems the cached file has disappeared,
									// so mark it as not downloaded
									if (!streamingEnabled || !isCachedFile(fromUri)) {
										audioCacheService.setDownloaded(fromUri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Boxed because this raw AsyncTask passes its result as Object.
			return Boolean.valueOf(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast relies on doInBackground always returning a Boolean, which it does on every
			// path.
			Boolean cacheUpdated = (Boolean)result;
			// A cancelled pass never redraws, even if it changed entries before it stopped.
			if (!isCancelled() && cacheUpdated) {
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Returns false when the cache service is unbound or the URI is null or empty. Otherwise it
	 * checks for the file at the path the cache service reports.
	 */
	private boolean isCachedFile(String fromUri) {
		boolean result = false;
		if (audioCacheService != null) {
			if (fromUri != null && fromUri.length() > 0) {
				// The path comes from the cache service, so this check follows wherever that
				// service says the copy lives.
				File cachedFile = new File(audioCacheService.getFilePath(fromUri));
				result = cachedFile.exists();
			}
		}
		return result;
	}
	
	/**
	 * Builds the strings shown by the track-info dialog. Artist, album and year are always
	 * cleared, so those sections are hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastStats shoutcast) {
		// Compared by reference, so only the instance returned by ShoutcastStats.empty() is
		// treated as no stats.
		if (shoutcast != null && shoutcast != ShoutcastStats.empty()) {
	        String crlf = System.getProperty("line.separator");
	        if (shoutcast.getSongTitle().length() > 0) {
	        	// For example, title "Show" with song "Song" gives "Show", a blank line, then
	        	// "Song", using the platform line separator.
	        	trackInfoTitle = item.getTitle() + crlf + crlf + shoutcast.getSongTitle();
	        }
	        else {
	        	trackInfoTitle = item.getTitle();
	        }
	        // A status of 0 is shown as offline; any other value is shown as online.
	        trackInfoShoutcast = ((shoutcast.getStatus() != 0) ?
			        		getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) 
			        + crlf
			        + getString(R.string.metadata_current_listeners, shoutcast.getCurrentListeners(), shoutcast.getUniqueListeners()) +
                    crlf
                	+ getString(R.string.metadata_peak_listeners, shoutcast.getPeakListeners()) +
        			crlf 
                	+ getString(R.string.metadata_max_listeners, shoutcast.getMaxListeners()) +
        			crlf 
        			+ getString(R.string.metadata_bitrate, shoutcast.getBitrate());
		}
		else {
        	trackInfoTitle = item.getTitle();
	        trackInfoShoutcast = "";
		}
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes straight from the item, with no stats fallback. A null or empty
        // description hides the description section in onPrepareDialog.
        trackInfoDescription = item.getDescription();
	}

	/**
	 * Looks the view up lazily. If the layout has no such view, this does nothing.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// The layout is set before every findViewById below, because the list, background image
		// and content layout all come from it.
		setContentView(R.layout.audio_list); 

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        // The action bar may be absent, in which case setup and theming are skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
		    ActionBarHelper.setup(actionBar, false, iconLoader.getIcon(this, "list"));
		    ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
		ListView listView = getListView(); 
		// Registered so a long press on a row opens onCreateContextMenu with that row's adapter
		// position.
		registerForContextMenu(listView);
		
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast18907_background_image);
        }
				
		boolean needToProvideTrackInfo = false;
		// Restored before the playlist decision, because showingTrackInfo and a pending lookup
		// change the age limit of the load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// The assignment inside the condition both restores the pending item and records that
			// a lookup was in progress.
			if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
				needToProvideTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
   	 		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
   	 		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
   	 		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
   	 		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
   	 		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored text is shown at once through setStatusText; a null value leaves the title
			// view untouched.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared regardless of saved state; only later code sets a start pending.
		startPlaybackPending = false;

		// While the playlist manager is still loading, no new load is started. The result arrives
		// via PlaylistManagerReceiver.
		boolean playlistLoading = Podcast18907_PlaylistManager.isLoadingOrExpanding(this);
		
		if (!playlistLoading) {
			// On this path the flag is recomputed from the track type and file arrays, overriding
			// any restored value.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast18907_track_types,
					R.array.Podcast18907_track_files);
			
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			// The age limit is one day (86,400,000 ms) normally. It is 0 while a track-info
    			// dialog is being restored.
    			long maxAgeMillisecs = !showingTrackInfo && !needToProvideTrackInfo
    					? DEFAULT_MAX_PLAYLIST_AGE_MILLISECS
    					: 0;
    			// The outcome arrives in PlaylistManagerReceiver. PLAYLIST_LOADED installs the
    			// list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
    			loadPlaylist(maxAgeMillisecs);
    			
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays. It
				// uses the same path and settings as expandPlaylist builds with.
				playlist = new Playlist.PlaylistExpander(this)
				.setPath("Podcast18907/podcast_playlist_18907")
			    .loadResources(this,
			    		R.array.Podcast18907_track_files,
			    		R.array.Podcast18907_track_titles,
			    		R.array.Podcast18907_track_descriptions,
			    		R.array.Podcast18907_track_types)
				.setSortMode(Playlist.SortMode.MANUAL)
				.setPlaybackOrder(getPlaybackOrder())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setEpisodeActivity("com.gartefen.Joyce.Podcast18907_Episode")
				.build();
				
				// Installs the adapter and restores the saved scroll position now, since no
				// manager broadcast follows this path.
				updateListView(listView);
			}			
		}
		else {
			// Without saved state, the flags are recomputed from the resources. With saved state,
			// the restored values stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast18907_track_types,
						R.array.Podcast18907_track_files);
			}
			// If the menu does not exist yet, the spinner is deferred via startProgressWhenReady.
			if (Podcast18907_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
				
		// Hardware volume keys then adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityInitializer.initialize(this);

        // Only the rotation is kept; the display object is not stored.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
		    lastRotation = d.getRotation();
        }
	} 
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		
		// Read again on every start, so a preference changed on another screen applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the audio service unless a bind is already live or pending.
		startAudioService();

		// onStop clears both flags together, so each visible period binds the cache service at
		// most once.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startServiceIntent = new Intent("com.gartefen.Joyce.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(startServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered here and removed in onStop, so cache broadcasts are handled only while the
		// activity is visible.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.DELETED");
			filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.LOADED");
			filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(); 
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartefen.Joyce.broadcast.STATE_CHANGED");
			filter.addAction("com.gartefen.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gartefen.Joyce.broadcast.POSITION_CHANGED");
			filter.addAction("com.gartefen.Joyce.broadcast.TRACK_CHANGED");
			filter.addAction("com.gartefen.Joyce.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(); 
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartefen.Joyce.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gartefen.Joyce.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(); 
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Covers every broadcast the manager sends for this activity. PLAYLIST_SAVED is received
		// but changes nothing.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(); 
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. EXPANDED triggers a new expansion,
		// SAVED reloads with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Podcast18907_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so a later resume does not jump back to an old position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// The scroll position is stored on every pause, so updateListView can return to the same
		// rows when a new list is installed.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager reports busy, so a save does not overlap a running load or
		// expand.
		if (playlistExpandable) {
			if (!Podcast18907_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}		
		
		// The refresh task uses both services, so it is cancelled before they are unbound.
		if (cacheTask != null) {
			// cancel(true) may interrupt the worker thread; the pass also polls isCancelled before
			// each item.
			cacheTask.cancel(true);
			cacheTask = null;
		}
				
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// The adapter drops its cache before the cache service is unbound.
		PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		
		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		
		// Each receiver field is null exactly when that receiver is unregistered. onStart relies
		// on this to avoid registering twice.
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// These views are looked up again when next needed.
		trackTitleView = null;
		
		seekBar = null;
		
		// Clears the spinner and the deferred flag. onRestart's expandPlaylist shows it again if a
		// new expansion starts.
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// A lookup still running is cancelled and dropped, so this activity holds no running task
		// after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
		
		if (backgroundImage != null) {
            // Both the image drawable and the background drawable are cleared before the view
            // reference is dropped.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }		
	}
		
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Stays true from here until the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field, so an onResume on this same instance can reapply it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Written only while a lookup is pending; its absence tells onCreate that nothing was in
		// flight.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is written only while the dialog is showing. Without it, onCreate
		// restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
			   	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
 		outState.putString("TrackInfoArtist", trackInfoArtist);
 		outState.putString("TrackInfoYear", trackInfoYear);
 		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
 		outState.putString("TrackInfoDescription", trackInfoDescription);
 		
 		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
 		outState.putBoolean("NeedRefreshAction", needRefreshAction);
 		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
 		
		outState.putString("StatusText", statusText);
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
	    super.onRestoreInstanceState(savedInstanceState); 
	    // onResume applies this and then clears it, so it is used for one resume only.
	    listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Hands the manager a playlist shell carrying only path and settings, through the static
	 * current-playlist holder, then requests expansion from the resource arrays. The result comes
	 * back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one hides the
	 * spinner.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Podcast18907_PlaylistManager.class);
		
		Playlist playlist = new Playlist.PlaylistExpander(this)
			.setPath("Podcast18907/podcast_playlist_18907")
			.setSortMode(Playlist.SortMode.MANUAL)
			.setPlaybackOrder(getPlaybackOrder())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setEpisodeActivity("com.gartefen.Joyce.Podcast18907_Episode")
			.build();
		
		if (playlist != null) {
			Podcast18907_PlaylistManager.setCurrentPlaylist(playlist);
			expand.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18907_track_files);
			expand.putExtra("com.gartefen.Joyce.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18907_track_titles);
			expand.putExtra("com.gartefen.Joyce.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18907_track_descriptions);
			expand.putExtra("com.gartefen.Joyce.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18907_track_types);
			expand.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			expand.putExtra("com.gartefen.Joyce.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expand);
			showRefreshProgress();
		}
		else {
			// When the build returns null, the current list is shown again unchanged and no
			// spinner is started.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	
	/**
	 * Creates the adapter once. Later calls only swap the playlist, and the cache when bound.
	 */
	private void updateListView(ListView listView) {
		if (listView != null) {
			// A null playlist is accepted. The adapter is still created, and later calls hand it
			// the real list.
			if (getListAdapter() == null) {
				setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast18907));
			}
			else {
				PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			
			// Restores the position saved by savePlaylistState on every call. Without saved values
			// it returns to row 0 at offset 0.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
				int listOffset = settings.getInt(LIST_TOP_KEY, 0);
				// For example, index 12 with top -40 brings row 12 into view with its top 40 px
				// above the list's top edge.
				getListView().setSelectionFromTop(listIndex, listOffset);
			}

			// All three must be present; otherwise the flag stays set for onServiceConnected to
			// consume.
			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or is paused on a different
				// playlist. The pending flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}
	
	/**
	 * The playlist is handed to the service and saved before the play intent is sent, so the
	 * service plays from this playlist.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set first, so the playlist handed to the service already points at the
			// chosen track.
			playlist.setCurrentIndex(position);
		}
		// The item is read through the adapter at the same index. With playlistOffset at its
		// default 0, a playlist index and an adapter position are the same number.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.savePlaylist();
			audioService.setPlaylistChanged(true);
			
			// The play action and target class come from the bound instance, so the intent goes to
			// the same service class this activity binds.
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Repeats the index already set on the playlist, so the service gets it both ways.
			play.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", position);

			// Seek to last known offset
	    	if (audioCacheService != null) {
	    		// Resumes from the cached progress. A negative value means none, and then no seek
	    		// is requested.
	    		int startPosition = audioCacheService.getProgress(item.getUri());
	    		if (startPosition >= 0) {
	    			play.putExtra("com.gartefen.Joyce.extra.SEEK_TO", startPosition);
	    		}
	    	}

			// Starting the service, not only binding it, keeps playback running after onStop
			// unbinds.
			startService(play);
			
			// Cleared so setStatusText looks the view up again.
			trackTitleView = null;
	        
	        // serviceBindRequested is set before binding, so onStart's startAudioService does not
	        // bind a second time.
	        if (!serviceBound) {
	        	serviceBindRequested = true;
	        	bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        }
		}
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Rows map to playlist indices through the offset. With offset 0, every clicked row passes
    	// the check.
    	int songPosition = playlistOffset + position;
    	if (songPosition >= 0) {

			Intent playTrack = new Intent(this, Podcast18907_Episode.class);
			// With CLEAR_TOP, an episode screen already in the task is brought forward and the
			// screens above it are closed, instead of a second copy being stacked.
			playTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			playTrack.putExtra("TRACK_INDEX", songPosition);
			// The episode screen gets the playlist through the static holder; only the index
			// travels in the intent.
			Podcast18907_PlaylistManager.setCurrentPlaylist(playlist);
			
        	ActivityTracker.launch(this, new ActivityLauncher(this, playTrack));
    	}
    	
    	super.onListItemClick(l, v, position, id);
    }
	
	/**
	 * Sends a LOAD job for PLAYLIST_FILENAME with the given age limit passed through unchanged.
	 * The reply comes to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent load = new Intent("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.LOAD", null, this, Podcast18907_PlaylistManager.class);
		load.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.gartefen.Joyce.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(load);
	}
	
	/**
	 * Publishes the current playlist through the static holder, then asks the manager to write it
	 * to the same file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.SAVE", null, this, Podcast18907_PlaylistManager.class);
		save.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast18907_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}
	
    /**
     * Applies the mode to the service, the playlist and stored preferences. The toast is reused,
     * so rapid changes replace its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
        	playlist.setRepeatMode(repeatMode);
        }
                                
        // Named explicitly instead of through getPreferences, so this value does not live in the
        // activity's own preference file with the scroll position.
        SharedPreferences settings = getSharedPreferences("com.gartefen.Joyce.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {

	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	           // Stored as the enum name, for example "ONE_TRACK", which RepeatMode.valueOf can
	           // turn back into the constant.
	           editor.putString(REPEAT_MODE_KEY, repeatMode.name());
	           // commit writes synchronously before returning.
	           editor.commit();
	        }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
    	            toast.setText(toastMessage);
    	            toast.show();
                }
            }
        }

    }

    /**
     * Supplies the playback order for every playlist built or reloaded here: in onCreate, in
     * expandPlaylist and in both manager success cases.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
    	Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL; 
        if (playbackOrder == null) {
	    	if (playlist != null) {
	    		playbackOrder = playlist.getPlaybackOrder();
	    	}
	    	else if (audioService != null) {
	    		playbackOrder = audioService.getPlaybackOrder();
	    	}
	    	else {
	        	playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
	    	}
        }

        return playbackOrder;
    }
    
    /**
     * Saves the first visible row and its pixel top. For example, row 5 scrolled 30 px above the
     * list top is stored as index 5, offset -30, and setSelectionFromTop(5, -30) restores it.
     */
    private void savePlaylistState() {
        // First visible adapter position, not a playlist index; updateListView feeds it back to
        // setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int offset = (v == null) ? 0 : v.getTop();
        
        // Remember last playlist position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putInt(LIST_INDEX_KEY, index);
	            editor.putInt(LIST_TOP_KEY, offset);

				if (playlist != null) {
					// Play state and current index are stored only when a playlist exists.
					editor.putString(PLAYER_STATE_KEY, playlist.getPlayState().name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
	            // commit writes synchronously, so index, offset and play state are all stored
	            // before the pause completes.
	            editor.commit();
	        }
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // With the provider on, its share intent is built once here, from whatever is playing when
        // the menu is created.
        if (shareProviderEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
	        	if (shareProvider != null) {
		        	shareProvider.setShareHistoryFileName("share_history.xml");
		        	Intent shareIntent = createShareIntent();
		        	shareProvider.setShareIntent(shareIntent);
	        	}
	        }
        }
        else {   	
        	menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addMenuItems(inflater, menu, true);
        
        // refreshMenuItem is captured here so that showRefreshProgress and hideRefreshProgress can
        // act on it.
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
				showRefreshProgress();
			}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
            	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            	int currentTrack = playlist.getCurrentIndex();
            	// Shown only when the service plays this playlist and it has a current index.
            	if (!isPlaying || currentTrack == -1) {
            		item.setVisible(false);
            	}
            	else {
            		item.setVisible(true);
            	}
            }
            else {
            	item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        
    	final int itemId = item.getItemId();
        
        switch (itemId) {

        case R.id.share:
        	startActivity(createShareIntent());
        	handled = true;
        	break;
        	
        // Stop goes out as a service intent, not a binder call, and does nothing while no service
        // reference exists.
        case R.id.stop:  
        	if (audioService != null) {
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        	handled = true;
        	break;
        case R.id.preferences:  
        	Intent myIntent = new Intent(this, PodcastPreferences.class);
        	startActivity(myIntent);
        	handled = true;
        	break;
        	
        case R.id.refresh:
            // Saves the scroll position first, because updateListView restores it when the
            // expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
        	handled = true;
        	break;

        // Neither shuffle case sets handled, so the item falls through to ActionBarHelper and
        // super.
        case R.id.shuffle_mode_on:
        	break;
        	
        case R.id.shuffle_mode_off:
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

        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;

        // Opens the episode screen on the playing track like a row click does, but with
        // startActivity instead of the tracker's launcher. The toast covers an unbound service, a
        // different playlist or no current index.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
            	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            	int currentTrack = playlist.getCurrentIndex();
            	if (isPlaying && currentTrack != -1) {
					Intent playTrack = new Intent(this, Podcast18907_Episode.class);
					playTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					playTrack.putExtra("TRACK_INDEX", currentTrack);
					Podcast18907_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(playTrack);
                }
                else {
                	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        	handled = true;
        	break;

        default:
        	break;
        }
        
        // Items not handled here go to ActionBarHelper first and then to the superclass.
        return handled ||
        	ActionBarHelper.handleMenuItem(this, item) ||
        	super.onOptionsItemSelected(item);
    }
    
    /**
     * True only while a service reference exists and its playlist is this one by isSamePlaylist.
     * The audio receiver and the prev and next buttons rely on it.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist()); 
    }

    /**
     * False when the cache service is unbound or the item is already queued, downloading,
     * downloaded or playing.
     */
    private boolean canDownload(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	// Any state other than the four listed allows a download, including STREAMING, PAUSED and
    	// STOPPED.
    	CacheItem.CacheState state = audioCacheService.getStatus(uri);
    	return state != CacheItem.CacheState.QUEUED
    			&& state != CacheItem.CacheState.DOWNLOADING
    			&& state != CacheItem.CacheState.DOWNLOADED
    			&& state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Decides whether the cancel-download entry appears; false while the cache service is unbound.
     */
    private boolean isDownloading(String uri) {
    	return audioCacheService != null
    			&& audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False when the cache service is unbound or the item is streaming, downloading, downloaded or
     * playing.
     */
    private boolean canStream(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	// Unlike canDownload, a QUEUED item can still be streamed, while a STREAMING one cannot.
    	CacheItem.CacheState state = audioCacheService.getStatus(uri);
    	return state != CacheItem.CacheState.STREAMING
    			&& state != CacheItem.CacheState.DOWNLOADING
    			&& state != CacheItem.CacheState.DOWNLOADED
    			&& state != CacheItem.CacheState.PLAYING;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    
        // The adapter position becomes each entry's item id, and onContextItemSelected adds
        // playlistOffset back. Group ids pick the action, so they must stay distinct.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int songPosition = playlistOffset + info.position;

        // A null playlist or a row past the end gets no entries at all, not even share.
        if (playlist != null && playlist.isValidIndex(songPosition)) {
			AudioItem audio = playlist.getItem(songPosition);
			if (audio != null) {
				menu.setHeaderTitle(audio.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            
			// Without a bound cache service, only the share entry can be added.
			if (audioCacheService != null) {
			// A downloadable, remote item that is not yet cached gets download and stream entries,
			// driven by cache state. Any other item gets play controls, driven by the playlist's
			// play state.
			if (audio != null && audio.isRemote() && !audio.isLocal() && !audioCacheService.isCached(audio.getUri())) {
		        // Gated by the static downloadEnabled flag before any cache state is checked.
		        if (downloadEnabled) {
					if (canDownload(audio.getUri())) {
						// Download-and-play is hidden while the item already streams; the plain
						// download entry stays available.
						if (audioCacheService.getStatus(audio.getUri()) != CacheItem.CacheState.STREAMING) {
							menu.add(CONTEXT_DOWNLOAD_AND_STREAM, info.position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(CONTEXT_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
					}
		        }
					
				if (isDownloading(audio.getUri())) {
					menu.add(CONTEXT_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
				}

				if (canStream(audio.getUri())) {
					menu.add(CONTEXT_STREAM, info.position, 0, R.string.audio_context_menu_stream);
				}
				
		        // isCurrentTrack requires a bound service playing this playlist and this row being
		        // that playlist's current index.
		        boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = playingThisPlaylist && playlist.isCurrentIndex(songPosition);

				// isCurrentTrack is true only when audioService is non-null, so these calls are
				// guarded.
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(CONTEXT_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
				}

				// Rewind is offered for the current track when the service position is past 0. For
				// other tracks it is offered when stored progress is past 0.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(CONTEXT_STOP, info.position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audio.getUri()) > 0) {
					menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
		        boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = playingThisPlaylist && playlist.isCurrentIndex(songPosition);

				// Items that are local or already cached use the playlist's own play state instead
				// of the cache state.
				AudioService.PlayState playState = playlist.getPlayState();
				// Play is offered on every row except the current one while Playing. A current row
				// in Preparing shows both Play and Pause.
				if (!isCurrentTrack || playState != AudioService.PlayState.Playing) {
					menu.add(CONTEXT_PLAY, info.position, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack) {
					if (playState == AudioService.PlayState.Playing || playState == AudioService.PlayState.Preparing) {
						menu.add(CONTEXT_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}

					// Stop is offered for any state of the current row other than Stopped.
					if (playState != AudioService.PlayState.Stopped) {
						menu.add(CONTEXT_STOP, info.position, 0, R.string.audio_context_menu_stop);
					}
					
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audio.getUri()) > 0) {
					menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
				}

				// Delete is offered only for items with a cached copy; remote uncached items took
				// the branch above.
				if (audio != null && audioCacheService.isCached(audio.getUri())) {
					menu.add(CONTEXT_DELETE, info.position, 0, R.string.audio_context_menu_delete);
				}
			}

			}
			
			// Added outside the cache check, so share appears even while the cache service is
			// unbound.
			if (shareEnabled) {
	            menu.add(CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
        }
            
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // The id is the adapter position stored by onCreateContextMenu, or -1 for entries without
        // one.
        final int itemId = item.getItemId();

		// An item id of -1 carries no row and goes to the superclass.
		if (itemId != -1) {
			int contextItemId = itemId;
	
			// The inverse of onCreateContextMenu: the item id holds the adapter position, and the
			// offset maps it back to a playlist index.
			int songPosition = contextItemId + playlistOffset;
	
			final int groupId = item.getGroupId();
	        switch (groupId) {
	            // Each ringtone case passes its platform type, which setAsRingtone also uses to
	            // name the sound in its toasts.
	            case CONTEXT_SET_RINGTONE:
	            	if (ringtoneEnabled) {
	                    setAsRingtone(songPosition, RingtoneManager.TYPE_RINGTONE);
	            	}
	                break;
	
	            case CONTEXT_SET_NOTIFICATION_SOUND:
	            	if (notificationEnabled) {
	            		setAsRingtone(songPosition, RingtoneManager.TYPE_NOTIFICATION);            	
	            	}
	                break;
	
	            case CONTEXT_SET_ALARM_SOUND:
	            	if (alarmEnabled) {
	            		setAsRingtone(songPosition, RingtoneManager.TYPE_ALARM);
	                }
	                break;
	
	            case CONTEXT_SHARE:
	            	if (shareEnabled) {
		        	    Intent intent = null;
				    	if (playlist != null) {
				    		AudioItem audio = playlist.getItem(songPosition);
				    		if (audio != null) {
				        	    String msg = describeTrack(audio);
				        	    // An item with no title and no URI describes as an empty string,
				        	    // so the app name is shared instead.
				        	    if (msg.length() == 0) {
				        	    	msg = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
				        	    }
				      	    	intent = new Intent(Intent.ACTION_SEND);
				        	    intent.setType("text/plain");
				        	    intent.putExtra(Intent.EXTRA_TEXT, msg);
				    		}
				    		else {
				    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    		}
				    	}
				    	else {
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	}
		        	    if (intent != null) {
		        	    	startActivity(intent);
		        	    }
	            	}
	                break;
	
	            case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(songPosition);
						if (audio != null) {
			        		// Set before showDialog, because onPrepareDialog starts the lookup
			        		// from trackInfoItem.
			        		trackInfoItem = audio;
				        	showDialog(DIALOG_PROVIDE_TRACK_INFO);
						}
					}
	            	break;
	            	
	            // Local items and live streams are ignored; only remote non-live items are sent
	            // for download.
	            case CONTEXT_DOWNLOAD_AND_STREAM:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(songPosition);
						if (audio != null && audio.isRemote()) {
							if (!audio.getSourceType().isLiveStream()) {
								if (audioCacheService != null) {
									// Playback after download is driven by
									// AudioCacheServiceReceiver, which starts the track when a
									// DOWNLOADED or ALREADY_IN_CACHE broadcast has AUTOPLAY set
									// and its URI is in this playlist.
									audioCacheService.download(audio.getUri(), false, true);
								}
								else {
									// When the cache service is not bound, the request is sent as
									// an intent instead. AUTOPLAY here matches the third download
									// argument above.
									Intent download = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.gartefen.Joyce.extra.FROM_URI", audio.getUri());
									download.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", true);
									startService(download);
								}
							}
						}
					}
	            	break;
	            	
	            case CONTEXT_DOWNLOAD:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(songPosition);
						if (audio != null && audio.isRemote()) {
							if (!audio.getSourceType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audio.getUri(), false, false);
								}
								else {
									Intent download = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.gartefen.Joyce.extra.FROM_URI", audio.getUri());
									download.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);
									startService(download);
								}
							}
						}
					}
	            	break;

	            case CONTEXT_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audio = playlist.getItem(songPosition);
						if (audio != null) {
							audioCacheService.cancelDownload(audio.getUri());
						}
					}
	            	break;

	            // Stream and play share playTrack, which hands the playlist to the service and
	            // seeks to any stored progress.
	            case CONTEXT_STREAM:
	            	playTrack(songPosition);
	            	break;
	            	
	            case CONTEXT_PLAY:
	            	playTrack(songPosition);
	            	break;
	            	
	            case CONTEXT_PAUSE:
		            if (audioService != null && playlist != null) {
		            	// Pause and stop act only on the current track of the playlist the service
		            	// is playing. The playlist is saved and marked changed before the action
		            	// is sent.
		            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(songPosition)) {
		            		audioService.savePlaylist();
		            		audioService.setPlaylistChanged(true);
		    	            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		            	}
		            }
	            	break;
	            	
	            case CONTEXT_STOP:
		            if (audioService != null && playlist != null) {
		            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(songPosition)) {
		            		audioService.savePlaylist();
		            		audioService.setPlaylistChanged(true);
		            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		            	}
		            }
	            	break;

	            case CONTEXT_REWIND:
		            if (audioService != null && playlist != null) {
		            	boolean update = false;
		            	// For the current track, playback seeks to 0 and stored progress is reset.
		            	// For any other track only the stored progress is reset. The list is then
		            	// redrawn.
		            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(songPosition)) {
		            		audioService.savePlaylist();
		            		audioService.setPlaylistChanged(true);
		            		audioService.seekTo(0);
		            		if (audioCacheService != null) {
		            			audioCacheService.setProgress(playlist.getUriAt(songPosition), 0);
		            		}
		            		update = true;
		            	}
		            	else if (audioCacheService != null){
		            		audioCacheService.setProgress(playlist.getUriAt(songPosition), 0);
		            		update = true;
		            	}
		            	if (update) {
		                	BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                	if (adapter != null) {
		                		adapter.notifyDataSetChanged();
		                	}
		            	}
		            }
	            	break;

	            case CONTEXT_DELETE:
				    if (playlist != null) {
				    	AudioItem audio = playlist.getItem(songPosition);
				    	if (audio != null) {
				    		// The DELETED broadcast later shows a toast when the URI belongs to
				    		// this playlist.
				    		if (audioCacheService != null) {
								audioCacheService.deleteCache(audio.getUri());
							}
							else {
								Intent delete = new Intent("com.gartefen.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.gartefen.Joyce.extra.FROM_URI", audio.getUri());
								startService(delete);
							}
				    	}
				    }
	                break;
	            
	            // Unknown groups return straight to the superclass and skip the handled flag
	            // below.
	            default:
	            	return super.onContextItemSelected(item);
	        }
	        // Every known group counts as handled, even when its enabled flag is off or it does
	        // nothing.
	        handled = true;
		}
		else {
        	handled = super.onContextItemSelected(item);
		}
        
        return handled;
    }

    /**
     * Called from lookup callbacks, so the dialog swap is posted to the main-thread handler. The
     * task and item are cleared at once, so saved state no longer records a pending lookup.
     */
    void showTrackInfo(final AudioItem audio, final ShoutcastStats shoutcast) {
        trackInfoTask = null;
		trackInfoItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
				public void run() {
		        	// Removed, not just dismissed, so the progress dialog is not restored among
		        	// the activity's managed dialogs.
		        	removeDialog(DIALOG_PROVIDE_TRACK_INFO);
        			setTrackInfo(audio, shoutcast);
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
		            showDialog(DIALOG_TRACK_INFO);
				}
        	});
        }
	}
    
    /**
     * null never counts as new. Any other value that differs from lastBadHtml does, including when
     * lastBadHtml is itself null.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case DIALOG_ERROR:
    		// The error dialog is built by DialogFactory; nothing here configures it further.
    		return DialogFactory.createDialog(this);

    	case DIALOG_TRACK_INFO:
        	// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        	// scroll position.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Both the OK and cancel paths clear showingTrackInfo, so the dialog is not
					// restored after recreation.
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
	            })
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
		        	}})
	            .create();

    	case DIALOG_PROVIDE_TRACK_INFO:
            ProgressDialog dlg = new ProgressDialog(this);

    		dlg.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the lookup reports no progress, only completion or failure.
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	// Cancel clears state only if a lookup task exists.
                	if (trackInfoTask != null) {
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                		trackInfoItem = null;
                		removeDialog(DIALOG_PROVIDE_TRACK_INFO);
                	}
                }
            });
            return dlg;
    	}
    	
        // Ids not handled here go to the superclass.
        return super.onCreateDialog(id);
    }    
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id) {
		case DIALOG_TRACK_INFO:
	    	// Runs on every showDialog, so the dialog shows the latest setTrackInfo values. With
	    	// showingTrackInfo false, the views keep their previous content.
	    	if (showingTrackInfo && trackInfoView != null) {
	            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	      	          	titleText.setText(trackInfoTitle);
	                }
	                else {
	                	titleText.setText(getString(R.string.track_has_no_title));
	                }
	            }
	            
	            // Each section is a heading, a rule and a text view shown or hidden together; a
	            // null or empty string hides all three. The album, year, shoutcast and description
	            // blocks below repeat this pattern.
	            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
	            View artistHr = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (artistTitle != null) {
	            		artistTitle.setVisibility(View.VISIBLE);
	            	}
	            	if (artistHr != null) {
	            		artistHr.setVisibility(View.VISIBLE);
	            	}
	            	if (artistText != null) {
	                    artistText.setText(trackInfoArtist);
	                    artistText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	            	if (artistTitle != null) {
	            		artistTitle.setVisibility(View.GONE);
	            	}
	            	if (artistHr != null) {
	            		artistHr.setVisibility(View.GONE);
	            	}
	             	if (artistText != null) {
	                    artistText.setVisibility(View.GONE);
	                 }
	            }
	            
	            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
	            View albumHr = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (albumTitle != null) {
	            		albumTitle.setVisibility(View.VISIBLE);
	            	}
	            	if (albumHr != null) {
	            		albumHr.setVisibility(View.VISIBLE);
	            	}
	            	if (albumText != null) {
	                    albumText.setText(trackInfoAlbum);
	                    albumText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	            	if (albumTitle != null) {
	            		albumTitle.setVisibility(View.GONE);
	            	}
	            	if (albumHr != null) {
	            		albumHr.setVisibility(View.GONE);
	            	}
	            	if (albumText != null) {
	            		albumText.setVisibility(View.GONE);
	            	}
	            }
	            
	            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
	            View yearHr = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (yearTitle != null) {
	            		yearTitle.setVisibility(View.VISIBLE);
	            	}
	            	if (yearHr != null) {
	            		yearHr.setVisibility(View.VISIBLE);
	            	}
	            	if (yearText != null) {
	                    yearText.setText(trackInfoYear);
	                    yearText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	            	if (yearTitle != null) {
	            		yearTitle.setVisibility(View.GONE);
	            	}
	            	if (yearHr != null) {
	            		yearHr.setVisibility(View.GONE);
	            	}
	            	if (yearText != null) {
	            		yearText.setVisibility(View.GONE);
	            	}
	            }
	            
	            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (shoutcastTitle != null) {
	            		shoutcastTitle.setVisibility(View.VISIBLE);
	            	}
	            	if (shoutcastHr != null) {
	            		shoutcastHr.setVisibility(View.VISIBLE);
	            	}
	            	if (shoutcastText != null) {
	                    shoutcastText.setText(trackInfoShoutcast);
	                    shoutcastText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	            	if (shoutcastTitle != null) {
	            		shoutcastTitle.setVisibility(View.GONE);
	            	}
	            	if (shoutcastHr != null) {
	            		shoutcastHr.setVisibility(View.GONE);
	            	}
	            	if (shoutcastText != null) {
	            		shoutcastText.setVisibility(View.GONE);
	            	}
	            }
	            
	            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionHr = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (descriptionTitle != null) {
	            		descriptionTitle.setVisibility(View.VISIBLE);
	            	}
	            	if (descriptionHr != null) {
	            		descriptionHr.setVisibility(View.VISIBLE);
	            	}
	            	if (descriptionText != null) {
	                    descriptionText.setText(trackInfoDescription);
	                    descriptionText.setVisibility(View.VISIBLE);
	                    
	                    // Posted so the restore runs after the dialog has laid out its content. It
	                    // only applies when a description is shown.
	                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
	                    	scrollView.post(new Runnable() {
	                   		 	public void run() {
	                   		 		scrollView.scrollTo(0, trackInfoScrollY);
	                   		 	}
	                   		 });
	                   	 }                    

	            	}
	            }
	            else {
	            	if (descriptionTitle != null) {
	            		descriptionTitle.setVisibility(View.GONE);
	            	}
	            	if (descriptionHr != null) {
	            		descriptionHr.setVisibility(View.GONE);
	            	}
	            	if (descriptionText != null) {
	            		descriptionText.setVisibility(View.GONE);
	            	}
	            }


            }
	        break;

		// The lookup starts here, not in onCreateDialog, so every showDialog call starts a fresh
		// lookup for trackInfoItem.
		case DIALOG_PROVIDE_TRACK_INFO:
			
			// Copied to a final local, so the posted runnables and listeners capture the item as
			// it was at prepare time.
			final AudioItem audio = trackInfoItem;
			if (audio != null) {
		        // Live streams get listener statistics. Other items get file metadata, read from
		        // assets or fetched remotely.
		        if (audio.getSourceType().isLiveStream()) {
		        	// For a live stream, stats are fetched only when hasNewHtml accepts the URI.
		        	// Otherwise the dialog opens with empty stats.
		        	if (hasNewHtml(audio.getUri())) {
						trackInfoItem = audio;
						
				   		ShoutcastStatsTask stats = new ShoutcastStatsTask(new Podcast18907TrackInfoListener(this, audio));
		                trackInfoTask = stats;
		                stats.execute(new String[] { audio.getUri() });
		           	}
		        	else if (handler != null) {
			   			handler.post(new Podcast18907TrackInfoRefreshRunnable(this, audio));
		        	}
		        }
		        else {
		        	trackInfoItem = audio;
			        
			        OnMetadataLoadedListener listener = new Podcast18907TrackInfoCallback(this, audio);
		        	
		        	// Asset items need an opened file descriptor, which can fail with IOException;
		        	// remote items pass only a URI string.
		        	if (audio.isAsset()) {
		        		AssetMetadataTask stats = new AssetMetadataTask(listener);
			        	trackInfoTask = stats;
			        	
						try {
							String src = audio.getUri();
							String folder = playlist.getFolder();
							// Assets live under the playlist folder. For example, folder "audio"
							// and URI "a.mp3" open "audio/a.mp3". An empty folder leaves the URI
							// as is.
							if (folder != null && !"".equals(folder)) {
								src = folder + "/" + src;
							}
				        	AssetFileDescriptor afd = getAssets().openFd(src);
				        	stats.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();

							// On failure, state is cleared and the progress dialog is removed. The
							// removal is posted so it runs after showDialog finishes preparing the
							// dialog.
							trackInfoTask = null;
							trackInfoItem = null;
						        
				        	if (handler != null) {
				        		handler.post(new Podcast18907TrackInfoErrorRunnable(this));
				        	}
						}
		        	}
		        	else {
			        	// The URI is passed as is; the folder prefix applies only to assets.
			        	RemoteMetadataTask stats = new RemoteMetadataTask(listener);
			        	trackInfoTask = stats;

			        	stats.execute( new String[] { audio.getUri() } );
		        	}
		        }
			}
			else {
	        	// With no pending item, the progress dialog closes and a no-current-track toast
	        	// appears. Posting defers both until this prepare call has returned.
	        	if (handler != null) {
	        		handler.post(new Runnable() {
						public void run() {
				        	removeDialog(DIALOG_PROVIDE_TRACK_INFO);
				        	Toast.makeText(Podcast18907.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						}
	        		});
	        	}
			}
        	break;
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * Requires mounted external storage and an item at a valid index. Live streams are refused,
	 * and so is a ringtone on a device whose phone type is NONE. A missing TelephonyManager is
	 * treated as a phone.
	 */
	private void setAsRingtone(int songPosition, int ringtoneType) {
        // External storage must be mounted, or no service is started and a toast names the
        // requested sound type.
        String status = Environment.getExternalStorageState(); 
        if (Environment.MEDIA_MOUNTED.equals(status)) {
		    if (playlist != null) {
		    	AudioItem audioItem = null;
		    	// An invalid index leaves audioItem null and ends in the could-not-get-item toast.
		    	if (playlist.isValidIndex(songPosition)) {
		    		audioItem = playlist.getItem(songPosition);
		    	}
		    	if (audioItem != null) {
		    		if (audioItem.getSourceType().isLiveStream()) {
		        		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		    		}
		    		else {
		    			// Notification and alarm sounds are allowed on devices without a phone
		    			// radio; only the ringtone type is refused there.
		    			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		    			boolean isPhoneConnected = true;
		    			if (tm != null) {
		    				isPhoneConnected = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		    			}
		    			if (!isPhoneConnected && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			}
		    			else {
				    		// The playlist folder goes along with the item, the same prefix
				    		// onPrepareDialog adds to asset paths.
				    		Intent setRingtone = new Intent(this,  SetRingtoneService.class);
				    		setRingtone.putExtra("com.gartefen.Joyce.SetRingtoneService.AUDIO_ITEM", audioItem);
				    		setRingtone.putExtra("com.gartefen.Joyce.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				    		setRingtone.putExtra("com.gartefen.Joyce.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    		startService(setRingtone);
		    			}
		    		}
		    	}
		    	else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
		    }
		    else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            
        }
	}
	
	/**
	 * Maps a RingtoneManager type to the display name used in the setAsRingtone toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
	    String ringtoneName = null;
	    switch (ringtoneType) {
	    case RingtoneManager.TYPE_RINGTONE:
	    	ringtoneName = getString(R.string.ringtone);
	    	break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	ringtoneName = getString(R.string.notification_sound);
	    	break;
	    case RingtoneManager.TYPE_ALARM:
	    	ringtoneName = getString(R.string.alarm_sound);
	    	break;
	    default:
	    	// Callers pass only the three RingtoneManager types; any other value throws.
	    	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
	    
	    return ringtoneName;
	}
    
    /**
     * The text is stored even when no view exists, so onSaveInstanceState keeps it.
     */
    private void setStatusText(String statusText) {
    	this.statusText = statusText;
    	
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
        	trackTitleView.setText(statusText);
        }
    }
    
	/**
	 * Only binds; BIND_AUTO_CREATE keeps the service alive while bound. The request flag stops
	 * repeated calls from binding twice before the connection arrives.
	 */
	private void startAudioService() {
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// A START intent with a player type extra. playTrack's own bind instead reuses its
			// play intent.
			Intent startServiceIntent = new Intent("com.gartefen.Joyce.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

  /**
   * Gives "title (artist, album, date) uri" with empty parts left out. For example, title "T" with
   * only an album "B" gives "T (B) uri". With no title, only the URI is used, or nothing if that
   * is empty. A non-empty result is wrapped in listening_to.
   */
  private String describeTrack(AudioItem track) {
    	String text = "";
    	if (track != null) {
	    	String title = track.getTitle();
	    	if (title != null && title.length() > 0) {
				String artist = track.getArtist();
				String album = track.getAlbum();
				String year = track.getDate();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With no artist, album or date, the title stands alone; for example, title "T"
				// gives "T " followed by the URI.
				text = title;
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					// With an artist, album and date follow after commas; for example, artist "A"
					// and album "B" give "T (A, B)".
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + formatDate(year);
						}
					}
					else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + formatDate(year);
						}
					}
					else if (hasYear) {
						text = text + formatDate(year);
					}
					text = text + ")";
				}

	    		if (text.length() > 0) {
	    			text = text + " ";
	    		}
	    		
	        	text = text + track.getUri();
	    	}
	    	else {
	    		String link = track.getUri();
	    		if (link != null && link.length() > 0) {
	            	text = track.getUri();
	    		}
	    	}
    	}
    	
    	// An empty result stays empty instead of being wrapped, so callers can detect it and use a
    	// fallback.
    	return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

  	private String formatDate(String date) {
  		// A date that does not parse is shown as its raw text.
  		java.util.Date d = DateParser.parse(date);
  		// Shows an abbreviated date with no time part, formatted for the device's locale.
  		return d == null ? date : DateUtils.formatDateTime(this, d.getTime(),
  				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
  	}
  
	/**
	 * Prefers the service's now-playing text, unless it is the no_track placeholder, followed by
	 * the current URI. Otherwise it describes the playlist's current item. If the text is still
	 * empty, it falls back to the app name.
	 */
	private Intent createShareIntent() {
    	String text = "";
    	// hasCurrentTrack picks this path even when the service plays another playlist; that
    	// track's URI is then shared.
    	if (audioService != null && audioService.hasCurrentTrack()) {
    		String status = audioService.getNowPlayingText();
    		// The no_track placeholder is skipped, so only the URI is shared when that placeholder
    		// is the status.
    		if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
    			text = getString(R.string.listening_to, status);
    		}
    		AudioItem track = audioService.getCurrentItem();
    		if (track != null) {
    			if (text.length() > 0) {
            		text = text + " ";
    			}
        		text = text + track.getUri();
    		}
    	}
		else {
			// With no service track, a current playlist item is described by describeTrack, which
			// already adds the listening_to wrapper.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
	    		text = describeTrack(playlist.getCurrentItem());
	    	}
		}
    	
	    if (text.length() == 0) {
	    	text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
	    }
	    
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	    
	    return shareIntent;
	}

	/**
	 * Redraws rows on cache changes and starts playback after an autoplay download. It is
	 * registered only between onStart and onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change redraws every row, not only the row of the changed item.
			if ("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	BaseAdapter adapter = (BaseAdapter) getListAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.gartefen.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The URI identifies the track; a missing or empty URI ends the handling.
				String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(fromUri);
					}
					else {
						trackIndex = -1;
					}
					// Autoplay starts only for a URI found in this playlist. The playlist is
					// handed to the service first, so TRACK_INDEX refers to it.
					if (trackIndex != -1 && intent.getBooleanExtra("com.gartefen.Joyce.extra.AUTOPLAY", false)) {
    					// A bound service first adopts this playlist, so TRACK_INDEX refers to it.
    					// Unbound, the play intent is sent anyway.
    					if (audioService != null) {
    						audioService.setPlaylist(playlist);
    						audioService.savePlaylist();
							audioService.setPlaylistChanged(true);
    					}
						// Addressed to the AudioService class directly, because a bound instance
						// may not exist yet.
						Intent play = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, Podcast18907.this,
								AudioService.class);
						play.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
						play.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
						startService(play);
						// Binds as well, if not already bound or requested, so the activity gets
						// the service reference.
						startAudioService();
					}
				}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast18907.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
				// LOADED broadcasts for other cache files are ignored.
				if (filename != null && filename.equals(CACHE_FILENAME)) {
					startCacheRefresh();
					
	            	BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
				}
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.gartefen.Joyce.AudioCache.broadcast.ERROR".equals(action)) {
				// Only non-empty messages are shown; CANCELLED, just above, is received but does
				// nothing.
				String errorMessage = intent.getStringExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast18907.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Updates rows, the seek bar and the status text from playback broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// All audio service broadcasts are ignored unless the service is playing this
			// activity's playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.gartefen.Joyce.broadcast.STATE_CHANGED".equals(action)) {
                	BaseAdapter adapter = (BaseAdapter) getListAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
				}
				else if ("com.gartefen.Joyce.broadcast.POSITION_CHANGED".equals(action)) {
	    			SeekBar seek = seekBar;
	    			if (seek != null) {
	    				// A missing position extra reads as 0, which moves the bar to the start
	    				// and the time to 0.
	    				int newPosition = intent.getIntExtra("com.gartefen.Joyce.extra.SEEK_POSITION", 0);
	    				seek.setProgress(newPosition);
	    				setTimeCurrentText(FormatUtils.formatTime(newPosition));
	    			}
				}
				else if ("com.gartefen.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.gartefen.Joyce.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.gartefen.Joyce.broadcast.ERROR".equals(action)) {
					// The error replaces the title view text and is also stored in statusText for
					// the Bundle.
					String errorMessage = intent.getStringExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Both ringtone outcomes are received and take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gartefen.Joyce.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.gartefen.Joyce.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Installs playlists produced by the manager and drives the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before the playlist field is replaced, because it compares the
				// service's list with the old playlist. A service with no playlist at all counts
				// as playing, so it also receives the new list.
				boolean playing = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Repeat mode and order are reset here. applyPlaylist may then take the repeat
				// mode back from the service.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				
				// The manager hands results back through the same static holder that
				// expandPlaylist and savePlaylist fill. A null holder leaves everything unchanged.
				Playlist p = Podcast18907_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
				    playlist = p;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaybackOrder(playbackOrder);
					applyPlaylist(playlist);
		    		// Runs after applyPlaylist, so the adapter sees the current index copied from
		    		// the service.
		    		updateListView(getListView());
					// Only the load path saves here. The expand request already asks the manager
					// to save after expanding.
					savePlaylist();
		    		if (playing) {
		            	audioService.setPlaylist(playlist);
		            	audioService.savePlaylist();
		    		}
					invalidateOptionsMenu();
				}
			}
			else if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that returns nothing falls back to expansion, so this path still ends in
				// a playlist or an error.
				expandPlaylist();
			}
			else if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering rule as the loaded case: test against the old playlist before
				// replacing it.
				boolean playing = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				
				Playlist p = Podcast18907_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
				    playlist = p;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaybackOrder(playbackOrder);
					applyPlaylist(playlist);
		    		updateListView(getListView());
					if (playing) {
		            	audioService.setPlaylist(playlist);
		            	audioService.savePlaylist();
		    		}
					invalidateOptionsMenu();
				}
				
				// Hidden even when the holder is null, so the spinner stops on every expand reply.
				hideRefreshProgress();
			}
			else if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A null status leaves the spinner running. A non-null name must exactly match a
				// constant.
				String statusString = intent.getStringExtra("com.gartefen.Joyce.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; other
					// errors leave it running.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * If the menu is not built yet, the request is remembered, and onCreateOptionsMenu shows the
	 * spinner once refreshMenuItem exists.
	 */
	private void showRefreshProgress() {		
		if (refreshMenuItem != null) {
			// Swaps the refresh icon for an indeterminate progress view.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
	    	startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even with no menu item, so a later onCreateOptionsMenu does not
	 * start a spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Merges a newly loaded or expanded playlist with the audio service. If the service is playing
	 * a different playlist, it returns early and leaves the service untouched. If the service has
	 * no playlist, the new one is handed over directly.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// A bound service with no playlist skips all merging and just takes the new list
			// below.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.sync();
	    		// When the manager receiver calls this, the playlist field already points at
	    		// newPlaylist. If the service list already has the same content, index matching is
	    		// skipped.
	    		if (!serviceList.isSameContent(playlist)) {
	    			if (!serviceList.isSamePlaylist(newPlaylist)) {
	    				return;
	    			}
	    			
	    			// Keep the service's current track selected in the new playlist
	    			int songIndex = serviceList.getCurrentIndex();
	    			// The service's index is trusted only when the item there is the one actually
	    			// playing; otherwise the playing item is searched for in the new list.
	    			if (songIndex == -1 || 
	    					serviceList.getItem(songIndex) == null || !serviceList.getItem(songIndex).isSameItem(audioService.getCurrentItem())) {
	    				AudioItem currentSong = audioService.getCurrentItem();
	    				if (currentSong != null) {
	    					// Matched by item first and then by URI; a miss in both leaves -1.
	    					songIndex = newPlaylist.indexOfItem(currentSong);
	    					if (songIndex == -1) {
	    						songIndex = newPlaylist.indexOfUri(currentSong.getUri());
	    					}
	    				}
	    				else {
	    					songIndex = -1;
	    				}
	    			}
	    			
	    			// An index of -1 or one past the end is dropped, so the new playlist keeps its
	    			// own current index.
	    			if (newPlaylist.isValidIndex(songIndex)) {
	    				newPlaylist.setCurrentIndex(songIndex);
	    			}
	    		}
				
				// Whenever the service already holds a playlist, its repeat mode overrides the one
				// set on the new list.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}

			// Save the playlist with the service
			audioService.setPlaylist(newPlaylist);
    		audioService.savePlaylist();
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null)  {
	        int id = v.getId();
	        // Play gives the service this playlist before sending the intent, so TRACK_INDEX
	        // refers to it.
	        if (id == R.id.play) {
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	            	audioService.savePlaylist();
	    			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// With no playlist, track 0 is requested.
	    			play.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			play.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
	    			startService(play);
	            }
	        }
	        else if (id == R.id.pause) {
		        if (audioService != null) {
		            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		        }
	        }
	        else if (id == R.id.stop) {
		        if (audioService != null) {
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        }
	        }
	        else if (id == R.id.prev) {
	            // Moves through the service when it plays this playlist. Otherwise only the local
	            // current index moves, and the list is redrawn.
	            if (isPlayingCurrentPlaylist()) {
		            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	            }
		        else if (playlist != null) {
		    		playlist.moveToPrevious();
		            BaseAdapter adapter = (BaseAdapter) getListAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
		        }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.next) {
		        if (isPlayingCurrentPlaylist()) {
		            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
		        }
		        else if (playlist != null) {
		    		playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
		            BaseAdapter adapter = (BaseAdapter) getListAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
		        }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.indicator_shuffle_box) {
		        if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
		        	getString(R.string.audio_shuffle_is_on);
		        }
		        else {
		        	getString(R.string.audio_shuffle_is_off);
		        }
		    }
		    else if (id == R.id.indicator_repeat_box) {
		        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist, the
		        // cycle starts from OFF, so the result is ONE_TRACK.
		        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
		        switch (repeatMode) {
		            case OFF: {
		                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		                break;
		            }
		            case ONE_TRACK: {
		                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		                break;
		            }
		            case ALL_TRACKS: {
		                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		                break;
		            }
		            default:
		                break;
		        }
		    }

		}
	}
	
	/**
	 * Each call starts a new pass. Only the latest task is kept for cancellation in onStop.
	 */
	private void startCacheRefresh() {
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}
	
}
