/*
 * Drives the Podcast18907 list under Robolectric with a fresh app host for every test. The tests
 * open the list from the main screen, tap an episode through to its player screen, and play an
 * asset track from a playlist set directly. They also open a row's track-info dialog. After every
 * step that starts loading, saving or service work, AppHost.run or AppHost.idle drains it before
 * the assertions read rows, saved status or AppHost.audio.
 */
package com.gartefen.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Podcast18907Test {
	@Before
	public void setUp() {
		// Each test starts the host afresh, since every test reads AppHost.audio and waits on
		// AppHost.run or idle.
		AppHost.start();
	}

	/** Opens the "Podcast 18907" entry of the main screen and lets the manager load, expand and save. */
	private static Podcast18907 open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Row 1 of the main list launches this screen. The started intent is read back and used to
		// build it, so the screen gets whatever extras the main screen put in.
		shadowOf(main.getListView()).performItemClick(1);
		Podcast18907 podcast = Robolectric.buildActivity(Podcast18907.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppHost.run();
		return podcast;
	}

	@Test
	public void expandsTheSecondFeedAndPlaysATappedEpisode() {
		Podcast18907 podcast = open();
		ListView list = podcast.getListView();
		// Three rows once the second feed is expanded. Row 1 is kept so its URI can be compared
		// with what the service ends up playing.
		assertEquals(3, list.getAdapter().getCount());
		AudioItem tapped = (AudioItem) list.getAdapter().getItem(1);
		assertEquals("Week two", tapped.getTitle());
		assertEquals(PlaylistStatus.SAVED, Podcast18907_PlaylistManager.loadStatus(podcast));

		shadowOf(list).performItemClick(1);
		// The tap must start the episode screen. Building that activity from the same intent makes
		// its play button act on the tapped track.
		Intent opened = shadowOf(podcast).getNextStartedActivity();
		assertEquals(Podcast18907_Episode.class.getName(), opened.getComponent().getClassName());
		Podcast18907_Episode episode = Robolectric.buildActivity(Podcast18907_Episode.class, opened).setup().get();
		AppHost.run();
		episode.findViewById(R.id.play).performClick();
		AppHost.run();
		assertTrue(AppHost.audio.isPlaying());
		assertEquals(tapped.getUri(), AppHost.audio.getCurrentItem().getUri());
	}

	@Test
	public void playsABundledEpisodeBeforeTheCacheIsBound() {
		// Binding to the cache's start action fails here, so the episode screen must play with no
		// cache service. The one-track playlist set next is an ASSET, so nothing needs fetching.
		shadowOf(AppHost.app()).declareActionUnbindable("com.gartefen.Joyce.AudioCache.action.START");
		Podcast18907_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Facebook58117", "Own").setPath("Facebook58117")
				.setTracks(new String[] { "index.html" }, new String[] { "Page" }, new String[] { "" }, new String[] { "ASSET" }).build());
		// Built straight from an intent with TRACK_INDEX 0, bypassing the list, so the screen
		// reads the playlist set just above.
		Podcast18907_Episode episode = Robolectric.buildActivity(Podcast18907_Episode.class,
				new Intent(AppHost.app(), Podcast18907_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		AppHost.run();
		episode.findViewById(R.id.play).performClick();
		AppHost.run();
		assertTrue(AppHost.audio.isPlaying());
		assertEquals("index.html", AppHost.audio.getCurrentItem().getUri());
	}

	@Test
	public void trackInfoOfARowShowsTheDialogWithItsTitle() {
		Podcast18907 podcast = open();
		// Group 6 is the track-info group. With item id 2 the dialog is expected to show "Week
		// one".
		MenuItem info = new PopupMenu(podcast, podcast.getWindow().getDecorView()).getMenu().add(6, 2, 0, "info");
		assertTrue(podcast.onContextItemSelected(info));
		// Idling lets the lookup finish so the dialog is showing when read.
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Week one", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}
}
