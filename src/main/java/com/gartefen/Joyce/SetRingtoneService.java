/*
 * Handles each intent on the IntentService worker thread. It picks the public folder for the sound
 * type and copies the item's audio there via copyAudio. It then replaces any media store row for
 * that path, inserts a new row and sets the row's uri as the system default. The service binds to
 * AudioCacheService in onCreate and unbinds in onDestroy, and the latch lets copyAudio wait until
 * the binding delivers the CacheStore. Every failure, including a refused live stream, ends as an
 * ERROR broadcast rather than an exception.
 */
package com.gartefen.Joyce;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies an item's audio (an asset under AUDIO_FOLDER, a local or cached file, else a download) to the
 * public Ringtones, Notifications or Alarms folder, registers the copy with the media store and makes
 * it the default sound of RINGTONE_TYPE. Then broadcasts RINGTONE_SET, or ERROR with the message in
 * com.gartefen.Joyce.extra.ERROR_MESSAGE. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.gartefen.Joyce.SetRingtoneService.";

	/**
	 * The first connection releases it. After that, await returns at once, even while cache is
	 * null after a disconnect.
	 */
	private final CountDownLatch connected = new CountDownLatch(1);
	/**
	 * Volatile, because the connection writes it on the main thread and copyAudio reads it on the
	 * worker thread.
	 */
	private volatile CacheStore cache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = (CacheStore) ((ServiceBinder<?>) binder).getService();
			connected.countDown();
		}

		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound on the main thread, so the connection arrives while onHandleIntent waits for it.
		bindService(new Intent("com.gartefen.Joyce.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without this extra, the sound becomes the phone's ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			if (item.getSourceType().isLiveStream()) {
				throw new IOException("A live stream can't be copied: " + item.getUri());
			}
			// An alarm type goes to Alarms and a notification type goes to Notifications. Any
			// other value, including the default ringtone type, goes to Ringtones.
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
					? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
					? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			// The copy is named after the last path segment of the item's URI, so items ending in
			// the same name write to the same file.
			File target = new File(dir, Uri.parse(item.getUri()).getLastPathSegment());
			copyAudio(item, folder, target);

			String path = target.getAbsolutePath();
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			ContentResolver resolver = getContentResolver();
			// An entry from an earlier copy to the same file is replaced.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// The MIME type is guessed from the file name's extension, and it is null when the
			// extension is unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
			// Of the three type flags, only the one matching the type is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, resolver.insert(table, values));
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		} catch (Exception e) {
			sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.gartefen.Joyce.extra.ERROR_MESSAGE", e.toString()));
		}
	}

	private void copyAudio(AudioItem item, String folder, File target) throws Exception {
		String uri = item.getUri();
		if (item.isAsset()) {
			// An asset is read from folder + "/" + uri, or from uri alone when the folder is null
			// or empty.
			copy(getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri), target);
			return;
		}
		// A local item is copied from its own path. For other items, the cached file is used when
		// the cache service connects within 10 s, lists the uri as cached and the file still
		// exists. Only when none of these holds is the audio downloaded.
		File file = item.isLocal() ? new File(uri) : null;
		if (file == null && connected.await(10, TimeUnit.SECONDS)) {
			// Read once into a local, so a disconnect between the checks cannot turn it null
			// partway through.
			CacheStore store = cache;
			if (store != null && store.isCached(uri) && new File(store.getFilePath(uri)).exists()) {
				file = new File(store.getFilePath(uri));
			}
		}
		if (file != null) {
			copy(new FileInputStream(file), target);
		} else {
			NetworkUtils.downloadToFile(NetworkUtils.openConnection(uri, null, null, 15000, 30000), target, null);
		}
	}

	/**
	 * Copies in 16384-byte chunks. try-with-resources closes both the given stream and the target
	 * in every case, so callers hand over a stream they opened without closing it themselves.
	 */
	private static void copy(InputStream in, File target) throws IOException {
		try (InputStream from = in; OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[16384];
			for (int count; (count = from.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		}
	}
}
