/*
 * Serves stubs/host/www over loopback HTTP: start binds once and ignores repeat calls until stop
 * frees the port, and each request outside that folder or naming no regular file gets 404.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in for the podcast host the app's feeds and episodes live on, which can't be had here: an
 * HTTP server on 127.0.0.1:8765 serving the files of stubs/host/www – the RSS feeds
 * (/Podcast21017/feed.xml, /Podcast18907/feed.xml), their episodes (/audio/*.mp3), a SHOUTcast
 * status page (/7.html) and /live, an audio stream whose server's /7.html is that page.
 */
public final class PodcastHost {
	public static final int PORT = 8765;
	private static final Path ROOT = Path.of("stubs/host/www").toAbsolutePath();
	/** Content type by file extension; anything else (.mp3, live) is audio/mpeg. */
	private static final Map<String, String> TYPES =
			Map.of("xml", "application/rss+xml", "html", "text/html", "png", "image/png");
	private static HttpServer server;

	public static synchronized void start() {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", PodcastHost::serve);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		String name = file.getFileName().toString();
		String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "audio/mpeg");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("Podcast host on http://localhost:" + PORT + "/ serving " + ROOT);
	}
}
