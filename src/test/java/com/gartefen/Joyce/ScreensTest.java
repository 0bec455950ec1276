/*
 * Exercises the app's screens end to end under Robolectric: both podcast lists and their episode
 * screens, preferences, the web page screen and the store link. Helpers build an activity and
 * drain AppHost, and menu() creates and prepares an options menu. rowItem() makes a context item
 * whose group picks the action and whose id is the row. rowScreen() taps a row and builds whatever
 * activity that started. Results are read from intents recorded on the application's shadow, from
 * row views built through the adapter, and from AppHost.audio.
 */
package com.gartefen.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Context-menu group ids as the list screens handle them: share sends the row as text, stream
	 * starts playing the row.
	 */
	private static final int CONTEXT_SHARE = 4, CONTEXT_STREAM = 14;
	/**
	 * A date in HTTP date format, used as the date field of most items in
	 * describeTrackLeavesOutWhatIsMissing and rendered there as "Jun 10, 2024".
	 */
	private static final String D = "Mon, 10 Jun 2024 12:00:00 GMT";

	@Before
	public void setUp() {
		AppHost.start();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return start(type, intent).get();
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// setup() runs create through resume. The following AppHost.run makes sure any load
		// started during creation has finished before the test looks at the screen.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		AppHost.run();
		return screen;
	}

	/** The screen's options menu, created and prepared as the action bar does. */
	private static Menu menu(Activity activity) {
		// The popup's menu serves only as a real Menu to inflate into. Calling prepare after
		// create applies the visibility rules the screen sets there.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static MenuItem rowItem(int group, int row) {
		// RoboMenuItem's constructor sets the item id, used here as the row position. The group id
		// then selects which context action the screen runs.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String rowText(ListActivity list, int row, int id) {
		// A new row view is built from the adapter with no convertView, so the text reflects the
		// adapter's data now, not whatever the ListView last laid out.
		return ((TextView) list.getListAdapter().getView(row, null, list.getListView()).findViewById(id)).getText().toString();
	}

	/** Taps the row and opens the episode screen it starts. */
	static Activity openRow(ListActivity list, int row) throws Exception {
		return rowScreen(list, row).get();
	}

	private static ActivityController<? extends Activity> rowScreen(ListActivity list, int row) throws Exception {
		shadowOf(list.getListView()).performItemClick(row);
		Intent intent = started();
		// The activity class comes from the started intent, so one helper opens either list's
		// episode screen.
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	private static Intent started() {
		// The application's shadow records starts from every context: lists, episode screens, web
		// clients and Market106110. Each call removes one intent and returns null once none are
		// left.
		return shadowOf(AppHost.app()).getNextStartedActivity();
	}

	private static String startedClass() {
		return started().getComponent().getClassName();
	}

	/** Back on the list from the playing row's episode screen, the list reloads and the service keeps its track. */
	@Test
	public void listRowsShowTheEpisodesAndWhatPlaysAlsoAfterBack() throws Exception {
		// The same checks run against both list screens in turn.
		for (Class<? extends ListActivity> type : List.of(Podcast21017.class, Podcast18907.class)) {
			ActivityController<? extends ListActivity> screen = Robolectric.buildActivity(type).setup();
			AppHost.run();
			ListActivity list = screen.get();
			assertEquals(3, list.getListAdapter().getCount());
			// A row's status is empty until its track plays.
			assertEquals("", rowText(list, 1, R.id.row_status));

			list.onContextItemSelected(rowItem(CONTEXT_STREAM, 1));
			AppHost.run();
			assertEquals("Playing", rowText(list, 1, R.id.row_status));
			openRow(list, 1);
			// openRow left the list covered. Stopping and restarting it repeats a return from the
			// episode screen, and the row must still read Playing afterwards.
			screen.pause().stop().restart().start().resume();
			AppHost.run();
			assertEquals("Playing", rowText(list, 1, R.id.row_status));
			assertTrue(menu(list).findItem(R.id.goto_current_track).isVisible());
			shadowOf(list).clickMenuItem(R.id.goto_current_track);
			// goto_current_track starts the episode screen for the track the service is on, row 1
			// here.
			assertEquals(1, started().getIntExtra("TRACK_INDEX", -1));
			// Advances the looper clock past the 0:02 total that row 1's episode screen shows. The
			// service is then expected on row 2, the next adapter item.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
			assertEquals(2, AppHost.audio.getTrackIndex());
			assertEquals(((AudioItem) list.getListAdapter().getItem(2)).getUri(), AppHost.audio.getCurrentItem().getUri());
		}
		// A fresh Podcast21017 shows row 1's title and subtitle from the feed.
		Podcast21017 list = open(Podcast21017.class, null);
		assertEquals("Dubliners", rowText(list, 1, R.id.row_title));
		assertEquals("Three stories and what they share.", rowText(list, 1, R.id.row_subtitle));
	}

	@Test
	public void listMenuRefreshesPlaysAndOpens() {
		Podcast21017 list = open(Podcast21017.class, null);
		Menu menu = menu(list);
		// Share appears only in row context menus. goto_current_track stays hidden while nothing
		// plays.
		assertNull(menu.findItem(R.id.share));
		for (int id : new int[] { R.id.stop, R.id.preferences, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all }) {
			assertTrue(menu.findItem(id).isVisible());
		}
		assertFalse(menu.findItem(R.id.goto_current_track).isVisible());

		shadowOf(list).clickMenuItem(R.id.refresh);
		// While the refresh runs, the refresh item carries an action view, cleared once
		// AppHost.run finishes the reload. The check uses the menu built above, so the screen must
		// keep updating that same menu.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		AppHost.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());

		// Streaming row 2 makes goto_current_track visible, and its intent then carries
		// TRACK_INDEX 2.
		list.onContextItemSelected(rowItem(CONTEXT_STREAM, 2));
		AppHost.run();
		assertTrue(menu(list).findItem(R.id.goto_current_track).isVisible());
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent episode = started();
		assertEquals(Podcast21017_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

		// Repeat modes reach the service at once, with no run needed. Stopping does need one.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.audio.getRepeatMode());
		shadowOf(list).clickMenuItem(R.id.stop);
		AppHost.run();
		assertTrue(AppHost.audio.isStopped());
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), startedClass());
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void listPositionComesBack() {
		// The h240dp qualifier makes the screen short enough that selecting row 2 scrolls the
		// list. The first visible position must survive destroying the activity and building a new
		// one.
		ActivityController<Podcast21017> left = Robolectric.buildActivity(Podcast21017.class).setup();
		AppHost.run();
		ListView rows = left.get().getListView();
		rows.setSelection(2);
		// Idling lets layout apply the selection before the position is read.
		AppHost.idle();
		int first = rows.getFirstVisiblePosition();
		assertTrue(first > 0);
		left.pause().stop().destroy();

		assertEquals(first, open(Podcast21017.class, null).getListView().getFirstVisiblePosition());
	}

	@Test
	public void episodeScreensShowTheTrackAndPlayPauseAndBlink() throws Exception {
		episodeShowsAndPlays(Podcast21017.class, "Dubliners", "Three stories and what they share.");
		episodeShowsAndPlays(Podcast18907.class, "Week two", "The tram line and the summer fair.");
	}

	/**
	 * Opens row 1's episode screen from the given list and checks what it shows. It then walks
	 * through play, pause with a blinking time, activity stop and start, replay and the stop menu
	 * item.
	 */
	private void episodeShowsAndPlays(Class<? extends ListActivity> listType, String title, String description) throws Exception {
		ActivityController<? extends Activity> screen = rowScreen(open(listType, null), 1);
		Activity episode = screen.get();
		assertEquals(title, text(episode, R.id.title_text));
		// "2 of 3" is the 1-based row number over the playlist size.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("Jun 17, 2024", text(episode, R.id.date_text));
		assertEquals(description, text(episode, R.id.description_text));
		assertEquals("0:02", text(episode, R.id.time_total));
		assertEquals("", text(episode, R.id.status_text));
		View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause),
				time = episode.findViewById(R.id.time_current);

		play.performClick();
		// The status reads Streaming as soon as play is clicked, before AppHost.run. The play and
		// pause buttons swap only after the service reports back.
		assertEquals("Streaming", text(episode, R.id.status_text));
		AppHost.run();
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals("Streaming", text(episode, R.id.status_text));

		pause.performClick();
		AppHost.run();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals("Paused", text(episode, R.id.status_text));
		// While paused, the current-time view must change visibility within 500 ms of looper time.
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());
		// Stopped, the screen blinks no more; started again, it blinks on.
		screen.pause().stop();
		// After stop the time view must rest VISIBLE, not be left hidden mid-blink.
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		screen.restart().start().resume();
		AppHost.idle();
		shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		play.performClick();
		AppHost.run();
		assertEquals("Streaming", text(episode, R.id.status_text));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While playing there is no blinking, so the time stays visible after 500 ms.
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(episode).clickMenuItem(R.id.stop);
		AppHost.run();
		// The stop menu item clears the status text once the service has stopped.
		assertEquals("", text(episode, R.id.status_text));

		// Opened without a track index, the screen shows no track.
		assertEquals("", text(open(episode.getClass(), new Intent(AppHost.app(), episode.getClass())), R.id.title_text));
	}

	@Test
	public void episodeScreensGoToTheCurrentTrackPreferencesAndUp() throws Exception {
		episodeMenu(Podcast21017.class, "Dubliners");
		episodeMenu(Podcast18907.class, "Week two");
	}

	private void episodeMenu(Class<? extends ListActivity> listType, String title) throws Exception {
		ListActivity list = open(listType, null);
		// Plays row 1 and then opens row 0's screen. goto_current_track must be visible there and
		// must switch that same screen to the playing track's title.
		openRow(list, 1).findViewById(R.id.play).performClick();
		AppHost.run();
		Activity episode = openRow(list, 0);
		assertTrue(menu(episode).findItem(R.id.goto_current_track).isVisible());
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		assertEquals(title, text(episode, R.id.title_text));

		shadowOf(episode).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), startedClass());
		// Home starts the list screen that owns the episode and finishes the episode screen.
		shadowOf(episode).clickMenuItem(android.R.id.home);
		assertEquals(listType.getName(), startedClass());
		assertTrue(episode.isFinishing());
	}

	@Test
	public void shareFromARowSendsWhatIsListenedTo() {
		Podcast21017 list = open(Podcast21017.class, null);
		ContextMenuBuilder rowMenu = new ContextMenuBuilder(list);
		// Builds the row context menu as a long press on row 0 would. The share entry must stay
		// the last item, since it is found by position.
		list.onCreateContextMenu(rowMenu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		MenuItem share = rowMenu.getItem(rowMenu.size() - 1);
		assertEquals(CONTEXT_SHARE, share.getGroupId());
		list.onContextItemSelected(share);
		Intent send = started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The text is title, then the item's two text fields and its formatted date in
		// parentheses, then the URL.
		assertEquals("Listening to A Portrait (Ann Reader, Podcast 21017, Jun 24, 2024) http://localhost:8765/audio/podcast21017-3.mp3",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Share text with each part missing in turn; a row without description shows the date. */
	@Test
	public void describeTrackLeavesOutWhatIsMissing() {
		// Each entry holds title, two text fields and a date, and item i gets the URI u plus i.
		// Empty fields drop out with their commas, and empty parentheses vanish. An unparsable
		// date passes through as written, and a missing title leaves only the URI.
		String[][] parts = { { "T", "A", "B", D }, { "T", "", "B", D }, { "T", "A", "", D },
				{ "T", "A", "B", "" }, { "T", "", "", D }, { "T", "", "", "" }, { "T", "", "", "someday" },
				{ "", "A", "B", D } };
		// The last expectation, "Joyce", belongs to the all-empty item added below, which has no
		// URI either.
		String[] described = { "T (A, B, Jun 10, 2024) u0", "T (B, Jun 10, 2024) u1", "T (A, Jun 10, 2024) u2", "T (A, B) u3",
				"T (Jun 10, 2024) u4", "T u5", "T (someday) u6", "u7", "Joyce" };
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			items.add(new AudioItem("u" + i, parts[i][0], "", parts[i][1], parts[i][2], parts[i][3], 0, AudioItem.SourceType.REMOTE_FILE));
		}
		items.add(new AudioItem("", "", "", "", "", "", 0, AudioItem.SourceType.REMOTE_FILE));
		Podcast21017 list = open(Podcast21017.class, null);
		// Replaces the playlist and sends the loaded broadcast by hand, so the open list rebinds
		// to these nine items with no fetch.
		Podcast21017_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast21017/t", "t").setItems(items).build());
		AppHost.app().sendBroadcast(new Intent("com.gartefen.Joyce.Podcast21017.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		AppHost.idle();

		for (int i = 0; i < described.length; i++) {
			list.onContextItemSelected(rowItem(CONTEXT_SHARE, i));
			assertEquals("Listening to " + described[i], started().getStringExtra(Intent.EXTRA_TEXT));
		}
		// Row 0 shows the formatted date as its subtitle, and row 6 shows its unparsable date as
		// written.
		assertEquals("Jun 10, 2024", rowText(list, 0, R.id.row_subtitle));
		assertEquals("someday", rowText(list, 6, R.id.row_subtitle));
	}

	@Test
	public void preferencesShowThePlayModeThatEpisodesUse() throws Exception {
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// The preferences screen shows no up arrow.
		assertEquals(0, preferences.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
		ListPreference mode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
		// The summary follows the chosen entry's label and updates once the change is processed.
		assertEquals("Stream", mode.getSummary());
		mode.setValue("DOWNLOAD");
		AppHost.idle();
		assertEquals("Download, then play", mode.getSummary());

		for (Class<? extends ListActivity> type : List.of(Podcast21017.class, Podcast18907.class)) {
			openRow(open(type, null), 0).findViewById(R.id.play).performClick();
			// With DOWNLOAD as the default mode, play on row 0 of either list starts
			// FileDownloader.
			assertEquals(FileDownloader.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		}
	}

	@Test
	public void webPageLoadsRefreshesAndGoesBack() {
		Facebook58117 web = Robolectric.buildActivity(Facebook58117.class).setup().get();
		WebView view = web.webView;
		// On creation the view loads the URL kept in a string resource.
		assertEquals(web.getString(R.string.Facebook58117_webview_content), shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory("http://localhost:8765/a");
		shadowOf(view).pushEntryToHistory("http://localhost:8765/b");
		// Called only for its side effect of creating and preparing the options menu.
		menu(web);
		shadowOf(web).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(view).getReloadInvocations());

		// With history present, back is consumed by the view going back once.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
	}

	/** Other apps get tel:, mailto:, geo:, market: and intent: links; the rest stay in the view. */
	@Test
	public void webLinksGoToTheirApps() {
		Facebook58117 web = Robolectric.buildActivity(Facebook58117.class).setup().get();
		WebView view = web.webView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		// tel: becomes a dial intent. mailto:, geo: and market: are started with their URI
		// unchanged, and an intent: URI is parsed and keeps its package.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		assertEquals(Intent.ACTION_DIAL, started().getAction());
		for (String url : new String[] { "mailto:a@b.c", "geo:1,2", "market://details?id=x" }) {
			assertTrue(client.shouldOverrideUrlLoading(view, url));
			assertEquals(url, started().getDataString());
		}
		assertTrue(client.shouldOverrideUrlLoading(view, "intent://x#Intent;scheme=http;package=p.q;end"));
		assertEquals("p.q", started().getPackage());

		// http links are loaded by the client itself, hence true. about:blank is swallowed without
		// a load, and the asset URL returns false so the WebView loads it and no intent starts.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://localhost:8765/a"));
		assertEquals("http://localhost:8765/a", shadowOf(view).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
		assertEquals("http://localhost:8765/a", shadowOf(view).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
		assertNull(started());

		// checkActivities(true) makes startActivity throw when nothing resolves. tel: then falls
		// back to a toast, and mailto: is loaded in the view.
		shadowOf(AppHost.app()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		assertEquals(web.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.c"));
		assertEquals("mailto:a@b.c", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void storeLinkOpensTheStoreAppElseItsWebPage() {
		// With no resolution checks the market URI starts as is.
		new Market106110().runIntent(AppHost.app());
		assertEquals("market://details?id=com.gartefen.Joyce", started().getDataString());

		String page = "http://play.google.com/store/apps/details?id=com.gartefen.Joyce";
		shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)),
				ShadowResolveInfo.newResolveInfo("browser", "browser", "browser.Main"));
		// With checks on and only a browser resolving the web page, Market106110 opens that page
		// instead.
		shadowOf(AppHost.app()).checkActivities(true);
		new Market106110().runIntent(AppHost.app());
		assertEquals(page, started().getDataString());
	}
}
