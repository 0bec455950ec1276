/*
 * Runs as an Android service that holds a map of cached audio items and answers CacheStore calls
 * by delegating each one to that map. Download, delete, save and load requests arrive as start
 * intents or direct calls, and the work is handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through startService. Their result broadcasts come back through three
 * inner receivers registered in onCreate, which update item status and re-broadcast app-level
 * AudioCache events. requestCache switches cache files by first saving the loaded one, parking the
 * requested name in pendingFileName, and loading it once the saver reports any outcome. onDestroy
 * unregisters the receivers, starts a final save and drops the map, after which the CacheStore
 * methods return neutral defaults.
 */
package com.gartefen.Joyce;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.gartefen.Joyce.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the file whose contents are in cache; set only by a matching LOADED broadcast, and
	 * empty means requestCache should load directly instead of saving first.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the running save reports back; cleared when it is loaded or when the
	 * request already matches the loaded file.
	 */
	private String pendingFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the file being saved; saveCache skips a second request for the same name, and saver
	 * broadcasts naming any other file are ignored.
	 */
	private String savingFileName;
	/**
	 * Name of the file being loaded; loadCache skips repeats, and loader broadcasts for any other
	 * file are ignored.
	 */
	private String loadingFileName;
	/**
	 * Outside listener that gets each status change after it has been broadcast; setStatusListener
	 * stores it here rather than on the map.
	 */
	private CacheStatusListener statusListener;
	/**
	 * Backing store for every CacheStore call; replaced whole by a LOADED broadcast and set to
	 * null in onDestroy, which is why each delegate checks for null.
	 */
	private CacheStore cache = new AudioCacheMap();

	private final Handler handler;

	public AudioCacheService() {
		handler = new Handler();
	}

	@Override
	public void onCreate() {
		// A missing cache or the shared EMPTY_CACHE instance is swapped for a new map before the
		// status listener is attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		// Each status change in the map is broadcast as STATUS_CHANGE and then forwarded to the
		// outside listener; the loader receiver attaches the same kind of listener to each newly
		// loaded map.
		cache.setStatusListener(new CacheStatusListener() {
			@Override
			public final void onStatusChanged(String id, CacheState status) {
				broadcastStatusChange(id, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(id, status);
				}
			}
		});

		// A receiver already held is not created or registered a second time.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.gartefen.Joyce.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.gartefen.Joyce.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.gartefen.Joyce.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.gartefen.Joyce.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save and load bookkeeping starts cleared, so the first saveCache or loadCache
				// request is never taken for a duplicate.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.gartefen.Joyce.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.gartefen.Joyce.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.gartefen.Joyce.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only
	 * broadcasts from this app reach it; older releases use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START only brings the service up; every branch returns START_NOT_STICKY, so the system
		// does not restart the service on its own after killing it.
		if (action.equals("com.gartefen.Joyce.AudioCache.action.START")) {
			return Service.START_NOT_STICKY;
		} else if (action.equals("com.gartefen.Joyce.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A missing or empty FILENAME extra falls back to the default cache file name;
				// LOAD_CACHE below does the same.
				filename = "com.gartefen.Joyce_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.gartefen.Joyce.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.gartefen.Joyce_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.gartefen.Joyce.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.gartefen.Joyce.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
			// Boolean extras that are absent default to false.
			final boolean overwrite = intent.getBooleanExtra("com.gartefen.Joyce.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);
			download(uri, overwrite, autoPlay);
		} else if (action.equals("com.gartefen.Joyce.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
			deleteCache(uri);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Sends the whole map, cast to AudioCacheMap and carried as a parcelable extra, to
	 * AudioCacheSaver with the target name; the cast requires the current store to be an
	 * AudioCacheMap. The outcome arrives in AudioCacheSaverReceiver, which clears savingFileName.
	 */
	final void saveCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (!fileName.equals(savingFileName)) {
			final Intent service = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			service.putExtra("com.gartefen.Joyce.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			service.putExtra("com.gartefen.Joyce.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(service);
		}
	}

	/**
	 * Starts AudioCacheLoader with only the file name; the loaded map itself arrives later in the
	 * LOADED broadcast. A pending request for this same file is cleared, because the load now
	 * running satisfies it.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (!fileName.equals(loadingFileName)) {
			final Intent service = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			service.putExtra("com.gartefen.Joyce.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(service);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Example: with "a.dat" loaded, requesting "b.dat" stores "b.dat" as pending and saves
	 * "a.dat"; when the saver reports SAVED, CANCELLED or ERROR for "a.dat", "b.dat" is loaded.
	 * Requesting "a.dat" again only clears any pending name, and with nothing loaded the file is
	 * loaded straight away.
	 */
	public final void requestCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(fileName);
		} else if (!fileName.equals(loadedFileName)) {
			pendingFileName = fileName;
			saveCache(loadedFileName);
		} else {
			pendingFileName = "";
		}
	}

	/**
	 * Returns true when an existing cached file was reported or a download was started, and false
	 * for a null cache, an empty URI or when offline. Passing overwrite skips the cache check and
	 * always downloads.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		if (!overwrite) {
			// Don't download if cached
			final boolean isCached = cache.isCached(uri);
			if (isCached) {
				final String filePath = cache.getFilePath(uri);
				final File file = new File(filePath);
				// An entry whose file is gone from disk falls through to a fresh download.
				if (file.exists()) {
					// Setting READY goes through the map's listener, so a STATUS_CHANGE broadcast
					// goes out before ALREADY_IN_CACHE.
					cache.setStatus(uri, CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", uri);
					intent.putExtra("com.gartefen.Joyce.extra.TO_PATH", filePath);
					intent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
					return true;
				}
			}
		}
		// The connectivity check comes after the cache check, so items already cached are still
		// reported while offline.
		if (ConnectivityChecker.isOnline() == false) {
			return false;
		}
		// Items start as QUEUED; FileDownloaderReceiver later moves them to DOWNLOADING,
		// DOWNLOADED, CANCELLED or ERROR.
		final CacheState state = CacheState.QUEUED;
		cache.setStatus(uri, state);
		File dir = new File(cache.getCacheDirectory());
		// Makes the cache directory, including parents, before a file path inside it is generated.
		dir.mkdirs();
		final String newFileName = cache.createFileName(uri);
		// The new name is stored as the item's path and then read back for TO_PATH, so the
		// downloader gets the path in the form the map stores it.
		cache.setFilePath(uri, newFileName);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", uri);
		intent.putExtra("com.gartefen.Joyce.extra.TO_PATH", cache.getFilePath(uri));
		intent.putExtra("com.gartefen.Joyce.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", autoPlay);
		// The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
		// whether the cache check above runs.
		intent.putExtra("com.gartefen.Joyce.extra.OVERWRITE", false);
		final ArrayList<String> mimeTypes = new ArrayList<String>();
		// text/html is sent to the downloader as an unacceptable MIME type, next to the audio
		// Accept header.
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.gartefen.Joyce.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(intent);
		return true;
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL request sent to FileDownloader; the resulting
	 * CANCELLED broadcast sets its status. Items in any other state are not touched.
	 */
	public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() <= 0) {
			return;
		}
		final CacheState state = cache.getStatus(uri);
		if (state == CacheState.QUEUED) {
			// queued items are left untouched
		} else if (state == CacheState.DOWNLOADING) {
			Intent intent = new Intent(
					"com.gartefen.Joyce.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", uri);
			startService(intent);
		}
	}

	/**
	 * Returns false for a null cache, an empty URI, no connectivity or an item that is not cached,
	 * and true otherwise, even before the background delete has finished. An empty stored path
	 * returns true and changes nothing.
	 */
	public final boolean deleteCache(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0 || ConnectivityChecker.isOnline() == false) {
			return false;
		}
		if (cache.isCached(uri) == false) {
			return false;
		}
		final String filePath = cache.getFilePath(uri);
		if (filePath == null || filePath.length() <= 0) {
			return true;
		}
		final File file = new File(filePath);
		if (file.exists()) {
			// Runs when the delete task reports: on success the item is marked not downloaded, set
			// READY and DELETED is broadcast; on failure an ERROR carrying a formatted message is
			// broadcast.
			final OnTaskCompleted listener = new OnTaskCompleted() {
				@Override
				public final void onResult(boolean result) {
					if (result) {
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheState.READY);
						broadcastDeleted(uri, filePath);
					} else {
						broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
					}
				}
			};
			new FileDeleteTask(listener).execute(filePath);
		} else {
			// When the file is already gone, the item is reset straight away and no DELETED
			// broadcast is sent.
			cache.setDownloaded(uri, false);
			cache.setStatus(uri, CacheState.READY);
		}
		return true;
	}

	@Override
	public final String getCacheDirectory() {
		if (cache == null) {
			return "";
		}
		return cache.getCacheDirectory();
	}

	@Override
	public final CacheItem getItem(String id) {
		if (cache == null) {
			return CacheItem.empty();
		}
		return cache.getItem(id);
	}

	@Override
	public final boolean contains(String id) {
		if (cache == null) {
			return false;
		}
		return cache.contains(id);
	}

	@Override
	public final boolean isCached(String id) {
		if (cache == null) {
			return false;
		}
		return cache.isCached(id);
	}

	@Override
	public final void setDownloaded(String id, boolean downloaded) {
		if (cache == null) {
			return;
		}
		cache.setDownloaded(id, downloaded);
	}

	@Override
	public final int getProgress(String id) {
		if (cache == null) {
			return -1;
		}
		return cache.getProgress(id);
	}

	@Override
	public final void setProgress(String id, int amount) {
		if (cache == null) {
			return;
		}
		cache.setProgress(id, amount);
	}

	@Override
	public final CacheState getStatus(String id) {
		if (cache == null) {
			return CacheState.NONE;
		}
		return cache.getStatus(id);
	}

	@Override
	public final void setStatus(String id, CacheState status) {
		if (cache == null) {
			return;
		}
		cache.setStatus(id, status);
	}

	@Override
	public final void setProgressWithStatus(String id, int amount, CacheState status) {
		if (cache == null) {
			return;
		}
		cache.setProgressWithStatus(id, amount, status);
	}

	@Override
	public final void setFilePath(String id, String filePath) {
		if (cache == null) {
			return;
		}
		cache.setFilePath(id, filePath);
	}

	@Override
	public final String getFilePath(String id) {
		if (cache == null) {
			return "";
		}
		return cache.getFilePath(id);
	}

	@Override
	public final String getTempPath(String id) {
		if (cache == null) {
			return "";
		}
		return cache.getTempPath(id);
	}

	@Override
	public final String createFileName(String id) {
		if (cache == null) {
			return "";
		}
		return cache.createFileName(id);
	}

	@Override
	public final void setStatusListener(CacheStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Receivers are unregistered before the final save, so that save's result broadcast is not
	 * handled here. Clearing savingFileName first keeps the duplicate check in saveCache from
	 * skipping it, and the save must run before cache is nulled because saveCache returns early on
	 * null. With nothing loaded, loadedFileName is empty and no save starts.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		saveCache(loadedFileName);
		if (cache != null) {
			// Detaching the listener stops later status changes in the map from broadcasting
			// through this service.
			cache.setStatusListener(null);
		}
		cache = null;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Bound clients get this service itself as their CacheStore, so their calls go through the
		// null-checking delegates.
		return new ServiceBinder<CacheStore>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", fromUri);
		intent.putExtra("com.gartefen.Joyce.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", fromUri);
		intent.putExtra("com.gartefen.Joyce.extra.TO_PATH", toPath);
		intent.putExtra("com.gartefen.Joyce.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name string under the STATUS extra.
	 */
	final void broadcastStatusChange(String fileName, CacheState newStatus) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.STATUS", newStatus.name());
		intent.putExtra("com.gartefen.Joyce.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FROM_URI", fromUri);
		intent.putExtra("com.gartefen.Joyce.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE; used when the failing file is
	 * not passed on.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FILE", "");
		sendBroadcast(intent);
	}
	final void broadcastErrorFile(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Error variant that carries both the item and a readable message, used for downloader
	 * messages and failed deletes.
	 */
	final void broadcastErrorMessage(String fileName, String message) {
		final Intent intent = new Intent();
		intent.setAction("com.gartefen.Joyce.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.gartefen.Joyce.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts; URIs the
	 * current map does not contain are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// download starts
			if ("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.gartefen.Joyce.extra.TO_PATH");
						cache.setStatus(fromUri, CacheState.DOWNLOADING);

						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			// download finished
			if ("com.gartefen.Joyce.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.gartefen.Joyce.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						// The downloaded flag is set before the DOWNLOADED status, and the
						// broadcast passes on the autoplay choice made at download time.
						cache.setStatus(fromUri, CacheState.DOWNLOADED);
						final boolean autoPlay = intent.getBooleanExtra("com.gartefen.Joyce.extra.AUTOPLAY", false);
						broadcastDownloaded(fromUri, toPath, autoPlay);
					}
				}
			}
			// download cancelled
			else if ("com.gartefen.Joyce.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheState.CANCELLED);
					}
				}
			}
			// error
			else if ("com.gartefen.Joyce.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.gartefen.Joyce.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheState.ERROR);
						final String errorMessage =
							intent.getStringExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE");
						// A non-empty downloader message is passed on with the URI; otherwise only
						// the generic error without a file name is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * All three saver outcomes, for the matching file only, clear the saving state and then load
	 * any pending file, so a switch started by requestCache goes ahead even when the save was
	 * cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// cache saved
			if ("com.gartefen.Joyce.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastSaved(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// Load pending cache
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			// saving cancelled
			else if ("com.gartefen.Joyce.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// Load pending cache
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			// error
			else if ("com.gartefen.Joyce.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// Load pending cache
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED replaces the whole map with the parcelable map carried in the broadcast and records
	 * its file as loaded; the new map object has no listener, so one is attached here before
	 * LOADED is broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// cache loaded
			if ("com.gartefen.Joyce.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.gartefen.Joyce.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					cache.setStatusListener(new CacheStatusListener() {
						@Override
						public final void onStatusChanged(String id, CacheState status) {
							broadcastStatusChange(id, status);
							if (statusListener != null) {
								statusListener.onStatusChanged(id, status);
							}
						}
					});
					broadcastLoaded(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			// loading cancelled
			else if ("com.gartefen.Joyce.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
				// Cancelled and failed loads keep the current map and loadedFileName, and clear
				// only the loading state.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			// error
			else if ("com.gartefen.Joyce.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.gartefen.Joyce.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
