package com.gartefen.Joyce;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach a load or expand that is already
 * running; the fields below are volatile for that reason.
 */
public class Podcast18907_PlaylistManager extends IntentService
{
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;



	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast18907_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Podcast18907_PlaylistManager() {
		super("Podcast18907_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel the loader
		if (status != PlaylistStatus.SAVING)
		{
			// While status is SAVING, the loader is doing a write, so destroying the service
			// leaves it alone.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// Cancel the expander
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel the process, if possible
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// Calling super is what queues the intent for onHandleIntent, so CANCEL also arrives there
		// and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}



    @Override
    protected void onHandleIntent( Intent intent )
	{
		if (intent != null)
		{
			// Get the action from the intent
			final String action = intent.getAction();
			boolean save = false;

			 // Outcomes: PLAYLIST_LOADED on success; PLAYLIST_NOT_LOADED with the status when
			 // loadPlaylist returns null; ERROR with CANCELLED_LOADING if anything was cancelled;
			 // ERROR with ERROR_LOADING for a null or empty filename. An empty file gives
			 // NOT_LOADED with ERROR_LOADING.
			 if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.LOAD".equals(action))
            {
				setStatus(PlaylistStatus.LOADING);

				// Get the filename of the playlist to load
				String filename = intent.getStringExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME");
				// Computed in int arithmetic: 1000*60*60*24 = 86,400,000 ms, well under
				// Integer.MAX_VALUE.
				long maxAgeMillis = intent.getLongExtra("com.gartefen.Joyce.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);		// 24 hours default

				// Load the playlist
                if (filename != null && !"".equals(filename))
                { 
                	// Load up the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                	// Broadcast success only if not cancelled while loading
                	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                	{
                		// Broadcast success if the playlist loaded
                		if (playlist != null)
                		{
		                	// Broadcast that the playlist file has been successfully loaded
		                	if (playlist != null)
		                	{
			                	Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Stored before sendBroadcast so receivers calling
			                    // getCurrentPlaylist see the new playlist.
			                    currentPlaylist = playlist;
			                    broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME", filename);
			                    sendBroadcast(broadcastIntent);
		                	}
                		}

                		// Broadcast that the playlist could not be loaded, with the current status
                		else
                		{
		                	Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.STATUS", status.name());
		                    broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME", filename);
		                    sendBroadcast(broadcastIntent);
                		}
                	}

                	// Broadcast error information if cancelled while loading
                	else
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename,  null);			// This broadcasts the current status
                	}
               }
                else
                {
                	// Broadcast error information if failed to load
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		// The filename may be null here, and then the broadcast carries no FILENAME
            		// extra.
            		broadcastError(filename,  null);			// This broadcasts the current status
                }
            }
            else if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.EXPAND".equals(action))
            {
				setStatus(PlaylistStatus.EXPANDING);

            	// Get a handle to the current playlist
            	Playlist aPlaylist = currentPlaylist;

            	if (aPlaylist != null)
            	{
            		// Kept so the error broadcasts below name the playlist that was being
            		// expanded.
            		String playlistId = aPlaylist.getId();

	            	// Get the resource ids and the filename to save to
	            	int filesResId = intent.getIntExtra("com.gartefen.Joyce.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("com.gartefen.Joyce.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("com.gartefen.Joyce.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("com.gartefen.Joyce.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME");
	                // A null filename also passes this test, and savePlaylist then reports
	                // ERROR_SAVING.
	                if (!"".equals(filename)) save = intent.getBooleanExtra("com.gartefen.Joyce.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	                // Expand the playlist
	            	Playlist expandedPlaylist = null;
	            	
	                // A CANCEL handled earlier in this service instance skips expanding
	                // altogether.
	                if (cancelled)
	                {
	            		// Broadcast error information if cancelled while expanding
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null,  aPlaylist.getId());			// This broadcasts the current status
	            		return;
	                }
	                else
	                {
	    				if (aPlaylist != null)
	    				{
		                    Resources res = getResources();
		                    if (res != null)
		                    {
		    					expander = new Playlist.PlaylistExpander(aPlaylist.getId(), aPlaylist.getTitle());
		    																
		    					if (expander != null)
		    					{
									// Load resources
		    						String[] filenames = res.getStringArray(filesResId);
		    						String[] titles = res.getStringArray(titlesResId);
		    						String[] descriptions = res.getStringArray(descriptionsResId);
		                            String[] trackTypes = res.getStringArray(trackTypesResId);

									expandedPlaylist = expander.setItems(aPlaylist.getItems()).
															setCreated(aPlaylist.getCreated()).
															setDescription(aPlaylist.getDescription()).
															setFlags(aPlaylist.getFlags()).
															setTracks(filenames, titles, descriptions, trackTypes).
															build();
		    					}
		                    }
	    				}
	                }

					// Broadcast success only if not cancelled while expanding
                	if (expander != null && expander.isCancelled())
                	{
                		// Broadcast error information if cancelled while expanding
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		// Catches a cancel that arrived while expand() was running; any result it
                		// produced is dropped.
                		broadcastError(null,  playlistId);			// This broadcasts the current status
                	}
					// Broadcast success if the playlist expanded
                	else if (expandedPlaylist != null)
                	{
                		// Save the status
						setStatus(PlaylistStatus.EXPANDED);

	                	// Broadcast that the playlist has been successfully expanded
	                	if (expandedPlaylist != null)
	                	{
	                		Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Set before the broadcast so receivers read the expanded playlist.
		                    currentPlaylist = expandedPlaylist;
		                    broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
		                    sendBroadcast(broadcastIntent);
	                	}

	                	// Save the expanded playlist
	                	if (save) savePlaylist(expandedPlaylist, filename);
                	}

                	// Broadcast error information if failed to expand
                	else
                	{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null,  playlistId);			// This broadcasts the current status
                	}
            	}
            	else
            	{
            		// No playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// There is nothing to expand, so the error carries neither a filename nor a
            		// playlist id.
            		broadcastError(null,  null);
            	}
            }
            else if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.SAVE".equals(action))
            {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.gartefen.Joyce.Podcast18907.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Do nothing here, this is handled in onStartCommand()
            }
       }
    }



	/**
	 * Returns null unless the file loads, is non-empty, is not cancelled and is fresh. Status
	 * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; an empty or cancelled load is
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
        Playlist playlist = null;

		// Read the file data
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before reading so time spent loading is not counted as file age.
				long now = System.currentTimeMillis();

				// Load from disk
				loader.load(this, filename);

				// Make sure not cancelled and not an empty file
				if (!loader.isCancelled() && !loader.isEmpty())
				{
					// Make sure not stale
					long ageOfFileMillis = now - loader.timestampMillis;
					// A maxAgeMillis of zero or less turns the check off. With the 86,400,000 ms
					// default, a file written 90,000,000 ms ago is STALE. A timestamp later than
					// now gives a negative age, which is also STALE.
					if (maxAgeMillis > 0L && (ageOfFileMillis < 0L || ageOfFileMillis > maxAgeMillis))	// Negative age is treated as stale
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Decode the loaded data
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}



	/**
	 * Sends exactly one broadcast: PLAYLIST_SAVED, or ERROR with status ERROR_SAVING. The loader
	 * is kept in the field, and status stays SAVING while writing so onDestroy does not cancel it.
	 */
	private void savePlaylist( Playlist aPlaylist, String filename )
	{
        // Proceed only if not empty
        if (aPlaylist == null || filename == null || "".equals(filename))
        {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename,  null);			// This broadcasts the current status
        	return;
        }

        // Save the playlist
		setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(aPlaylist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);

        		// Save the status
				setStatus(PlaylistStatus.SAVED);

		    	// Broadcast that the playlist file has been successfully saved
		    	Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME", filename);
			    sendBroadcast(broadcastIntent);
			    return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);			// This broadcasts the current status
    }



    ////// Status
    
    private void setStatus( PlaylistStatus status )
    {
    	// Remember the status in this instance
    	this.status = status;
    	
        // Save the status
        SharedPreferences prefs = getSharedPreferences("com.gartefen.Joyce.Podcast18907.PlaylistManager", MODE_PRIVATE);
        // Persisted so loadStatus can report it to other components, even after this service has
        // stopped.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus( ContextWrapper cw )
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load the status
        SharedPreferences prefs = cw.getSharedPreferences("com.gartefen.Joyce.Podcast18907.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }

    static boolean isExpanding( ContextWrapper cw )
    {
    	return loadStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper cw )
    {
    	PlaylistStatus status = loadStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding( ContextWrapper cw )
    {
    	PlaylistStatus status = loadStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    

    
////// Broadcasts
private void broadcastError( String filename, String playlistId )
{
	// Broadcast the specific error type
	Intent broadcastIntent = new Intent();
	// Reads the status field, so callers set the status first.
	broadcastIntent.setAction("com.gartefen.Joyce.Podcast18907.PlaylistManager.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.FILENAME", filename);
	if (playlistId != null) broadcastIntent.putExtra("com.gartefen.Joyce.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	sendBroadcast(broadcastIntent);
}




}
