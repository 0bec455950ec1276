/*
 * load builds the status URL from the stream URL's scheme, host and port, reads the whole body and
 * parses it in the background. onPostExecute then reports to the listener on the main thread.
 * badHtml carries an unparsable page from load to onPostExecute, so a Listener hears onError
 * before onStatsLoaded.
 */
package com.gartefen.Joyce;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * Fetches scheme://host:port/7.html of a live stream's server and parses it. A failed fetch, or a page
 * that is not a status list, gives ShoutcastStats.empty(); such a page is first handed to a Listener's
 * onError with code -1.
 */
public class ShoutcastStatsTask extends MetadataTask<String, ShoutcastStats> {
	/** A stats listener that also hears of status pages that could not be parsed. */
	public interface Listener extends OnShoutcastStatsLoadedListener {
		void onError(String html, int responseCode);
	}

	private final OnShoutcastStatsLoadedListener listener;
	/**
	 * Set only when parse fails. An AsyncTask instance runs only once, so this never holds a page
	 * from an earlier fetch.
	 */
	private String badHtml;

	public ShoutcastStatsTask(OnShoutcastStatsLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	ShoutcastStats load(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// SHOUTcast v1 servers give the status page only to browser-like clients.
		HttpURLConnection c = NetworkUtils.openConnection(new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").toString(), null, Collections.singletonMap("User-Agent", "Mozilla/5.0"),
				10000, 10000);
		String html;
		try {
			// The \A delimiter makes next() return the whole body as one token, and an empty body
			// gives "".
			Scanner scanner = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
			html = scanner.hasNext() ? scanner.next() : "";
		} finally {
			c.disconnect();
		}
		ShoutcastStats stats = parse(html);
		if (stats == null) {
			badHtml = html;
		}
		return stats;
	}

	/**
	 * Parses CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
	 * which may be wrapped in HTML tags; the song title keeps its own commas. Null when the text is not
	 * such a list (fewer than seven fields, or a count that is not a number).
	 */
	static ShoutcastStats parse(String html) {
		// Tags are stripped first. The limit of 7 then keeps every comma after the sixth inside
		// the title, so "<body>12,1,40,100,9,128,Song, Live</body>" gives the title "Song, Live".
		// Each count is trimmed, but the title is not.
		String[] f = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (f.length < 7) {
			return null;
		}
		try {
			return new ShoutcastStats(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
					Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()),
					Integer.parseInt(f[5].trim()), f[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats result) {
		// An IOException in load leaves badHtml null, so in that case only onStatsLoaded is
		// called.
		if (badHtml != null && listener instanceof Listener) {
			((Listener) listener).onError(badHtml, -1);
		}
		listener.onStatsLoaded(result != null ? result : ShoutcastStats.empty());
	}
}
