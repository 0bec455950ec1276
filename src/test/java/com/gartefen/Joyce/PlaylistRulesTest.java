/*
 * Checks Playlist and AudioItem without the managers. A full playlist must survive a JSON save and
 * load through PlaylistLoader, and an item must survive a Parcel. A bare RSS feed from a local
 * HttpServer must still expand, and moveToNext must obey each repeat and advance mode. Equality is
 * judged by PlaylistTest.describe strings, which list every field.
 */
package com.gartefen.Joyce;

import static com.gartefen.Joyce.AppHost.app;
import static com.gartefen.Joyce.PlaylistTest.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	@Test
	public void jsonAndParcelKeepEveryField() throws Exception {
		AudioItem asset = new AudioItem("a.mp3", "A", "About A", "Ann", "Album", "Mon, 1 Jan 2024", 61, AudioItem.SourceType.ASSET);
		Playlist list = new Playlist.PlaylistExpander("Podcast21017/p", "T").setEpisodeActivity("E").setBaseUrl("b")
				.setArtUrl("art").setGenre("g").setLanguage("en").setDescription("d").setFlags(5).setCreated(1234)
				.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS).setItems(List.of(asset,
						new AudioItem("/sdcard/x.mp3", "X", "", "", "", "", 0, AudioItem.SourceType.LOCAL_FILE)))
				.build();
		// save writes p.json for the app; the fresh loader's timestampMillis comes back as the
		// created value 1234, and toPlaylist must rebuild every field.
		new Playlist.PlaylistLoader(list).save(app(), "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app(), "p.json");
		assertEquals(1234, loader.timestampMillis);
		assertEquals(describe(list), describe(loader.toPlaylist(app())));

		Parcel parcel = Parcel.obtain();
		asset.writeToParcel(parcel, 0);
		// The parcel is rewound to 0 so reading starts at what writeToParcel wrote.
		parcel.setDataPosition(0);
		assertEquals(describe(asset), describe(AudioItem.CREATOR.createFromParcel(parcel)));
	}

	/** Items without an enclosure are skipped; missing text is "", a missing duration 0. */
	@Test
	public void rssWithMissingOptionalFieldsStillExpands() throws Exception {
		String feed = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Bare</title>"
				+ "<item><title>Only a title</title><enclosure url=\"http://localhost:8765/audio/a.mp3\"/></item>"
				+ "<item><title>No enclosure</title></item>"
				+ "<item><itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://localhost:8765/audio/b.mp3\"/></item>"
				+ "</channel></rss>";
		// Port 0 lets the system pick a free port, which the track URL then names.
		HttpServer host = PlaylistTest.serve(0, x -> PlaylistTest.reply(x, feed));
		try {
			Playlist list = new Playlist.PlaylistExpander("Podcast21017/p", "T").setTracks(
					new String[] { "http://localhost:" + host.getAddress().getPort() + "/feed.xml" }, new String[] { "t" },
					new String[] { "d" }, new String[] { "PODCAST_FEED" }).build();
			// A channel with only a title leaves the description and art URL empty, so the joined
			// line is "Bare" followed by two spaces.
			assertEquals("Bare  ", list.getTitle() + " " + list.getDescription() + " " + list.getArtUrl());
			// Each item is uri, title, description, artist, album, date, duration and type. The
			// album takes the channel title "Bare", and the itunes:duration 1:02:03 becomes 3723
			// seconds (3600 + 120 + 3).
			assertEquals("|http://localhost:8765/audio/a.mp3 Only a title   Bare  0 REMOTE_FILE"
					+ "|http://localhost:8765/audio/b.mp3    Bare  3723 REMOTE_FILE", PlaylistTest.items(list));
		} finally {
			host.stop(0);
		}
	}

	@Test
	public void moveToNextFollowsTheRepeatMode() {
		Playlist list = new Playlist.PlaylistExpander("Podcast21017/p", "T").setTracks(new String[] { "a", "b", "c" },
				new String[0], new String[0], new String[] { "ASSET", "ASSET", "ASSET" }).build();
		list.setCurrentIndex(1);
		list.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps an automatic advance on the same track but lets a manual one move on. At
		// the last track a manual move returns false, as does an automatic one with OFF, while
		// ALL_TRACKS wraps from 2 to 0.
		assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.moveToNext(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.moveToNext(Playlist.AdvanceMode.MANUAL));
		list.setRepeatMode(Playlist.RepeatMode.OFF);
		assertFalse(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
	}
}
