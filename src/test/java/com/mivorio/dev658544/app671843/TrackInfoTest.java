/*
 * Runs the three metadata readers against real inputs: MetadataLoader against a status page,
 * AssetInfoLoader against a bundled asset, and LocalMetadataTask against an HTTP URL or a file
 * URI. Before each test a loopback HttpServer starts, serving page at /7.html and the raw asset
 * bytes at /chime.mp3. After each test the server stops. Every callback appends one string to
 * heard, and each test compares heard as a whole, so both the order and the number of callbacks
 * count. finish drives each AsyncTask until it ends, running its main-thread posts on the way.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The same asset is read twice: as raw bytes from src/main/assets, and through the app's
	 * AssetManager.
	 */
	private static final String TAGGED = "audio/short_chime.mp3";
	/** Its tags' bytes: the header's 10 and the 76 it gives as the tags' size. */
	private static final int TAGS = 86;

	/**
	 * These bytes are served whole at /chime.mp3 and written without their tags for the untagged
	 * case.
	 */
	private final byte[] tagged;
	private final List<String> heard = new ArrayList<>();
	/**
	 * The handler counts this down as soon as a status request arrives, so the cancel test knows
	 * the load is in flight.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * A held handler waits on this for at most 5 seconds; the cancel test and stop() both release
	 * it.
	 */
	private final CountDownLatch released = new CountDownLatch(1);
	/**
	 * Both fields are volatile because the server's thread reads them while the test thread sets
	 * them.
	 */
	private volatile String page;
	private volatile boolean hold;
	private HttpServer server;
	private String base;

	private final MetadataLoader.ResultListener stream = new MetadataLoader.ResultListener() {
		@Override
		public void onMetadataLoaded(AudioMetadata m) {
			// The title keeps its own commas: for "3,1,5,32,4,128,Morning Show, Part 1" the test
			// expects the title "Morning Show, Part 1" and the six numbers [3, 1, 5, 32, 4, 128].
			heard.add(m.getTitle() + ": " + Arrays.asList(m.currentListeners, m.status, m.peakListeners,
					m.maxListeners, m.uniqueListeners, m.bitrate));
		}

		@Override
		public void onMetadataError(String response, int code) {
			// The test expects code -3 together with the whole page for a body that is not in the
			// status format.
			heard.add(code + " " + response);
		}
	};

	public TrackInfoTest() throws Exception {
		// The path is relative, so the tests must run from the project root.
		tagged = Files.readAllBytes(Paths.get("src/main/assets", TAGGED));
	}

	private void tags(PlaylistInfo info) {
		// A null result is recorded as a null entry, so "no tags" can be asserted in order.
		heard.add(info == null ? null : info.artist + "|" + info.album + "|" + info.year);
	}

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			requested.countDown();
			try {
				if (hold) {
					// The await's result is ignored, so after 5 seconds the page is sent anyway.
					released.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// page is read when the request arrives, so each test sets it before execute.
			send(exchange, page.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/chime.mp3", exchange -> send(exchange, tagged));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@After
	public void stop() {
		// Releasing first keeps a still-held handler from sitting out its 5-second wait.
		released.countDown();
		server.stop(0);
	}

	/** Waits for the task's background work, then runs what it posts to the main thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// The loop runs at most 1000 rounds of 5 ms, about 5 seconds; it never fails on its own,
		// and a task that has not finished shows up in the assertion that follows.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theLiveLoaderGivesTheStatusOnTheStreamsServer() throws Exception {
		page = "<html><body>3,1,5,32,4,128,Morning Show, Part 1</body></html>";
		// The test requests the stream's /live URL, yet only /7.html is served, so the loader is
		// expected to fetch the status page of the stream's server.
		finish(new MetadataLoader(stream).execute(base + "/live"));
		page = "<html><body>Stream not found</body></html>";
		// This body has none of the comma-separated fields, so the test expects the error
		// callback.
		finish(new MetadataLoader(stream).execute(base + "/live"));
		assertEquals(Arrays.asList("Morning Show, Part 1: [3, 1, 5, 32, 4, 128]", "-3 " + page), heard);
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		page = "<html><body>3,1,5,32,4,128,Song</body></html>";
		hold = true;
		MetadataLoader loader = new MetadataLoader(stream);
		loader.execute(base + "/live");
		// Cancelling only after the request has reached the server makes the cancel hit a running
		// load.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		loader.cancel(true);
		// Releasing the held handler lets the background request end, so the task can reach
		// FINISHED.
		released.countDown();
		finish(loader);
		// The test expects no callback of either kind once the task has been cancelled.
		assertTrue(heard.isEmpty());
	}

	@Test
	public void theAssetReaderGivesTheTagsOfABundledFile() throws Exception {
		finish(new AssetInfoLoader(this::tags).execute(RuntimeEnvironment.getApplication().getAssets().openFd(TAGGED)));
		// The same file from its first byte after the tags.
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(TAGGED);
		// A descriptor over the same file that starts 86 bytes later and is 86 bytes shorter
		// presents the audio without its tags, and the test expects null.
		finish(new AssetInfoLoader(this::tags).execute(new AssetFileDescriptor(file.getParcelFileDescriptor(),
				file.getStartOffset() + TAGS, file.getLength() - TAGS)));
		assertEquals(Arrays.asList("Bell Works|Signals|2021", null), heard);
	}

	@Test
	public void theUriReaderGivesTheTagsOfARemoteFile() throws Exception {
		finish(new LocalMetadataTask(this::tags).execute(base + "/chime.mp3"));
		File untagged = File.createTempFile("untagged", ".mp3");
		untagged.deleteOnExit();
		// These are the same bytes minus the 86 bytes of tags, read through a file: URI, with null
		// expected again.
		Files.write(untagged.toPath(), Arrays.copyOfRange(tagged, TAGS, tagged.length));
		finish(new LocalMetadataTask(this::tags).execute(untagged.toURI().toString()));
		assertEquals(Arrays.asList("Bell Works|Signals|2021", null), heard);
	}
}
