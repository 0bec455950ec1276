/*
 * Holds a playlist with its navigation state, plus the two helpers that make one: PlaylistExpander
 * turns resource tracks and RSS feeds into items, PlaylistLoader reads and writes the JSON form.
 * The private constructor means every instance comes from one of them; afterwards only the current
 * index, repeat mode, playback order and play state change, through the setters and
 * moveToNext/moveToPrevious. Index lookups return null for an out-of-range index rather than
 * throwing.
 */
package com.gartefen.Joyce;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of AudioItems with a current index, repeat mode, playback order and the play
 * state the AudioService reports for it. PlaylistExpander builds one, PlaylistLoader stores it as
 * JSON. The items never change once built; index, modes and state are volatile because the
 * screens, the AudioService and the playlist managers share one instance across threads.
 */
public class Playlist {
	/**
	 * The names of these three enums are written to and read from the JSON by PlaylistLoader, so
	 * renaming a constant makes saved playlists unreadable.
	 */
	public enum SortMode { MANUAL }
	public enum PlaybackOrder { SEQUENTIAL }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	/** MANUAL is the user's next, AUTOMATIC the move at the end of a track. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Namespace URI the parser maps to the itunes: prefix, whatever prefix the feed itself
	 * declares.
	 */
	private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

	/**
	 * The string fields start as "" and stay non-null, as the builder passes values through
	 * orEmpty and the loader uses JSON getString.
	 */
	private String id = "", title = "", folder = "", ownerClassName = "", description = "";
	private String baseUrl = "", artUrl = "", genre = "", language = "";
	private long created;
	private int flags;
	private SortMode sortMode = SortMode.MANUAL;
	private List<AudioItem> items = Collections.emptyList();
	/**
	 * -1 means no current track; every write keeps it either -1 or a valid index.
	 */
	private volatile int currentIndex = -1;
	private volatile RepeatMode repeatMode = RepeatMode.OFF;
	private volatile PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	private volatile AudioService.PlayState playState = AudioService.PlayState.Stopped;

	private Playlist() {
	}

	public int size() { return items.size(); }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	/**
	 * Out-of-range indexes, including -1, give null instead of throwing.
	 */
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
	public String getUriAt(int index) { return isValidIndex(index) ? items.get(index).getUri() : null; }
	public List<AudioItem> getItems() { return items; }
	public int getCurrentIndex() { return currentIndex; }
	public boolean isCurrentIndex(int index) { return index == currentIndex; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	/** An invalid index leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** Makes the track current; false, with nothing changed, for an invalid index. */
	public boolean selectTrack(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Compares URIs exactly and returns the first match, -1 for none; the expander also uses it to
	 * skip repeated files.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * False, index unchanged, when the repeat mode leaves no next track. AUTOMATIC with ONE_TRACK
	 * stays on the track; MANUAL ignores ONE_TRACK; ALL_TRACKS wraps.
	 */
	public boolean moveToNext(AdvanceMode mode) {
		int size = items.size(), index = currentIndex;
		// Checked first, so a repeated track stays current even at the end of the list; with no
		// current track this falls through to the normal move.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
			return true;
		}
		// From no current track (-1) this is 0, the first track. E.g. size 3, index 2: OFF returns
		// false, ALL_TRACKS sets 0.
		int next = index + 1;
		if (next >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/** False, index unchanged, before the first track unless ALL_TRACKS wraps to the last. */
	public boolean moveToPrevious() {
		// From no current track this is -2: OFF returns false, ALL_TRACKS goes to the last track.
		int previous = currentIndex - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			previous = items.size() - 1;
		}
		currentIndex = previous;
		return true;
	}

	public RepeatMode getRepeatMode() { return repeatMode; }
	public void setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; }
	public PlaybackOrder getPlaybackOrder() { return playbackOrder; }
	public void setPlaybackOrder(PlaybackOrder playbackOrder) { this.playbackOrder = playbackOrder; }
	public AudioService.PlayState getPlayState() { return playState; }

	public void setPlayState(AudioService.PlayState playState) {
		// Null is stored as Stopped, so getPlayState never returns null.
		this.playState = playState == null ? AudioService.PlayState.Stopped : playState;
	}

	/** The path given to setPath, e.g. "Podcast21017/podcast_playlist_...". */
	public String getId() { return id; }
	public String getTitle() { return title; }
	/** Asset folder that ASSET item uris are relative to. */
	public String getFolder() { return folder; }
	/** Class name of the episode screen that shows this playlist, "" if not known. */
	public String getOwnerClassName() { return ownerClassName; }
	public long getCreated() { return created; }
	public String getDescription() { return description; }
	public int getFlags() { return flags; }
	public String getBaseUrl() { return baseUrl; }
	public String getArtUrl() { return artUrl; }
	public String getGenre() { return genre; }
	public String getLanguage() { return language; }

	/**
	 * The first segment of the id, e.g. "Podcast21017": an episode screen whose class name contains
	 * it may show this playlist. Never "" (every name contains ""), so "/" stands for no id.
	 */
	public String getOwnerTag() {
		// The first segment is kept even with no "/": "abc" gives "abc", while "" and "/x" give ""
		// and so "/".
		String tag = id.split("/")[0];
		return tag.isEmpty() ? "/" : tag;
	}

	/** Same source: the ids match, whatever the items. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists built from the same path match even when one was refreshed with different
		// items.
		return other != null && id.equals(other.id);
	}

	/**
	 * A Playlist with the same files in the same order and the same current track, so a freshly
	 * loaded list that lacks this one's current track (-1) is not the same content.
	 */
	public boolean isSameContent(Object other) {
		// hasSameFiles runs first and checks the type, so the cast is reached only for a Playlist.
		return hasSameFiles(other) && ((Playlist) other).currentIndex == currentIndex;
	}

	private boolean hasSameFiles(Object other) {
		// Only URIs are compared, in order; titles and other item fields may differ.
		if (!(other instanceof Playlist) || ((Playlist) other).items.size() != items.size()) {
			return false;
		}
		List<AudioItem> others = ((Playlist) other).items;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).getUri().equals(others.get(i).getUri())) {
				return false;
			}
		}
		return true;
	}

	/** Same source and same files, so a screen may take the other instance over. */
	public boolean isCompatibleWith(Playlist other) {
		return isSamePlaylist(other) && hasSameFiles(other);
	}

	/** True when a track is a podcast feed, which only a playlist manager can fetch and expand. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		// Any PODCAST_FEED entry makes it true; names are compared exactly.
		for (String type : context.getResources().getStringArray(trackTypesResId)) {
			if (AudioItem.SourceType.PODCAST_FEED.name().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** A full memory fence before reading a playlist another thread (a manager's worker) built. */
	public static void sync() {
		VarHandle.fullFence();
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Builds a playlist from resource tracks. PODCAST_FEED tracks are fetched and parsed as RSS 2.0
	 * (network: call build on a worker thread), each replaced by its episodes in feed order; other
	 * tracks become items as they are.
	 */
	public static class PlaylistExpander {
		/**
		 * Volatile because cancel comes from another thread while build runs; once CANCELLED,
		 * advance never moves it again.
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
		/**
		 * build fills and returns this instance itself rather than a copy.
		 */
		private final Playlist playlist = new Playlist();
		private List<AudioItem> items = Collections.emptyList();
		private String[] files = {}, titles = {}, descriptions = {}, types = {};

		/** The folder defaults to the id, which is the playlist's path. */
		public PlaylistExpander(String id, String title) {
			// The id doubles as folder, the ASSET base path; setPath later changes both together.
			playlist.id = playlist.folder = orEmpty(id);
			playlist.title = orEmpty(title);
		}

		/** A new playlist titled with the app's label. */
		public PlaylistExpander(Context context) {
			playlist.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		public PlaylistExpander setPath(String path) { playlist.id = playlist.folder = orEmpty(path); return this; }
		public PlaylistExpander setSortMode(SortMode mode) { playlist.sortMode = mode; return this; }
		public PlaylistExpander setPlaybackOrder(PlaybackOrder order) { playlist.playbackOrder = order; return this; }
		public PlaylistExpander setRepeatMode(RepeatMode mode) { playlist.repeatMode = mode; return this; }
		public PlaylistExpander setEpisodeActivity(String className) { playlist.ownerClassName = orEmpty(className); return this; }
		public PlaylistExpander setBaseUrl(String url) { playlist.baseUrl = orEmpty(url); return this; }
		public PlaylistExpander setArtUrl(String url) { playlist.artUrl = orEmpty(url); return this; }
		public PlaylistExpander setGenre(String genre) { playlist.genre = orEmpty(genre); return this; }
		public PlaylistExpander setLanguage(String language) { playlist.language = orEmpty(language); return this; }
		/**
		 * A value above 0 survives build only when there are no tracks; otherwise build stamps the
		 * current time.
		 */
		public PlaylistExpander setCreated(long created) { playlist.created = created; return this; }
		public PlaylistExpander setDescription(String description) { playlist.description = orEmpty(description); return this; }
		public PlaylistExpander setFlags(int flags) { playlist.flags = flags; return this; }

		/** Items of the playlist being refreshed; they follow the built ones unless a file repeats. */
		public PlaylistExpander setItems(List<AudioItem> items) {
			// Kept by reference and read only in build, where these items go after the fresh
			// tracks.
			this.items = items;
			return this;
		}

		/** Parallel arrays; types are AudioItem.SourceType names, a missing title or description is "". */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The arrays are kept by reference. types needs a SourceType name at every file index,
			// or valueOf in build throws; titles and descriptions may be shorter.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return setTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Called from another thread; build checks it between tracks and between feed events, then
		 * returns null.
		 */
		public void cancel() { state = PlaylistLoader.State.CANCELLED; }
		public boolean isCancelled() { return state == PlaylistLoader.State.CANCELLED; }
		public boolean isPending() { return state == PlaylistLoader.State.PENDING; }
		public boolean isRunning() { return state == PlaylistLoader.State.RUNNING; }

		private void advance(PlaylistLoader.State next) {
			if (state != PlaylistLoader.State.CANCELLED) {
				state = next;
			}
		}

		/** Null when cancelled or when a feed can't be fetched or parsed. */
		public Playlist build() {
			advance(PlaylistLoader.State.RUNNING);
			List<AudioItem> list = new ArrayList<>();
			try {
				// A cancel mid-feed ends expandFeed's parse loop, after which build returns null
				// through the check below or through the "Not an RSS feed" IOException.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// valueOf throws IllegalArgumentException for an unknown name; only IO and XML
					// errors are caught, so that one reaches the caller.
					AudioItem.SourceType type = AudioItem.SourceType.valueOf(types[i]);
					if (type == AudioItem.SourceType.PODCAST_FEED) {
						expandFeed(files[i], list);
					} else {
						// Non-feed tracks get empty artist, album and date and a duration of 0.
						list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
								i < descriptions.length ? descriptions[i] : "", "", "", "", 0, type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// A failing feed discards the whole build, including tracks already added.
				Log.w("Playlist", "Cannot expand " + playlist.id, e);
				return null;
			}
			if (isCancelled()) {
				return null;
			}
			// Set before the merge so indexOfUri searches the growing list: fresh [a, b] with old
			// items [b, c] gives [a, b, c], and a file repeated among the old items is added once.
			playlist.items = list;
			for (AudioItem item : items) {
				if (playlist.indexOfUri(item.getUri()) == -1) {
					list.add(item);
				}
			}
			// Wrapped last, so the list can't be changed through getItems.
			playlist.items = Collections.unmodifiableList(list);
			// Fresh tracks make fresh content; the time is what a later load's MAX_AGE is measured from.
			if (files.length > 0 || playlist.created <= 0) {
				// E.g. a refresh from setItems alone with created 5000 keeps 5000; any tracks give
				// the current time.
				playlist.created = System.currentTimeMillis();
			}
			advance(PlaylistLoader.State.DONE);
			return playlist;
		}

		/**
		 * Adds the feed's episodes (items with an enclosure) and takes the channel title,
		 * description and image. Duration is itunes:duration as h:mm:ss, mm:ss or seconds.
		 */
		private void expandFeed(String url, List<AudioItem> list) throws IOException, XmlPullParserException {
			// Sends an RSS-leaning Accept header with 30 s connect and 60 s read timeouts; an HTTP
			// error throws IOException here.
			HttpURLConnection connection = NetworkUtils.openConnection(url,
					"application/rss+xml, application/xml, text/xml", null, 30000, 60000);
			// channel collects channel-level values plus the "channel" marker; item is non-null
			// only between an item's start and end tags.
			Map<String, String> channel = new HashMap<>();
			Map<String, String> item = null;
			// Set inside <image> so its title and url are not taken for the channel's.
			boolean inImage = false;
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// Namespace processing makes getNamespace return the URI, which the name mapping
				// below relies on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser detect it from the XML declaration.
				parser.setInput(in, null);
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					// RSS tags have no namespace; itunes tags get their usual prefix, others their namespace.
					String ns = parser.getNamespace(), name = parser.getName();
					// E.g. duration in ITUNES_NS becomes itunes:duration. For text events name
					// stays null, which is harmless because every name check below follows an
					// event-type check.
					name = ns == null || ns.isEmpty() ? name : (ITUNES_NS.equals(ns) ? "itunes" : ns) + ":" + name;
					if (event == XmlPullParser.START_TAG) {
						if (name.equals("channel") || name.equals("image")) {
							// The "channel" key only marks that a channel was seen, for the check
							// after parsing.
							channel.put(name, "");
							inImage = name.equals("image");
						} else if (name.equals("item")) {
							item = new HashMap<>();
						} else if (inImage && name.equals("url")) {
							// Taken with put, so the image url wins over an itunes:image in either
							// order, since that one uses putIfAbsent.
							channel.put("art", parser.nextText());
						} else if (name.equals("itunes:image") && item == null) {
							// Only outside items, so an episode's own itunes:image does not become
							// the playlist art.
							channel.putIfAbsent("art", parser.getAttributeValue(null, "href"));
						} else if (name.equals("enclosure") && item != null) {
							item.put("url", parser.getAttributeValue(null, "url"));
						} else if (!inImage && (name.equals("title") || name.equals("description") || name.equals("pubDate")
								|| name.equals("itunes:duration") || name.equals("itunes:author"))) {
							(item != null ? item : channel).put(name, parser.nextText());
						}
					} else if (event == XmlPullParser.END_TAG && name.equals("image")) {
						inImage = false;
					} else if (event == XmlPullParser.END_TAG && name.equals("item")) {
						if (item.get("url") != null) {
							// Author falls back to the channel's, album is the channel title and
							// date the raw pubDate text; channel values are read as they stand
							// here, so ones the feed gives after its items are null.
							list.add(new AudioItem(item.get("url"), item.get("title"), item.get("description"),
									item.getOrDefault("itunes:author", channel.get("itunes:author")), channel.get("title"),
									item.get("pubDate"), seconds(item.getOrDefault("itunes:duration", "")),
									AudioItem.SourceType.REMOTE_FILE));
						}
						item = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			// A document with no <channel>, such as an HTML page served with status 200, is
			// rejected.
			if (!channel.containsKey("channel")) {
				throw new IOException("Not an RSS feed: " + url);
			}
			// Feed values replace the builder's only where the feed gave them; with several feeds
			// the last one's values win.
			playlist.title = channel.getOrDefault("title", playlist.title);
			playlist.description = channel.getOrDefault("description", playlist.description);
			// orEmpty because an itunes:image without href stored null.
			playlist.artUrl = orEmpty(channel.getOrDefault("art", playlist.artUrl));
		}

		private static int seconds(String duration) {
			int total = 0;
			try {
				// E.g. "1:02:03" gives 3723 and "95" gives 95; "" and "1.5" give 0 through the
				// NumberFormatException.
				for (String part : duration.trim().split(":")) {
					total = total * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return total;
		}
	}

	/**
	 * Reads (load, then toPlaylist) or writes (save) a playlist as JSON in the app's private files.
	 * The playlist managers cancel a load from the main thread by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile so a cancel written on the main thread is seen by the worker's checks between
		 * buffers.
		 */
		volatile State state = State.PENDING;
		/** The stored playlist's created time (ms), which its age is measured from. */
		long timestampMillis;
		/**
		 * Only save uses it; the no-argument constructor leaves it null, for loading.
		 */
		private final Playlist playlist;
		/**
		 * Null until load reads a non-empty file; toPlaylist needs it set.
		 */
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() { return state == State.PENDING; }
		public boolean isRunning() { return state == State.RUNNING; }
		public boolean isCancelled() { return state == State.CANCELLED; }
		/** The loaded file held nothing. */
		public boolean isEmpty() { return json == null; }

		private void advance(State next) {
			if (state != State.CANCELLED) {
				state = next;
			}
		}

		/** FileNotFoundException when there is no such file; malformed JSON is an IOException. */
		public void load(Context context, String filename) throws IOException {
			advance(State.RUNNING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// A cancel stops reading between buffers, and the partial text is then dropped by
				// the check below.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			// An empty or whitespace-only file leaves json null and still ends DONE, which isEmpty
			// reports.
			String text = bytes.toString("UTF-8").trim();
			if (isCancelled()) {
				return;
			}
			try {
				if (!text.isEmpty()) {
					json = new JSONObject(text);
					// A missing or non-numeric created field makes the file malformed.
					timestampMillis = json.getLong("created");
				}
			} catch (JSONException e) {
				throw new IOException("Malformed playlist " + filename, e);
			}
			advance(State.DONE);
		}

		/**
		 * Builds a new Playlist from the JSON that load read; call it only after load succeeded
		 * and isEmpty is false. Every field is required, and an unknown enum name also counts as
		 * malformed. The current index and play state are not stored, so the result starts at -1
		 * and Stopped.
		 */
		public Playlist toPlaylist(Context context) throws IOException {
			advance(State.RUNNING);
			Playlist p = new Playlist();
			try {
				p.id = json.getString("id");
				p.title = json.getString("title");
				p.folder = json.getString("folder");
				p.ownerClassName = json.getString("ownerClassName");
				p.description = json.getString("description");
				p.baseUrl = json.getString("baseUrl");
				p.artUrl = json.getString("artUrl");
				p.genre = json.getString("genre");
				p.language = json.getString("language");
				p.created = json.getLong("created");
				p.flags = json.getInt("flags");
				p.sortMode = SortMode.valueOf(json.getString("sortMode"));
				p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> list = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					list.add(new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"),
							o.getString("artist"), o.getString("album"), o.getString("date"), o.getInt("duration"),
							AudioItem.SourceType.valueOf(o.getString("type"))));
				}
				p.items = Collections.unmodifiableList(list);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Malformed playlist " + p.id, e);
			}
			advance(State.DONE);
			return p;
		}

		/**
		 * Writes the constructor's playlist with every field toPlaylist reads, but not the current
		 * index or play state; a loader built without a playlist cannot save.
		 */
		public void save(Context context, String filename) throws IOException {
			advance(State.RUNNING);
			Playlist p = playlist;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items) {
					array.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
							.put("description", item.getDescription()).put("artist", item.getArtist())
							.put("album", item.getAlbum()).put("date", item.getDate())
							.put("duration", item.getDuration()).put("type", item.getSourceType().name()));
				}
				JSONObject o = new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
						.put("ownerClassName", p.ownerClassName).put("description", p.description)
						.put("baseUrl", p.baseUrl).put("artUrl", p.artUrl).put("genre", p.genre)
						.put("language", p.language).put("created", p.created).put("flags", p.flags)
						.put("sortMode", p.sortMode.name()).put("playbackOrder", p.playbackOrder.name())
						.put("repeatMode", p.repeatMode.name()).put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			advance(State.DONE);
		}
	}
}
