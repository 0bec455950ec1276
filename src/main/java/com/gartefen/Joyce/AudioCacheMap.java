/*
 * Keeps per-URI entries (file path, progress, state, downloaded flag) behind the instance's
 * monitor: edit creates an entry on the first write, while reads of an unknown id get
 * CacheItem.empty() without adding one. setStatus is the only change that notifies the listener.
 * writeTo and readFrom define one versioned byte layout, used both for the file that
 * AudioCacheLoader and AudioCacheSaver handle and for the Parcel, so a new field must be written
 * and read in the same order in both.
 */
package com.gartefen.Joyce;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.gartefen.Joyce.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe in-memory audio cache, keyed by remote URI. It travels between services as a
 * Parcelable and is written to disk by AudioCacheSaver in the format of writeTo.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
	/**
	 * Written first by writeTo; readFrom rejects any other number, so a changed layout needs a new
	 * value here.
	 */
	private static final int VERSION = 1;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Volatile because setStatus reads it outside the lock and must see the latest listener.
	 */
	private volatile CacheStatusListener statusListener;

	public AudioCacheMap() {
	}

	// The entry for id, created when absent; a null id gets a throwaway entry.
	private synchronized CacheItem edit(String id) {
		CacheItem item = items.get(id);
		if (item == null) {
			item = new CacheItem();
			if (id != null) {
				items.put(id, item);
			}
		}
		return item;
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.gartefen.Joyce/cache/audio").getAbsolutePath();
	}

	@Override
	public synchronized CacheItem getItem(String id) {
		final CacheItem item = items.get(id);
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public synchronized boolean contains(String id) {
		return items.containsKey(id);
	}

	@Override
	public synchronized boolean isCached(String id) {
		// The nested getItem call re-enters the monitor this thread already holds.
		return getItem(id).downloaded;
	}

	@Override
	public synchronized void setDownloaded(String id, boolean downloaded) {
		edit(id).downloaded = downloaded;
	}

	@Override
	public synchronized int getProgress(String id) {
		return getItem(id).progress;
	}

	@Override
	public synchronized void setProgress(String id, int amount) {
		edit(id).progress = amount;
	}

	@Override
	public synchronized CacheState getStatus(String id) {
		return getItem(id).state;
	}

	@Override
	public void setStatus(String id, CacheState status) {
		synchronized (this) {
			edit(id).state = status;
		}
		// The listener runs outside the lock.
		final CacheStatusListener listener = statusListener;
		// Reading the field once into a local means a listener cleared concurrently is not called
		// on null; outside the lock, a listener that calls back into the map or takes its own
		// locks never holds this monitor.
		if (listener != null) {
			listener.onStatusChanged(id, status);
		}
	}

	@Override
	public void setProgressWithStatus(String id, int amount, CacheState status) {
		// Two separate lock holds, so another thread can see the new progress with the old state
		// between them.
		setProgress(id, amount);
		setStatus(id, status);
	}

	@Override
	public synchronized void setFilePath(String id, String filePath) {
		// Null is stored as "", which getTempPath treats as no path.
		edit(id).filePath = filePath == null ? "" : filePath;
	}

	@Override
	public synchronized String getFilePath(String id) {
		return getItem(id).filePath;
	}

	@Override
	public synchronized String getTempPath(String id) {
		final String path = getFilePath(id);
		// Example: a path ending in a.mp3 gives a.mp3.part; an entry with no path gives "" rather
		// than ".part".
		return path.length() == 0 ? "" : path + ".part";
	}

	@Override
	public String createFileName(String id) {
		// The hex hash keeps apart two URIs that guess the same file name; a negative hash prints
		// as eight digits, so -1 gives ffffffff.
		final String name = Integer.toHexString(id.hashCode()) + "_" + URLUtil.guessFileName(id, null, null);
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	@Override
	public void setStatusListener(CacheStatusListener listener) {
		statusListener = listener;
	}

	/** Deletes the downloaded file of id and marks the entry not downloaded and READY. */
	@Override
	public boolean deleteCache(String id) {
		// Only entries marked downloaded are touched. A file already gone still resets the entry,
		// while a failed delete leaves the entry as it was.
		if (!isCached(id)) {
			return false;
		}
		final File file = new File(getFilePath(id));
		if (file.exists() && !file.delete()) {
			return false;
		}
		setDownloaded(id, false);
		setStatus(id, CacheState.READY);
		return true;
	}

	/**
	 * Layout: version, entry count, then for each entry the key, path, progress (int), state name
	 * and downloaded flag. The lock keeps count and entries consistent, and writeUTF throws
	 * UTFDataFormatException for a string over 65535 encoded bytes.
	 */
	synchronized void writeTo(DataOutput out) throws IOException {
		out.writeInt(VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap readFrom(DataInput in) throws IOException {
		if (in.readInt() != VERSION) {
			throw new IOException("Unknown audio cache format");
		}
		final AudioCacheMap map = new AudioCacheMap();
		// A repeated key reuses its entry through edit, so the later record wins; a zero or
		// negative count gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = map.edit(in.readUTF());
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			// valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
			// reports as ERROR.
			item.state = CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// The parcel carries the same bytes as the cache file.
	@Override
	public void writeToParcel(Parcel out, int flags) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			// The only IOException possible here is writeUTF's over-long string, rethrown
			// unchecked because writeToParcel cannot declare it.
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// createByteArray returns the array writeToParcel wrote, and readFrom checks its
				// version just as for a file.
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
