/*
 * Adapts the playlist to a list view: getCount and getItem read the playlist, and getView fills a
 * recycled or newly inflated row from the item at that position. The setters swap the playlist or
 * cache and call notifyDataSetChanged, so the list asks for every row again. The cache and play
 * state are read on each getView, so a row shows the state at the time it is drawn.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per playlist item (row == playlist index): its title, its description or else its date,
 * and its status: playing or paused for the playlist's current item, else its cache state.
 */
public class PodcastListAdapter extends BaseAdapter {
	private final Context context;
	private final int layoutId;
	/**
	 * Not final, because setPlaylist replaces it.
	 */
	private Playlist playlist;
	private CacheStore cache;

	/** playlist and cache may be null: no rows, and no cache states. */
	public PodcastListAdapter(Context context, Playlist playlist, CacheStore cache, int layoutId) {
		this.context = context;
		this.playlist = playlist;
		this.cache = cache;
		this.layoutId = layoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCache(CacheStore cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public long getItemId(int position) {
		// An item's id is its row index, so an item does not keep its id when the playlist is
		// reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the list's recycled row when one is given. All three text views are set below, so
		// no text from the row's earlier item remains.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
		AudioItem item = playlist.getItem(position);
		String subtitle = item.getDescription();
		// An empty description falls back to the date. A date DateParser can read is shown
		// abbreviated in the locale's format, and one it cannot read is shown as its raw text.
		if (subtitle.length() == 0) {
			Date date = DateParser.parse(item.getDate());
			subtitle = date == null ? item.getDate()
					: DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		}
		// Without a cache every item counts as NONE. The playing or paused state below overrides
		// the cache state only for the playlist's current item.
		CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(item.getUri());
		if (position == playlist.getCurrentIndex()) {
			AudioService.PlayState playState = playlist.getPlayState();
			// Any other play state leaves the current item showing its cache state.
			if (playState == AudioService.PlayState.Playing) {
				state = CacheItem.CacheState.PLAYING;
			} else if (playState == AudioService.PlayState.Paused) {
				state = CacheItem.CacheState.PAUSED;
			}
		}
		((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.row_subtitle)).setText(subtitle);
		((TextView) row.findViewById(R.id.row_status)).setText(state.getLabel(context));
		return row;
	}
}
