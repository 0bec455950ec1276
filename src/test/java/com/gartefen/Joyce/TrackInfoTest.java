/*
 * Tests Podcast21017's track-info flow and SetRingtoneService. Each test starts AppHost, builds
 * the list and drains its first load. Helpers swap in a playlist of one asset, one missing asset
 * and one live stream, broadcast that it loaded, and post context items by group and row. A
 * track-info request shows progress dialog 3 and runs a lookup task, then removes that dialog and
 * shows info dialog 2 or a toast. The ringtone tests register a minimal media provider and read
 * back the rows inserted into it.
 */
package com.gartefen.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Podcast21017's track-info dialog (context group 6) and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Prefix shared by SetRingtoneService's extra keys and broadcast actions.
	 */
	private static final String RINGTONE = "com.gartefen.Joyce.SetRingtoneService.";
	private Podcast21017 podcast;

	@Before
	public void setUp() {
		AppHost.start();
		podcast = Robolectric.buildActivity(Podcast21017.class).setup().get();
		AppHost.run();
	}

	@After
	public void tearDown() {
		// The current playlist is set through a static call, so it is cleared after each test to
		// keep one test's playlist out of the next.
		Podcast21017_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Has the playlist manager hand over an asset (the app's one asset, a page stored uncompressed, so openFd
	 * works), a missing asset and the host's live stream.
	 */
	private void loadOwnPlaylist() {
		// The four arrays are URIs, titles, descriptions and source types, one column per track.
		Podcast21017_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Facebook58117", "Own")
				.setPath("Facebook58117").setTracks(new String[] { "index.html", "missing.mp3", "http://localhost:8765/live" },
						new String[] { "Page", "Missing", "Live" }, new String[] { "A page.", "", "On air." },
						new String[] { "ASSET", "ASSET", "LIVE_STREAM" }).build());
		podcast.sendBroadcast(new Intent("com.gartefen.Joyce.Podcast21017.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		// Idling delivers the broadcast so the list rebinds to the new playlist.
		AppHost.idle();
	}

	private void select(int group, int position) {
		// The item id is the row position and the group picks the action. Per the toasts below, 6
		// is track info, 1 ringtone and 3 alarm.
		podcast.onContextItemSelected(new PopupMenu(podcast, podcast.getWindow().getDecorView()).getMenu()
				.add(group, position, 0, ""));
	}

	/** Asks for a row's track info: the progress dialog (3) shows until the lookup's result. */
	private void trackInfo(int position) {
		select(6, position);
		// The progress dialog must be up synchronously, before the task result is delivered.
		assertTrue(shadowOf(podcast).getDialogById(3).isShowing());
		AppHost.idle();
	}

	/** After the lookup the progress dialog is removed and the info dialog (2) shows title and description. */
	private Dialog shown(String title, String description) {
		assertNull(shadowOf(podcast).getDialogById(3));
		Dialog info = shadowOf(podcast).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		return info;
	}

	@Test
	public void trackInfoOfAFeedEpisode() {
		trackInfo(0);
		shown("A Portrait", "A talk about the young artist.");
	}

	@Test
	public void trackInfoOfAnAssetItem() {
		loadOwnPlaylist();
		trackInfo(0);
		shown("Page", "A page.");
	}

	@Test
	public void trackInfoOfALiveStreamShowsTheServersStatus() {
		loadOwnPlaylist();
		trackInfo(2);
		String sep = System.getProperty("line.separator");
		// For the live stream the server status is listed one field per line, joined with the
		// platform line separator. The title becomes the track title, a blank line, then the
		// stream's song title.
		assertEquals("Server online" + sep + "Listeners: 1 (3 unique)" + sep + "Peak listeners: 5" + sep
				+ "Max listeners: 32" + sep + "Bitrate: 128 kbps",
				((TextView) shown("Live" + sep + sep + "Song title, with comma", "On air.").findViewById(R.id.shoutcast_text))
						.getText().toString());
	}

	@Test
	public void aFailingLookupClosesTheProgressDialog() {
		loadOwnPlaylist();
		// missing.mp3 is not among the assets, so the lookup fails. Both dialogs are gone and a
		// toast is shown.
		trackInfo(1);
		assertNull(shadowOf(podcast).getDialogById(3));
		assertNull(shadowOf(podcast).getDialogById(2));
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingBeforeTheResultCallsNoListener() {
		List<Runnable> pending = new ArrayList<>();
		// Queues the task's background work instead of running it, so the progress dialog can be
		// cancelled first. Running the queue afterwards must show no info dialog and leave
		// trackInfoTask null.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		select(6, 0);
		shadowOf(podcast).getDialogById(3).cancel();
		AppHost.idle();
		pending.forEach(Runnable::run);
		AppHost.idle();
		assertNull(shadowOf(podcast).getDialogById(3));
		assertNull(shadowOf(podcast).getDialogById(2));
		assertNull(podcast.trackInfoTask);
	}

	@Test
	public void statusPageParsing() {
		// The body holds seven comma-separated fields, in the order the concatenation prints them.
		// The last one, the song title, keeps its own commas.
		ShoutcastStats stats = ShoutcastStatsTask.parse("<html><body>2,1,5,32,3,64,A, B, and C</body></html>");
		assertEquals("2 1 5 32 3 64 A, B, and C", stats.getCurrentListeners() + " " + stats.getStatus() + " "
				+ stats.getPeakListeners() + " " + stats.getMaxListeners() + " " + stats.getUniqueListeners() + " "
				+ stats.getBitrate() + " " + stats.getSongTitle());
		// Text without a body, or a body whose fields are not numbers, gives null.
		assertNull(ShoutcastStatsTask.parse("2,1,5,32,3,64"));
		assertNull(ShoutcastStatsTask.parse("<html>Not found, sorry, no, status, page, here, at all</html>"));
	}

	@Test
	public void onlyTheSharedEmptyStatsMeanNoStats() {
		ShoutcastStats[] heard = new ShoutcastStats[1];
		// A lookup against port 1 delivers the shared empty() instance. A parsed all-zero page is
		// a different object with an empty song title, so "no stats" is told by identity.
		new ShoutcastStatsTask(result -> heard[0] = result).execute("http://localhost:1/live");
		AppHost.idle();
		assertSame(ShoutcastStats.empty(), heard[0]);
		ShoutcastStats offline = ShoutcastStatsTask.parse("0,0,0,0,0,0,");
		assertNotSame(ShoutcastStats.empty(), offline);
		assertEquals("", offline.getSongTitle());
	}

	/** The media store: RingtoneManager keeps a default sound only when it can read its MIME type. */
	private List<ContentValues> mediaStore() {
		List<ContentValues> rows = new ArrayList<>();
		// Registered under the media authority so the service's inserts and RingtoneManager reach
		// it. insert returns id n for the n-th row, so id n maps to rows.get(n - 1).
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return "audio/mpeg"; }
			public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
			public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }
		});
		return rows;
	}

	@Test
	public void setsAnEpisodeAsRingtoneNotificationSoundAndAlarm() {
		List<ContentValues> rows = mediaStore();
		AudioItem episode = new AudioItem("http://localhost:8765/audio/podcast21017-1.mp3", "Ulysses, part one", "",
				"", "", "", 1, AudioItem.SourceType.REMOTE_FILE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		// For each type the service copies the episode into the matching public folder and makes
		// it the default. The default URI's id locates the inserted row, whose DATA column holds
		// the copy's path.
		for (int i = 0; i < 3; i++) {
			podcast.startService(new Intent(podcast, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", episode)
					.putExtra(RINGTONE + "AUDIO_FOLDER", "").putExtra(RINGTONE + "RINGTONE_TYPE", types[i]));
			AppHost.run();
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(podcast, types[i]);
			File copy = new File(rows.get((int) ContentUris.parseId(sound) - 1).getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "podcast21017-1.mp3"), copy);
			assertEquals(1008, copy.length());
			List<Intent> sent = shadowOf(podcast.getApplication()).getBroadcastIntents();
			// Success is signalled by RINGTONE_SET as the latest broadcast.
			assertEquals(RINGTONE + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
		}
	}

	@Test
	public void liveStreamAndMissingStorageAreRefused() throws Exception {
		loadOwnPlaylist();
		for (String flag : new String[] { "ringtoneEnabled", "alarmEnabled" }) {
			// The app's configuration leaves these entries off; the handler is reached with them on.
			Field enabled = Podcast21017.class.getDeclaredField(flag);
			enabled.setAccessible(true);
			enabled.setBoolean(podcast, true);
		}
		// Cleared so the final check proves that neither refused request started the service.
		shadowOf(podcast).clearStartedServices();
		select(1, 2);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		// Removing external storage before the alarm request produces the storage toast instead of
		// a service start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("Cannot set the alarm sound without external storage", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(podcast).getNextStartedService());

		mediaStore();
		// Started directly with a live-stream item, the service refuses by itself: it broadcasts
		// ERROR and sets no default ringtone.
		podcast.startService(new Intent(podcast, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM",
				new AudioItem("http://localhost:8765/live", "Live", "", "", "", "", 0, AudioItem.SourceType.LIVE_STREAM)));
		AppHost.run();
		List<Intent> sent = shadowOf(podcast.getApplication()).getBroadcastIntents();
		assertEquals(RINGTONE + "ERROR", sent.get(sent.size() - 1).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(podcast, RingtoneManager.TYPE_RINGTONE));
	}
}
