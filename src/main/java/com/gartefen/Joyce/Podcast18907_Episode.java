/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching. The
 * screen binds to AudioService for playback and to AudioCacheService for download state, and it
 * listens for broadcasts from those services and from the file downloader. The playlist comes from
 * Podcast18907_PlaylistManager or is adopted from the player. trackIndex picks the item that
 * loadTrack renders, and clicks and menu items turn that item into service calls or start intents.
 * The broadcast handlers (the X_ methods) then update the status text, the seek bar, the
 * play/pause buttons and the menu items. The service references and receivers are set up in
 * onStart and released in onStop, so they are usable only between those calls.
 */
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
 * Many members read audioService and cacheService. Both are null before their connection callbacks
 * run and again after onStop, so each use guards against null.
 */
public class Podcast18907_Episode extends SherlockActivity {

    //region Members
    private static boolean downloadEnabled = false;
    /**
     * This is static, so every instance of this screen shares one loader for the action bar icon.
     */
    private static ActionBarHelper.IconLoader iconLoader = new ActionBarHelper.IconLoader();

    /**
     * These stay null until onCreateOptionsMenu runs, and every later visibility update checks for
     * null first.
     */
    private MenuItem gotoMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * This is looked up lazily by the download handlers the first time a progress, cancel, error
     * or downloaded event arrives for the current file.
     */
    private ProgressBar downloadProgress;

    private ImageView backgroundImage;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView statusView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * The value -1 means the title index has not been looked up yet. onCreate looks it up once,
     * and a negative result falls back to the app name.
     */
    int titleId = -1;
    /**
     * This is the index of the item shown on screen, and -1 means none is loaded. It is saved
     * under "Track" in onSaveInstanceState. It is compared with the player's track index to decide
     * whether this screen is showing the playing track.
     */
    private int trackIndex = -1;
    /**
     * While this is false, onCreateOptionsMenu removes the share item instead of filling its
     * intent.
     */
    private boolean shareMenuEnabled = false;

    private Playlist playlist;
    /**
     * This is replaced in onStart by the preferred default mode. The play button and context item
     * 15 use it. Context item 14 always passes STREAM instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * This handler only posts the delayed status restore after a cache delete.
     */
    private final Handler handler = new Handler();

    /**
     * playerConnecting is set before bindService and is not cleared when the connection arrives.
     * Together with playerBound it keeps onStart from binding twice, and it tells onStop that an
     * unbind is needed.
     */
    private boolean playerConnecting;
    private boolean playerBound;
    private AudioService audioService;
    private ServiceConnection playerConnection;

    /**
     * These follow the same connecting/bound pattern as the player fields, but for the cache
     * service connection.
     */
    private boolean cacheConnecting;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;

    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers it when
     * it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The blinker runnable flips this on each run to alternate the current time text between
     * visible and invisible.
     */
    private boolean blinkVisible;
    private Blinker blinker;
    /**
     * This runnable reposts itself every 1000 ms while the player is playing.
     */
    private Runnable progressUpdater;

    /**
     * These are created once and reused. setPlayPauseVisible swaps which one handles clicks on the
     * buttons container.
     */
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

    //endregion

    //region Constructor

    public Podcast18907_Episode() {

        // The listeners are built in the constructor so that they exist before onCreate attaches
        // them to the buttons.
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();

        // When the player connects, the activity's playlist is reconciled with the service's
        // playlist. If the activity has one, a compatible service playlist replaces it. An
        // incompatible service playlist is overwritten and saved only when it is not preparing,
        // playing or paused. An empty or missing service playlist is always overwritten. If the
        // activity has none, it takes the service's playlist only when the player type is 2 and
        // the playlist is owned by this class.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder, so a binder of any other type would throw
                // ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) service).getService();
                if (audioService != null) {
                    playerBound = true;
                    // This runs before the playlist reconciliation below, so it compares the
                    // service against the activity's playlist as it was at connect time.
                    syncPlayerUi();

                    if (playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null && currentPlaylist.size() != 0) {
                            // Adopting the service's own playlist object means getCurrentIndex and
                            // the play state then reflect what the player is really doing.
                            if (playlist.isCompatibleWith(currentPlaylist)) {
                                playlist = currentPlaylist;
                            } else if ((currentPlaylist.getPlayState() != AudioService.PlayState.Preparing) && (currentPlaylist.getPlayState() != AudioService.PlayState.Playing) && (currentPlaylist.getPlayState() != AudioService.PlayState.Paused)) {
                                audioService.setPlaylist(playlist);
                                audioService.savePlaylist();
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.savePlaylist();
                        }

                        // The options menu is rebuilt because goto visibility depends on
                        // audioService, which was just set.
                        invalidateOptionsMenu();

                        if (audioService != null) {
                            // The blink is started only when the player is paused on this same
                            // item at the shown index. This mirrors the Paused branch of
                            // X_AudioService_StateChanged for a screen that opened while playback
                            // was already paused.
                            if (playlist.getCurrentIndex() == trackIndex) {
                                if (audioService.playState == AudioService.PlayState.Paused) {
                                    AudioItem item = playlist.getCurrentItem();
                                    if (item != null) {
                                        if (item.isSameItem(audioService.getCurrentItem())) {
                                            startBlink();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {
                            if (currentPlaylist.size() > 0) {
                                if (audioService.getPlayerType() == 2) {
                                    String myName = Podcast18907_Episode.this.getClass().getName();
                                    // The service's playlist is accepted when its owner class name
                                    // equals this class's name, or when this class's name contains
                                    // the owner tag.
                                    if (myName.equals(currentPlaylist.getOwnerClassName()) || myName.contains(currentPlaylist.getOwnerTag())) {
                                        playlist = currentPlaylist;
                                        // The screen shows the track the player is on, because
                                        // trackIndex is set from the adopted playlist's current
                                        // index.
                                        loadTrack(playlist.getCurrentIndex());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // playerConnecting is left as it is here. onStop still unbinds when it is true,
                // and onStart will not rebind until onStop has cleared both flags.
                playerBound = false;
                audioService = null;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Unlike the player callback, cacheBound is set even when getService returns null.
                cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
                cacheBound = true;

                if (cacheService != null) {
                    // The cache file name is the same one onStop saves to and
                    // X_AudioCacheService_Loaded matches.
                    cacheService.requestCache("Podcast18907_cache.dat");

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The status text shows the cache state of the shown item once that
                            // state can be read.
                            updateStatus(item.getUri());

                            if (audioService != null) {
                                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                                // The saved position is restored only when the player is not on
                                // this exact track of the same playlist. For example, if the
                                // player is on track 3 of this playlist and trackIndex is 3, this
                                // is skipped and syncPlayerUi shows the live position instead.
                                if (!((same) && (audioService.getTrackIndex() == trackIndex))) {
                                    updateSavedPosition(item.getUri());
                                }
                            } else {
                                updateSavedPosition(item.getUri());
                            }
                        }
                        // The download, cancel and delete items can only be decided now that
                        // cacheService is available.
                        updateDownloadMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheService = null;
            }
        };

        // toggles the current time text on every run so that it blinks
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // The view is null until setCurrentTimeText first looks it up, and in that case a
                // run does nothing.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // The flag flips after it is applied. A first run with blinkVisible false
                    // hides the text, and the next run shows it.
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Each run copies the player's position to the seek bar, but only when the player is on
        // this playlist and track. It reschedules itself only while playing, so pausing or
        // stopping ends the loop after one last update. After onStop sets seekBar to null, the
        // first check ends it as well.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar == null) {
                    return;
                }

                if (audioService != null) {
                    if ((audioService.isPlaying()) || (audioService.isPaused())) {
                        boolean same = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        if ((same) && (audioService.getTrackIndex() == trackIndex)) {
                            int position = audioService.getPosition();
                            // A zero or negative position shows "0:00".
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(FormatUtils.formatTime(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.podcast_episode_podcast18907);

        // set up the status text views
        final TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            try {
                // parseColor throws IllegalArgumentException for a string it cannot parse. That
                // exception is caught and ignored, so the text keeps its layout color.
                status.setTextColor(Color.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) {
            }
        }

        // set up button events
        if (playButton == null) {
            // This fills the field only if it is still null. setPlayPauseVisible uses the same
            // lazy lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the buttons container opens the
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (titleId == -1) {
            // Looked up only while titleId is still -1. A negative result falls back to the app
            // name for the title.
            titleId = ActionBarHelper.findIndex(this, "com.gartefen.Joyce.Podcast18907");
        }

        // set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final String iconName = "list";
            // The "list" icon is loaded through the shared static iconLoader.
            ActionBarHelper.setup(actionBar, true, iconLoader.getIcon(this, iconName));

            // A non-negative titleId selects a title through ActionBarHelper.
            if (titleId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
            } else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        // set the background image...
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // The drawable set here is cleared again in onDestroy.
            ImageLoader.setImage(backgroundImage, getResources(), R.drawable.podcast18907_background_image);
        }

        Intent callingIntent;
        if (savedInstanceState != null) {
            // The saved value may be -1 when no track had been loaded before the state was saved.
            trackIndex = savedInstanceState.getInt("Track");
            // A track is loaded here only if a playlist already exists. Otherwise onStart loads
            // trackIndex after it fetches the playlist.
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // The intent's TRACK_INDEX is used only when no saved track was restored. The playlist is
        // refreshed from the manager first.
        if ((playlist != null) && (trackIndex == -1)) {
            callingIntent = getIntent();
            if (callingIntent != null) {
                int intentTrackIndex = callingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18907_PlaylistManager.getCurrentPlaylist();
                loadTrack(intentTrackIndex);
            }
        }

        // Every lifecycle method in this class reports to ActivityTracker.
        ActivityTracker.onCreate(this);
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        // The manager's current playlist is used only when none is held yet, so a playlist adopted
        // from the player survives a stop/start.
        if (playlist == null) {
            playlist = Podcast18907_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast18907_PlaylistManager.getCurrentPlaylist();
        }

        // A restored trackIndex takes priority over the intent extra, and an extra of -1 is
        // ignored.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent callingIntent = getIntent();
                if (callingIntent != null) {
                    int intentTrackIndex = callingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        loadTrack(intentTrackIndex);
                    }
                }
            }
        }

        // This is read on each start, so a change made in PodcastPreferences applies when the user
        // returns to this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is attempted only when neither bound nor already connecting. This keeps repeated
        // starts from creating a second binding before the first callback.
        if ((!playerBound) && (!playerConnecting)) {
            playerConnecting = true;
            // The action, the application context and the PLAYER_TYPE extra 2 identify this
            // screen's player. BIND_AUTO_CREATE creates the service if it is not running.
            Intent playerIntent = new Intent("com.gartefen.Joyce.audio.action.START", null, getApplicationContext(), AudioService.class);
            playerIntent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheBound) && (!cacheConnecting)) {
            cacheConnecting = true;
            bindService(new Intent("com.gartefen.Joyce.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // These receivers are registered on the activity context, so they get broadcasts only
        // between this onStart and the matching onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Joyce.broadcast.STATE_CHANGED");
            filter.addAction("com.gartefen.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartefen.Joyce.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartefen.Joyce.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartefen.Joyce.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.DELETED");
            filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.LOADED");
            filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Joyce.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // When the player is not yet bound, this only re-finds the seek bar. The player connection
        // callback calls it again once audioService is set.
        syncPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
        setIntent(intent);

        // A null playlist from the manager does not replace the playlist already held.
        Playlist p = Podcast18907_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
            playlist = p;
        }

        int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        // An extra of -1 keeps the track already shown.
        if (intentTrackIndex != -1) {
            loadTrack(intentTrackIndex);
        }
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved under the same file name it was requested with. If the service is not
        // bound, a SAVE_CACHE start intent carries the file name instead.
        if (cacheService != null) {
            cacheService.saveCache("Podcast18907_cache.dat");
        } else {
            Intent intent = new Intent("com.gartefen.Joyce.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.gartefen.Joyce.extra.FILENAME", "Podcast18907_cache.dat");
            startService(intent);
        }

        // Unbinding is also needed when the player is only connecting, because bindService was
        // already called. Clearing both flags lets the next onStart bind again.
        if (playerBound || playerConnecting) {
            unbindService(playerConnection);
            playerBound = false;
            playerConnecting = false;
            audioService = null;
        }

        if (cacheBound || cacheConnecting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }

        // Each receiver is unregistered and set to null so that onStart registers a fresh one.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The blink starts again when the player connects on the next start.
        stopBlink();

        // Setting these to null forces them to be looked up again. Setting seekBar to null also
        // makes progressUpdater return at its first check, which ends its repost loop.
        statusView = null;
        seekBar = null;

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        if (backgroundImage != null) {
            // Both the image and the background drawable are set to null, so the view no longer
            // holds the image loaded in onCreate.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        // finish is called directly, after ActivityTracker has been told, instead of the default
        // back handling.
        finish();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // trackIndex is stored under the "Track" key that onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //endregion

    //region Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The references are kept so that onPrepareOptionsMenu, updateGotoMenuItem and
        // updateDownloadMenuItems can toggle visibility later.
        gotoMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareMenu.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    String subject = "";
                    String title = this.getTitle().toString();

                    // The share text is the item title, then artist, album and date in brackets
                    // separated by commas, then a space and the item URI. For example, "Ep 5" with
                    // artist "A", no album and a parsed date gives "Ep 5 (A, <date>) <uri>". If
                    // the playlist exists but has no item at trackIndex, the subject stays empty.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String name = item.getTitle();

                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String date = item.getDate();

                            boolean hasArtist = ((artist != null) && (artist.length() > 0));
                            boolean hasAlbum = ((album != null) && (album.length() > 0));
                            boolean hasDate = ((date != null) && (date.length() > 0));

                            // A date that DateParser cannot parse is left out. If only an
                            // unparseable date is present, the brackets stay empty: "Title ()
                            // <uri>".
                            if (hasArtist || hasAlbum || hasDate) {
                                name += " (";
                                if (hasArtist) {
                                    name += artist;
                                    if (hasAlbum) {
                                        name += ", " + album;
                                    }

                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            name += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    name += album;
                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            name += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        name += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                name += ")";
                            }

                            name += " ";
                            name += item.getUri();
                            subject = name;
                        }
                    } else {
                        subject = title;
                    }

                    // The built text is wrapped in the listening_to string before it goes into the
                    // ACTION_SEND intent.
                    subject = getString(R.string.listening_to, subject);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // ActionBarHelper appends its own items after this menu's items.
        ActionBarHelper.addMenuItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is shown when the service's playlist is this playlist, its current index
        // is set, and that index differs from the shown track. For example, with the player on
        // index 2 and the screen on 5, it is visible.
        if (gotoMenuItem != null) {
            boolean isCorrectType = false;
            int playingPosition = -1;
            if ((playlist != null) && (audioService != null)) {
                isCorrectType = playlist.isSamePlaylist(audioService.getPlaylist());
                playingPosition = playlist.getCurrentIndex();
            }

            gotoMenuItem.setVisible(isCorrectType && (playingPosition != -1) && (playingPosition != trackIndex));
        }

        // Download-related items are considered only when downloadEnabled is true, the cache
        // service is bound and a playlist exists. Otherwise all three are hidden.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String fileName = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // An item is downloadable when it is remote and not yet cached. The item and file name
            // both come from trackIndex.
            boolean isDownloadable = (item != null) && (item.isRemote()) && (!cacheService.isCached(fileName));

            if (downloadMenuItem != null) {
                boolean shouldBeVisible = isDownloadable && (canDownload(fileName));
                downloadMenuItem.setVisible(shouldBeVisible);
            }

            if (cancelDownloadMenuItem != null) {
                // Cancel is visible while the file is QUEUED or DOWNLOADING, following
                // isDownloading.
                boolean shouldBeVisible = isDownloadable && (isDownloading(fileName));
                cancelDownloadMenuItem.setVisible(shouldBeVisible);
            }

            if (deleteMenuItem != null) {
                // Delete depends only on the file being cached, not on the item being remote.
                boolean shouldBeVisible = cacheService.isCached(getCurrentUri());
                deleteMenuItem.setVisible(shouldBeVisible);
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.stop:
                // STOP is sent whenever this playlist is the player's playlist, whichever track of
                // it is playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.gartefen.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index is the player's track when the playlist was
                    // adopted from the service. The value -1 means there is none, and a toast is
                    // shown.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.download:
                result = true;
                // The direct call and the DOWNLOAD start intent are parallel paths. The intent
                // carries AUTOPLAY false, matching the last argument here.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                result = true;
                // Cancel has no intent path, so nothing happens while the cache service is
                // unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;

            case R.id.delete:
                result = true;
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.gartefen.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            case R.id.rewind:
                // The rewind seeks the player to 0 and clears the saved progress of the playlist's
                // current item, which can differ from the shown track. The seek bar is reset only
                // when the shown track is the player's track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                cacheService.setProgress(track.getUri(), 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                result = true;
                break;

            default:
                // Items not handled here go to ActionBarHelper first, then to the superclass.
                result = ActionBarHelper.handleMenuItem(this, item);
                if (!result) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }

        return result;
    }

    //endregion

    //region Context Menu

    private static void addContextItem(ContextMenu menu, int id, int text) {
        // Ids already in the menu are skipped, so a repeated add does not duplicate an item. Ids
        // 11 to 19 are handled by the matching cases in onContextItemSelected.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, text);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A null menu is checked only after the superclass has been called with it.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service and a playlist, the menu has only its header.
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && (item.isRemote()) && (!cacheService.isCached(getCurrentUri()));
            if (isDownloadable) {
                // Items 11 (download and play) and 12 (download) appear only when downloadEnabled
                // is true and the file is in a state canDownload accepts.
                if (downloadEnabled && (canDownload(getCurrentUri()))) {
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isDownloading(getCurrentUri())) {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String fileName = getCurrentUri();
                boolean canStream = false;

                // Streaming (14) is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. The outer condition has already checked that
                // cacheService is bound.
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(fileName);
                    canStream = (cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                            (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) &&
                            (cacheState != CacheItem.CacheState.PAUSED);
                }

                if (canStream) {
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause (16) needs the shown track to be the player's track and to be playing.
                // Stop (17) also allows paused.
                if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Here audioService is null, so isCurrentTrackPlaying returns false and the ||
                // short-circuits before audioService is read. Play is offered in every such case.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind (18) is offered only after the seek bar has moved past 0. seekBar can be null
            // after onStop.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addContextItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            if (cacheService.isCached(getCurrentUri())) {
                addContextItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case 11:
                result = true;
                if (cacheService != null) {
                    // Item 11 passes autoplay true, either as the last argument or as the AUTOPLAY
                    // extra. The DOWNLOADED broadcast then starts playback in
                    // X_AudioCacheService_Downloaded.
                    cacheService.download(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;

            case 12:
                result = true;
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.gartefen.Joyce.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 13:
                result = true;
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;

            case 14:
                // Item 14 forces STREAM mode whatever the preference is. Item 15 uses the
                // preferred playMode.
                playWithMode(PlayMode.STREAM);
                result = true;
                break;

            case 15:
                playWithMode(playMode);
                result = true;
                break;

            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                result = true;
                break;

            case 17:
                result = true;
                // Items 17 and 18 repeat the stop and rewind logic of the options menu.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.gartefen.Joyce.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case 18:
                result = true;
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                cacheService.setProgress(track.getUri(), 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.gartefen.Joyce.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                result = true;
                break;

            default:
                // Ids not handled here go to the superclass.
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    //endregion

    //region Methods

    private SeekBar getSeekBar() {
        // The seek bar is looked up lazily and cached. It stays null after onStop until the next
        // lookup.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isPlaylistPlaying() {
        // This is true whenever the service holds the same playlist, whether the player is
        // playing, paused or stopped.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCurrentTrackPlaying() {
        // This adds a check that the player is on the shown track. It does not check the play
        // state.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.getTrackIndex() == trackIndex);
    }

    //endregion

    //region Dialog

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                // Dialog id 0 comes from DialogFactory, and every other id falls back to the
                // superclass.
                dialog = DialogFactory.createDialog(this);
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
    }

    //endregion

    //region CacheService Helpers/Wrappers...

    private String getCurrentUri() {
        // Returns "" without a playlist or an item at trackIndex. isCurrentFile rejects empty
        // names, so nothing counts as current then.
        if ((playlist != null) && (playlist.getItem(trackIndex) != null)) {
            // The URI of the shown item is what the broadcast handlers and cache calls compare
            // against.
            String fileName = playlist.getItem(trackIndex).getUri();
            return fileName;
        } else {
            return "";
        }
    }

    private boolean isCurrentFile(String fileName) {
        // A null or empty name never matches. Otherwise an empty name would equal the "" that
        // getCurrentUri returns when no track is loaded.
        if (fileName != null) {
            if (fileName.length() > 0) {
                String currentFile = getCurrentUri();
                return fileName.equals(currentFile);
            }
        }

        return false;
    }

    private boolean canDownload(String fileName) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(fileName);
            // Downloading is allowed in any state except QUEUED, DOWNLOADING, DOWNLOADED or
            // PLAYING. It is not allowed while the cache service is unbound.
            return (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                    (cacheState != CacheItem.CacheState.PLAYING);
        }
        return false;
    }

    private boolean isDownloading(String fileName) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(fileName);
            // A file counts as downloading while it is queued or actively downloading. The result
            // is false while the cache service is unbound.
            return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
        }
        return false;
    }

    //endregion

    //region Player Helpers/Wrappers...

    private void pausePlayback() {
        boolean isThis = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.getTrackIndex() == trackIndex);
        // Pausing applies only when the player is on this playlist and the shown track. The cache
        // status is marked PAUSED before the PAUSE intent is sent.
        if (isThis) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.gartefen.Joyce.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            // The seek bar's progress becomes the start position for playback, and it is 0 when
            // there is no seek bar.
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    //endregion

    //region DownloadService Helpers/Wrappers...

    private void playWithMode(PlayMode mode) {
        if (playlist != null) {
            // Nothing happens unless the playlist accepts trackIndex as its selected track.
            if (playlist.selectTrack(trackIndex)) {
                if (audioService != null) {
                    // The service gets the playlist and a play request before the PLAY intent is
                    // sent, so the TRACK_INDEX extra refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.savePlaylist();
                    audioService.setPlayRequested(true);
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Local and asset items play at once from the seek bar position. Remote items
                    // that are not live streams go through the cache checks below. Live-stream
                    // items get no play intent here.
                    if (audioItem.isLocal() || audioItem.isAsset()) {
                        Intent intent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.gartefen.Joyce.extra.SEEK_TO", seekTo);
                        if (cacheService != null) {
                            // The start position is saved as cache progress, so
                            // updateSavedPosition can restore it later.
                            cacheService.setProgress(audioItem.getUri(), seekTo);
                        }
                        // PLAYING is shown right away, before the service broadcasts its own
                        // state.
                        setStatusText(CacheItem.CacheState.PLAYING);
                        startPlayback(intent);
                    } else if (!audioItem.getSourceType().isLiveStream()) {
                        if (audioItem.isRemote()) {
                            if (cacheService != null) {
                                boolean cached = cacheService.isCached(audioItem.getUri());
                                if (cached) {
                                    Intent intent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekPosition();
                                    intent.putExtra("com.gartefen.Joyce.extra.SEEK_TO", seekTo);
                                    cacheService.setProgress(audioItem.getUri(), seekTo);

                                    // A cached file normally shows PLAYING. It shows STREAMING
                                    // only when the player's current item is this file and the
                                    // player reports that it is streaming.
                                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                    if (audioService != null) {
                                        boolean isThisFile = (isCurrentFile(audioService.getCurrentItem().getUri()));
                                        if (isThisFile) {
                                            boolean isThisFileStreaming = audioService.isStreaming();
                                            if (isThisFileStreaming) {
                                                status = CacheItem.CacheState.STREAMING;
                                            }
                                        }
                                    }

                                    setStatusText(status);
                                    startPlayback(intent);
                                } else {
                                    if (mode == PlayMode.STREAM) {
                                        Intent intent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        intent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
                                        intent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
                                        int seekTo = getSeekPosition();
                                        intent.putExtra("com.gartefen.Joyce.extra.SEEK_TO", seekTo);
                                        cacheService.setProgress(audioItem.getUri(), seekTo);

                                        // An uncached file in STREAM mode shows STREAMING. It
                                        // shows PLAYING only when the player's current item is
                                        // this file and the player reports that it is playing a
                                        // file.
                                        CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                        if (audioService != null) {
                                            boolean isThisFile = (isCurrentFile(audioService.getCurrentItem().getUri()));
                                            if (isThisFile) {
                                                boolean isThisFilePlaying = audioService.isPlayingFile();
                                                if (isThisFilePlaying) {
                                                    status = CacheItem.CacheState.PLAYING;
                                                }
                                            }
                                        }

                                        setStatusText(status);
                                        startPlayback(intent);
                                    } else {
                                        // Outside STREAM mode, an uncached file is downloaded with
                                        // autoplay true. If canDownload refuses, for example
                                        // because the file is already queued, nothing happens and
                                        // no toast is shown.
                                        if (canDownload(audioItem.getUri())) {
                                            String uri = audioItem.getUri();
                                            if (uri != null) {
                                                if (uri.length() > 0) {
                                                    if (ConnectivityChecker.isExternalStorageAvailable()) {
                                                        // The current seek position is stored as progress
                                                        // before the download starts.
                                                        cacheService.setProgress(audioItem.getUri(), getSeekPosition());
                                                        boolean result = cacheService.download(uri, false, true);
                                                        if (!result) {
                                                            // A false result from download means the download
                                                            // could not be started, and a toast reports it.
                                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A remote item cannot be played without the bound cache service,
                                // so a toast is shown instead.
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    private void startPlayback(Intent intent) {
        // The same PLAY intent both starts the service and, if not yet bound, binds to it. When
        // already bound, the UI is synced immediately.
        startService(intent);
        if (!playerBound) {
            playerConnecting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerUi();
        }
    }

    // starts blinking the current time text (used while paused)
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // stops blinking and leaves the current time text visible
    private void stopBlink() {
        if (blinker != null) {
            // If currentTimeView is null, the blinker is not stopped, but its runnable does
            // nothing while the view is null.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    //endregion

    //region Receivers

    protected void X_AudioService_StateChanged(String playState, int playerType, AudioItem item) {
        boolean doDefault = true;

        // The full handling applies only to player type 2 with a playlist. The broadcast item must
        // also be the playlist's current item, and the playlist's current index must equal
        // trackIndex. Any other state broadcast falls through to the reset at the end.
        if ((playerType == 2) && (playlist != null)) {
            if (item != null) {
                if ((playlist.getCurrentIndex() == trackIndex) &&
                        item.isSameItem(playlist.getCurrentItem())) {
                    doDefault = false;

                    AudioService.PlayState state = AudioService.PlayState.valueOf(playState);

                    // The pause button is shown only in the Playing state, and the play button in
                    // every other state.
                    setPlayPauseVisible(state == AudioService.PlayState.Playing);
                    if (state == AudioService.PlayState.Playing) {
                        syncPlayerUi();
                        stopBlink();
                        // The cache state is shown if it is not NONE, and PLAYING otherwise. For
                        // example, a cached file in state DOWNLOADED shows that state.
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        // A NONE cache state falls back to STOPPED, which setStatusText shows as
                        // empty text.
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if ((audioItem.isRemote())) {
                                    boolean isCached = ((cacheService != null) && (cacheService.isCached(audioItem.getUri())));
                                    if (!isCached) {
                                        // "Buffering" is shown only for a remote item that is not
                                        // cached.
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    if (AudioService.PlayState.valueOf(playState) == AudioService.PlayState.Playing) {
                        // The goto item is rechecked when playback starts, because the player's
                        // current index can now differ from the shown track.
                        updateGotoMenuItem();
                    }
                }
            }
        }

        if (doDefault) {
            // A broadcast that does not match this screen's track resets the seek bar, shows the
            // play button and stops the blink.
            resetSeekBar();
            setPlayPauseVisible(false);
            stopBlink();
        }
    }

    protected void X_AudioService_PositionChanged(String file, int position) {
        // The file is matched against the shown track's URI, so positions for other files are
        // ignored.
        if (isCurrentFile(file)) {
            if (getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(FormatUtils.formatTime(position));
            }

            if (cacheService != null) {
                // Saving the position keeps the progress that updateSavedPosition and syncPlayerUi
                // restore when the player is not on this track.
                cacheService.setProgress(file, position);
            }
        }
    }

    protected void X_AudioService_TrackChanged(int trackIndex) {
        // The parameter shadows the field. The new index is loaded only when it differs from the
        // shown one, and the playlist is not compared.
        if (trackIndex != this.trackIndex) {
            loadTrack(trackIndex);
        }
    }

    protected void X_AudioService_Error() {
        // The error state is shown only while the player is bound.
        if (audioService != null) {
            setStatusText(CacheItem.CacheState.ERROR);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // This uses the preferred play mode read in onStart.
            playWithMode(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receiver hands the action string to a private overload that dispatches on it.
            String action = intent.getAction();
            onReceive(context, intent, action);
        }

        private void onReceive(Context context, Intent intent, String action) {

            if ("com.gartefen.Joyce.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("com.gartefen.Joyce.extra.STATE");
                // A missing player type reads as 0, which fails the type-2 check in
                // X_AudioService_StateChanged.
                int playerType = intent.getIntExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.gartefen.Joyce.extra.CURRENT_ITEM");
                X_AudioService_StateChanged(playState, playerType, item);
            } else if ("com.gartefen.Joyce.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.gartefen.Joyce.extra.FILE");
                int position = intent.getIntExtra("com.gartefen.Joyce.extra.SEEK_POSITION", 0);
                X_AudioService_PositionChanged(file, position);
            } else if ("com.gartefen.Joyce.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1.
                int trackIndex = intent.getIntExtra("com.gartefen.Joyce.extra.TRACK_INDEX", -1);
                X_AudioService_TrackChanged(trackIndex);
            } else if ("com.gartefen.Joyce.broadcast.ERROR".equals(action)) {
                X_AudioService_Error();
            }

        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            onReceive(context, intent, action);
        }

        private void onReceive(Context context, Intent intent, String action) {

            if ("com.gartefen.Joyce.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
                // Missing byte counts read as 0. A total of 0 takes the unknown-size branch in
                // X_FileDownloaderService_Progress.
                long progress = intent.getLongExtra("com.gartefen.Joyce.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.gartefen.Joyce.extra.TOTAL_BYTES", 0);
                X_FileDownloaderService_Progress(context, fromUri, progress, total);
            } else if ("com.gartefen.Joyce.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
                X_FileDownloaderService_Cancelled(fromUri);
            } else if ("com.gartefen.Joyce.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
                String errorMessage = intent.getStringExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE");
                X_FileDownloaderService_Error(context, fromUri, errorMessage);
            }

        }
    }

    protected void X_FileDownloaderService_Progress(Context context, String fromUri, long totalProgress, long totalExpected) {
        // Only events for the shown track's URI are handled, and null or empty URIs are ignored.
        if ((fromUri != null) && (fromUri.length() > 0)) {
            if (fromUri.equals(getCurrentUri())) {
                // With a known total, "x of y" is shown and a progress bar in KB is used: 512 of 1024 KB
                // shows the bar half full. The bar is hidden once the progress reaches the total.
                // An unknown total shows the byte count only.
                if (totalExpected > 0) {
                    setStatusMessage(FormatUtils.formatProgress(context, totalProgress, totalExpected, context.getString(R.string.downloading_x_of_y_bytesize)));

                    int progressInt = FormatUtils.toKilobytes(totalProgress);
                    int totalInt = FormatUtils.toKilobytes(totalExpected);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalInt);
                        downloadProgress.setProgress(progressInt);

                        if (progressInt < totalInt) {
                            downloadProgress.setVisibility(View.VISIBLE);
                        } else {
                            downloadProgress.setVisibility(View.GONE);
                        }
                    }
                } else {
                    setStatusMessage(FormatUtils.formatSize(context, totalProgress, context.getString(R.string.downloading_x_bytesize)));
                }

                // The menu items are rechecked on each progress event, because the cache state can
                // change during a download.
                updateDownloadMenuItems();
            }
        }
    }

    protected void X_FileDownloaderService_Cancelled(String fromUri) {
        if ((fromUri != null) && (fromUri.length() > 0)) {
            if (fromUri.equals(getCurrentUri())) {
                // A cancelled download shows CANCELLED and hides the progress bar.
                setStatusText(CacheItem.CacheState.CANCELLED);

                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }

                updateDownloadMenuItems();
            }
        }
    }

    protected void X_FileDownloaderService_Error(Context context, String fromUri, String errorMessage) {
        if ((fromUri != null) && (fromUri.length() > 0)) {
            if (fromUri.equals(getCurrentUri())) {
                // A non-empty message from the downloader is shown inside error_message. Otherwise
                // the ERROR state label is shown.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    setStatusText(CacheItem.CacheState.ERROR);
                }

                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }

                updateDownloadMenuItems();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            onReceive(context, intent, action);
        }

        private void onReceive(Context context, Intent intent, String action) {

            if ("com.gartefen.Joyce.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
                X_AudioCacheService_Loaded(filename);
            } else if ("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
                X_AudioCacheService_Downloading(fromUri);
            } else if ("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.gartefen.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
                boolean autoplay = intent.getBooleanExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);
                X_AudioCacheService_Downloaded(fromUri, autoplay);
            } else if ("com.gartefen.Joyce.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
                X_AudioCacheService_Deleted(context, fromUri);
            } else if ("com.gartefen.Joyce.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
                X_AudioCacheService_Cancelled(fromUri);
            } else if ("com.gartefen.Joyce.AudioCache.broadcast.ERROR".equals(action)) {
                // This action reads the file from the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FILE");
                String errorMessage = intent.getStringExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE");
                X_AudioCacheService_Error(context, fromUri, errorMessage);
            } else if ("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.gartefen.Joyce.extra.FILE");
                String status = intent.getStringExtra("com.gartefen.Joyce.extra.STATUS");
                X_AudioCacheService_StatusChange(file, status);
            }

        }
    }

    protected void X_AudioCacheService_Loaded(String filename) {
        if (filename != null) {
            // Only the load of this screen's cache file refreshes the menu items.
            if (filename.equals("Podcast18907_cache.dat")) {
                updateDownloadMenuItems();
            }
        }
    }

    protected void X_AudioCacheService_Downloading(String fromUri) {
        if ((fromUri != null) && (fromUri.length() > 0)) {
            if (fromUri.equals(getCurrentUri())) {
                updateDownloadMenuItems();
            }
        }
    }

    protected void X_AudioCacheService_Downloaded(String fromUri, boolean autoplay) {
        if ((fromUri != null) && (fromUri.length() > 0)) {
            // Events for other files are ignored. For the shown file, the progress bar is hidden
            // and the menu rechecked.
            if (fromUri.equals(getCurrentUri())) {
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }

                updateDownloadMenuItems();

                if (autoplay) {
                    Intent playIntent = new Intent("com.gartefen.Joyce.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // PLAYING is shown before the play intent is sent.
                    setStatusText(CacheItem.CacheState.PLAYING);

                    if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
                        int seekPosition = -1;
                        // With the player bound, its current position is stored with the new
                        // status. Otherwise seekPosition stays -1 and only the status is set.
                        if (audioService != null) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            cacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheState.PLAYING);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                        }
                    }

                    playIntent.putExtra("com.gartefen.Joyce.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.gartefen.Joyce.extra.PLAYER_TYPE", 2);
                    // This play intent carries no SEEK_TO extra, unlike the ones built in
                    // playWithMode.
                    startPlayback(playIntent);
                } else {
                    // Without autoplay, the status becomes DOWNLOADED, again storing the player's
                    // position when it is bound.
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
                        int seekPosition = -1;
                        if (audioService != null) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            cacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        }
    }

    protected void X_AudioCacheService_Deleted(Context context, final String fromUri) {
        if ((fromUri != null) && (fromUri.length() > 0)) {
            if (fromUri.equals(getCurrentUri())) {
                setStatusMessage(context.getString(R.string.status_deleted));

                if (handler != null) {
                    // After 4500 ms, the "deleted" message is replaced by PLAYING or PAUSED from
                    // the player, or else by the file's cache state, and the menu items are
                    // refreshed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheItem.CacheState.PAUSED);
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                            } else {
                                if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                            }

                            updateDownloadMenuItems();
                        }
                    }, 4500L);
                }

                Toast.makeText(this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void X_AudioCacheService_Cancelled(String fromUri) {
        if ((fromUri != null) && (fromUri.length() > 0)) {
            if (fromUri.equals(getCurrentUri())) {
                setStatusText(CacheItem.CacheState.CANCELLED);
                updateDownloadMenuItems();
            }
        }
    }

    protected void X_AudioCacheService_Error(Context context, String fromUri, String errorMessage) {
        if (fromUri != null) {
            if (fromUri.length() > 0) {
                if (fromUri.equals(getCurrentUri())) {
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            }
        }
    }

    protected void X_AudioCacheService_StatusChange(String file, String status) {
        if (file != null) {
            if (file.length() > 0) {
                if (file.equals(getCurrentUri())) {
                    if (status != null) {
                        // valueOf turns the status string into a CacheState, which it must name
                        // exactly.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        setStatusText(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    //endregion

    //region Utilities

    private void updateGotoMenuItem() {
        if (gotoMenuItem != null) {
            boolean current = gotoMenuItem.isVisible();
            // The goto item is shown when the player is bound, a track is shown, this playlist is
            // the player's, and its current index is not the shown track.
            boolean shouldBeVisible =
                    (audioService != null) &&
                            (trackIndex != -1) &&
                            isPlaylistPlaying() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
            // The menu is invalidated only when visibility actually changes.
            if (current != shouldBeVisible) {
                gotoMenuItem.setVisible(shouldBeVisible);
                invalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadMenuItems() {
        boolean refreshMenu = false;

        // The rules match onPrepareOptionsMenu, except that cancel here needs DOWNLOADING only.
        // downloadEnabled is not read here, but the invalidateOptionsMenu call below makes
        // onPrepareOptionsMenu recompute all three items.
        if ((cacheService != null) && (playlist != null)) {
            String fileName = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && (item.isRemote()) && (!cacheService.isCached(fileName));

            if (downloadMenuItem != null) {
                boolean current = downloadMenuItem.isVisible();
                boolean shouldBeVisible = isDownloadable && (canDownload(fileName));
                if (current != shouldBeVisible) {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean current = cancelDownloadMenuItem.isVisible();
                boolean shouldBeVisible = isDownloadable && ((cacheService != null) && (cacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING));
                if (current != shouldBeVisible) {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean current = deleteMenuItem.isVisible();
                boolean shouldBeVisible = cacheService.isCached(getCurrentUri());
                if (current != shouldBeVisible) {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    refreshMenu = true;
                }
            }
            if (deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    refreshMenu = true;
                }
            }
        }

        // The menu is invalidated once at most, and only when some item changed.
        if (refreshMenu) {
            invalidateOptionsMenu();
        }
    }

    private CacheItem.CacheState resolveStatus(final String file, final CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getStatus(file);
        }
        // A missing cache state (NONE) is replaced by the fallback. For example, NONE with
        // fallback STOPPED returns STOPPED.
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = fallback;
        }
        return cacheState;
    }

    private void updateStatus(String fileName) {
        // While the cache service is unbound, the status text is left unchanged.
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(fileName);
            setStatusText(state);
        }
    }

    private void updateSavedPosition(String fileName) {
        if (cacheService != null) {
            int position = cacheService.getProgress(fileName);
            // Only a positive saved position is applied. A 0 leaves the seek bar and time text as
            // they were.
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when the seek bar cannot be found.
        setCurrentTimeText("0:00");
    }

    private void syncPlayerUi() {
        // The seek bar is re-found on every call instead of trusting the field, which onStop sets
        // to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null) {
            boolean isThis = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.getTrackIndex() == trackIndex);

            // When the player is prepared on this track, the bar's maximum and position come from
            // the player, and the updater is started if it is playing. Otherwise the saved cache
            // progress is shown.
            if ((audioService.isPrepared()) && (isThis)) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTimeText(FormatUtils.formatTime(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if ((cacheService != null) && (audioItem != null)) {
                    int currentPosition = cacheService.getProgress(audioItem.getUri());
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar is reset and the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on each call. User drags seek the player only when it is
            // on this track, but they always update the time text and the saved progress. Drags do
            // nothing while the player is unbound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isThis = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.getTrackIndex() == trackIndex);
                            if (isThis) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(FormatUtils.formatTime(progress));

                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button is shown only when the player is playing this exact track.
            boolean isThisPlaying = (audioService.isPlaying()) && isThis;
            setPlayPauseVisible(isThisPlaying);
        }
    }

    private void setPlayPauseVisible(boolean isPlaying) {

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
            // Clicks on the container pause while playing and play otherwise. Exactly one of the
            // play and pause buttons is visible.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setStatusText(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY show empty text, and every other state shows its label.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            // An index with no item is ignored and trackIndex keeps its old value.
            if (track != null) {
                trackIndex = index;

                String trackTitle = track.getTitle();
                String trackDescription = track.getDescription();
                String trackDate = "";

                if ((track.getDate() != null) && (track.getDate().length() > 0)) {
                    Date date = DateParser.parse(track.getDate());
                    Date now = new Date();
                    if (date != null) {
                        // A parsed date is shown relative to now in abbreviated form. A date that
                        // does not parse is shown as its raw string.
                        trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        trackDate = track.getDate();
                    }
                }

                String trackArtist = "";

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle);
                }

                TextView textView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The position is shown 1-based. For example, index 0 of a 12-item playlist
                    // passes 1 and 12 to x_of_y.
                    String message = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(message);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((trackDate != null) && (trackDate.length() > 0)) {
                    if (textView != null) {
                        textView.setText(trackDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (trackDescription != null) {
                        textView.setText(trackDescription);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);

                // trackArtist stays empty in this method, so the artist heading, line and text are
                // hidden.
                if (trackArtist.length() > 0) {
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                updateStatus(track.getUri());
                updateSavedPosition(track.getUri());

                // The track duration is multiplied by 1000 for the seek bar maximum. A duration of
                // 0 or less leaves both the total time and the maximum unchanged.
                if (track.getDuration() > 0) {
                    setTotalTimeText(FormatUtils.formatDuration(track.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.getDuration() * 1000);
                    }
                }

                updateGotoMenuItem();
                updateDownloadMenuItems();

                if (audioService != null) {
                    // The pause button follows whether the player is playing at all, not whether
                    // it is playing this track. The state branches below mirror
                    // X_AudioService_StateChanged.
                    setPlayPauseVisible(audioService.isPlaying());

                    AudioService.PlayState state = audioService.getPlayState();
                    if (state == AudioService.PlayState.Playing) {
                        syncPlayerUi();
                        stopBlink();
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if ((audioItem.isRemote())) {
                                    boolean isCached = ((cacheService != null) && (cacheService.isCached(audioItem.getUri())));
                                    if (!isCached) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //endregion
}
