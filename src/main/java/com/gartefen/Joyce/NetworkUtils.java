/*
 * Opens HTTP connections for feeds and downloads and streams response bodies to files.
 * openConnection follows redirects itself and turns error statuses into IOException; the
 * connection it returns is then checked with hasContentTypeIn or read by downloadToFile, which
 * disconnects it when done. Progress reaches the caller through a ProgressListener, throttled by
 * time.
 */
package com.gartefen.Joyce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP helpers for the downloader. */
public final class NetworkUtils {
	private static final int MAX_REDIRECTS = 5;
	private static final long PROGRESS_INTERVAL_MS = 250;

	private NetworkUtils() {
	}

	/** Receives download progress; onProgress returns true to stop the download. */
	public interface ProgressListener {
		void addTotalBytes(long amount);

		boolean onProgress(long progressBytes);
	}

	/**
	 * Opens url and waits for the response, following redirects also between http and https.
	 * acceptHeader and extraHeaders may be null. A status of 400 or more throws IOException.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URL location = new URL(url);
		for (int redirects = 0; ; redirects++) {
			final HttpURLConnection connection = (HttpURLConnection) location.openConnection();
			// Redirects are followed by this loop instead, since HttpURLConnection on its own does
			// not cross between http and https.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (extraHeaders != null) {
				for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			final int status = connection.getResponseCode();
			final String target = connection.getHeaderField("Location");
			// After MAX_REDIRECTS hops a further 3xx is no longer followed and is returned like a
			// success.
			if (status >= 300 && status < 400 && target != null && redirects < MAX_REDIRECTS) {
				connection.disconnect();
				// A relative Location such as /b.mp3 resolves against the current URL.
				location = new URL(location, target);
			} else if (status >= 400) {
				connection.disconnect();
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + location);
			} else {
				return connection;
			}
		}
	}

	/** Whether the response's MIME type (without parameters) is one of types, ignoring case. */
	public static boolean hasContentTypeIn(HttpURLConnection c, Collection<String> types) {
		final String contentType = c.getContentType();
		if (contentType == null) {
			return false;
		}
		// E.g. "audio/mpeg; charset=x" gives audio/mpeg.
		final String mime = contentType.split(";")[0].trim();
		for (String type : types) {
			if (mime.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the response body into a temporary file beside target and renames it to target when
	 * complete. A stop requested by the listener or a failure leaves no file at target.
	 */
	public static void downloadToFile(HttpURLConnection c, File target, ProgressListener listener) throws IOException {
		final File temp = new File(target.getPath() + ".part");
		boolean complete = false;
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
			// -1 when the length is unknown, in which case no total is reported.
			final int length = c.getContentLength();
			if (listener != null && length > 0) {
				listener.addTotalBytes(length);
			}
			final byte[] buffer = new byte[16384];
			long total = 0;
			long lastReport = 0;
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
				total += count;
				final long now = System.currentTimeMillis();
				// lastReport starts at 0, so the first chunk always reports; after that at most
				// one report per 250 ms, and only while data keeps arriving.
				if (listener != null && now - lastReport >= PROGRESS_INTERVAL_MS) {
					lastReport = now;
					if (listener.onProgress(total)) {
						// complete stays false, so finally deletes the partial file and the rename
						// below is skipped.
						return;
					}
				}
			}
			complete = true;
		} finally {
			c.disconnect();
			if (!complete) {
				temp.delete();
			}
		}
		// Reached only after try-with-resources has closed both streams, so the renamed file is
		// complete.
		if (!temp.renameTo(target)) {
			temp.delete();
			throw new IOException("Unable to rename " + temp + " to " + target);
		}
	}
}
