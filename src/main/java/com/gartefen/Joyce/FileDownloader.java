/*
 * Downloads one URL at a time into a file as a queued IntentService and reports each stage by
 * broadcast: DOWNLOADING at the start, PROGRESS from ProgressTracker, then DOWNLOADED, CANCELLED
 * or ERROR. Each request arrives as intent extras and is handled in turn on the worker thread in
 * onHandleIntent. onStartCommand runs on the main thread and stops the active download by setting
 * the shared cancelled flag and the current tracker's cancelRequested. A Wi-Fi lock is held only
 * while a transfer runs.
 */
package com.gartefen.Joyce;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written on the worker thread and read by onStartCommand on the main thread, which is why it
	 * is volatile.
	 */
	private volatile String sourceUri;

	// Used to cancel the processing of additional items on this queue
	private volatile boolean cancelled;
	
	// Used to hold onto the tracking datd for what we are currently downloading
	ProgressTracker progressListener;
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and the transfer in progress, so the running download stops once
		// the service is destroyed.
		cancelled = true;
		if(progressListener != null)
			progressListener.cancelRequested = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals("com.gartefen.Joyce.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
					// A cancel without FROM_URI stops whatever is running; one with a URI acts
					// only when it matches the current download, and an empty URI never matches.
					if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
						cancelled = true;
						if(progressListener != null)
							progressListener.cancelRequested = true;
						broadcastCancelled(sourceUri);
						stopSelf();
					}
				}
			}
		}
		// Every intent, including a handled cancel, is still passed on for queuing; onHandleIntent
		// then ignores CANCEL actions.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is acted on in onStartCommand; queued here, it is no download
		if("com.gartefen.Joyce.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		sourceUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
		String tos = intent.getStringExtra("com.gartefen.Joyce.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.gartefen.Joyce.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.gartefen.Joyce.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so an existing file is downloaded again unless the caller passes
		// false.
		boolean overwrite = intent.getBooleanExtra("com.gartefen.Joyce.extra.OVERWRITE", true);

		if(sourceUri == null || tos == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File file = downloadFile(sourceUri, tos, acceptHeader, unacceptable, overwrite); 
		// The cancel flag is checked before the result, so a cancel gives CANCELLED even if a file
		// came back.
		if(cancelled) {
			broadcastCancelled(sourceUri);
		}
		else if(file != null) {
			boolean autoPlay = intent.getBooleanExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);
			
			String fromUri = sourceUri;
			String toPath = file.getAbsolutePath();

			Intent p = new Intent();
			p.setAction("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADED");
			p.addCategory(Intent.CATEGORY_DEFAULT);
			p.putExtra("com.gartefen.Joyce.extra.FROM_URI", fromUri);
			p.putExtra("com.gartefen.Joyce.extra.TO_PATH", toPath);
			p.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", autoPlay);
			sendBroadcast(p);
		}
	}

	/**
	 * Returns the target file after a download, the existing file when overwrite is false and the
	 * file exists, or null after an IOException, for which ERROR has already been broadcast.
	 */
	private File downloadFile(String sourceUri, String tos, String acceptHeader, Collection<String> unacceptable, boolean overwrite) {
		if(sourceUri == null || tos == null)
			return null;

		File file = new File(tos);
		// For a directory target the file name comes from the URL: a URL ending in "/song.mp3"
		// with target "/sdcard/music" gives "/sdcard/music/song.mp3".
		if(file.isDirectory()) {
			String fileName = URLUtil.guessFileName(sourceUri, null, null);
			if(fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, fileName);
		}

		// Check to see if the file exists already, if we are allowed to reuse it, now is the time to return it
		// TODO: Perhaps we should allow for updating a stale file here?
		if(!overwrite && file.exists())
			return file;

	    WifiManager manager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE); 
	    WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader"); 

		try {		
		    if(wifiLock != null) {
		    	// Without reference counting, the single release in finally frees the lock however
		    	// often it was acquired.
		    	wifiLock.setReferenceCounted(false); 
		    	try {
		    		wifiLock.acquire();
		    	} catch (UnsupportedOperationException e) {
		    		// Ignore exception, treat like wifi is not available
		    		e.printStackTrace();
		    	}
		    }

		    // Replaced by the resolved absolute path, so DOWNLOADING reports the real file and not
		    // the directory.
		    tos = file.getAbsolutePath();

			Intent p = new Intent();
			p.setAction("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADING");
			p.addCategory(Intent.CATEGORY_DEFAULT);
			p.putExtra("com.gartefen.Joyce.extra.FROM_URI", sourceUri);
			p.putExtra("com.gartefen.Joyce.extra.TO_PATH", tos);
			sendBroadcast(p);
			
			// A new tracker for each download means an earlier cancelRequested never carries over,
			// and the field lets onStartCommand and onDestroy reach the current tracker.
			progressListener = new ProgressTracker(sourceUri);
			if(sourceUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = NetworkUtils.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
			if(connection != null) {
				// Refuse downloads whose content type is listed as unacceptable
				if(unacceptable != null && NetworkUtils.hasContentTypeIn(connection, unacceptable)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				NetworkUtils.downloadToFile(connection, file, progressListener);
			}
			return file;
		} catch(IOException e) {
			e.printStackTrace();
			broadcastError(sourceUri, e.getMessage());			
		} finally {
		    // Runs on every exit path, including exceptions, so the lock is never left held.
		    if(wifiLock != null && wifiLock.isHeld()) 
		    	wifiLock.release();
		}
		return null;
	}

	private final class ProgressTracker implements NetworkUtils.ProgressListener {
		private String sourceUri;
		private long totalBytes;
		volatile boolean cancelRequested;

		ProgressTracker(String sourceUri) {
			this.sourceUri = sourceUri;
		}

		@Override
		public final void addTotalBytes(long amount) {
			// Amounts add up, so each PROGRESS broadcast carries the running total known so far.
			totalBytes += amount;
		}

		// Reports progress and returns whether the download should stop
		@Override
		public final boolean onProgress(long progressBytes) {
			// Once a cancel is requested, progress broadcasts stop, and returning true asks the
			// transfer to end.
			if(!cancelRequested) {
				broadcastProgress(sourceUri, progressBytes, totalBytes);
			}
			return cancelRequested;
		}
	}

	final void broadcastProgress(String sourceUri, long progressBytes, long totalBytes) {
		Intent p = new Intent();
		p.setAction("com.gartefen.Joyce.FileDownloader.broadcast.PROGRESS");
		p.addCategory(Intent.CATEGORY_DEFAULT);
		p.putExtra("com.gartefen.Joyce.extra.FROM_URI", sourceUri);
		p.putExtra("com.gartefen.Joyce.extra.PROGRESS_BYTES", progressBytes);
		p.putExtra("com.gartefen.Joyce.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(p);
	}

	/**
	 * Every broadcast carries FROM_URI and CATEGORY_DEFAULT, so receivers can match it to the
	 * request it belongs to.
	 */
	private void broadcastCancelled(String sourceUri) {
		Intent p = new Intent();
		p.setAction("com.gartefen.Joyce.FileDownloader.broadcast.CANCELLED");
		p.putExtra("com.gartefen.Joyce.extra.FROM_URI", sourceUri);
		p.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(p);
	}

	private void broadcastError(String sourceUri, String errorMessage) {
		Intent p = new Intent();
		p.setAction("com.gartefen.Joyce.FileDownloader.broadcast.ERROR");
		p.addCategory(Intent.CATEGORY_DEFAULT);
		p.putExtra("com.gartefen.Joyce.extra.FROM_URI", sourceUri);
		p.putExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(p);
	}
}
