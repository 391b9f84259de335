/*
 * Stand-in for the remote side of the playlists: the servers that host their remote audio files,
 * their M3U lists and their live stream (a SHOUTcast-style server with its 7.html status page).
 * Those servers can't be had here, so this small HTTP server on localhost serves the same things:
 *
 *   /audio/NAME   a file of stubs/media (audio/mpeg)
 *   /lists/NAME   an M3U list of stubs/media
 *   /live         a live MP3 stream of silent frames, sent in real time until the client leaves
 *   /7.html       the stream's status: current,status,peak,max,unique,bitrate,song title
 *
 * Start it from the project's root:  java stubs/MediaServer.java [port]   (default 8642, the port
 * that the playlists' data in src/main/res/values/playlists.xml names).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;
	private static final String[] SONGS = {"Live Radio - Morning Show", "Live Radio - News", "Live Radio - Music"};
	/** One MPEG-1 layer III frame of silence: 128 kbit/s, 44.1 kHz, mono, 417 bytes, 26 ms. */
	private static final byte[] SILENT_FRAME = new byte[417];

	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0xC4;
	}

	private final Path media;
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peak = new AtomicInteger();
	private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
	private final long started = System.currentTimeMillis();

	MediaServer(Path media) {
		this.media = media;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		MediaServer server = new MediaServer(Paths.get(System.getProperty("media", "stubs/media")));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/audio/", exchange -> server.file(exchange, "audio/mpeg"));
		http.createContext("/lists/", exchange -> server.file(exchange, "audio/x-mpegurl"));
		http.createContext("/live", server::live);
		http.createContext("/7.html", server::status);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("Media stand-in on http://localhost:" + port + "/");
	}

	private void file(HttpExchange exchange, String type) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = media.resolve(path.substring(path.lastIndexOf('/') + 1)).normalize();
		if (!file.startsWith(media) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private void live(HttpExchange exchange) throws IOException {
		int now = listeners.incrementAndGet();
		peak.accumulateAndGet(now, Math::max);
		listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				out.write(SILENT_FRAME);
				out.flush();
				Thread.sleep(26);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left.
		} finally {
			listeners.decrementAndGet();
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		// The song here rotates through a fixed list once a minute, unlike a SHOUTcast server,
		// which reports the title its source sends.
		String song = SONGS[(int) ((System.currentTimeMillis() - started) / 60000 % SONGS.length)];
		// The stream status is always 1 here, whereas a SHOUTcast server reports whether a source
		// is connected.
		String line = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
				+ listenerAddresses.size() + "," + BITRATE + "," + song;
		send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
