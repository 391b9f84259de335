/*
 * Robolectric tests of AudioCacheService with the services it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and of AudioCacheMap. Services are built
 * with ServiceController, and each intent the app starts is taken from the application's
 * started-service queue and handed on by hand, so every hop of a download, save or load is
 * explicit. Local broadcasts from both the cache and the downloader are collected in a list. await
 * idles the main looper until the wanted action arrives. A loopback server answers any path with
 * 1000 bytes, typed text/html for .html paths and audio/mpeg otherwise. Paths starting with /slow
 * send 3 of 4 MB and then wait on the release latch, which gives the cancel tests a download still
 * in progress.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by the app's action names, extra keys and service class names.
	 */
	private static final String P = "com.mivorio.dev658544.app671843.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main thread while the looper is idled, and read by find in
	 * arrival order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * started is counted down once the slow response has sent its first part; release lets it send
	 * the rest.
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Set on the server's thread, so it is volatile. It holds the Accept header of the latest
	 * request.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> acs;
	private ServiceController<FileDownloader> downloader;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// /slow… sends 3 of its 4 MB, then waits for release.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			boolean slow = path.startsWith("/slow");
			// 4 << 20 is 4194304 bytes for slow paths, of which 3 << 20 = 3145728 are written
			// before the pause.
			byte[] body = new byte[slow ? 4 << 20 : 1000];
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				int first = slow ? 3 << 20 : body.length;
				out.write(body, 0, first);
				out.flush();
				if (slow) {
					started.countDown();
					// The wait is bounded at ten seconds, so a test that never releases still lets
					// the handler finish.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(body, first, body.length - first);
			} catch (InterruptedException ex) {
				// The handler may only throw IOException, so an interrupt while waiting is wrapped
				// in one.
				throw new IOException(ex);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// DEFAULT is added so that broadcasts carrying that category still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created. Commands reach it later through send and startCommand.
		acs = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		// The LocalBroadcastManager outlives the test; its receivers must not.
		acs.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		release.countDown();
		server.stop(0);
	}

	/** An AudioCache action with FROM_URI, as the screens send it. */
	private void send(String action, String uri, PendingIntent autoplay) {
		// Explicit intent: the action picks the operation and the component makes it reach
		// AudioCacheService.
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		if (autoplay != null) {
			intent.putExtra(P + "extra.AUTOPLAY", true);
			intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		}
		acs.withIntent(intent).startCommand(0, 1);
	}

	/** The next intent the app started for the named service. */
	private Intent next(String service) {
		Intent intent;
		do {
			// Intents started for other services are consumed and dropped while the queue is
			// searched.
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(P + service));
		return intent;
	}

	/** Hands the next intent for FileDownloader to its one instance. */
	private void runDownloader() {
		Intent intent = next("FileDownloader");
		// One FileDownloader instance is kept for the whole test, so a later cancel intent reaches
		// the instance that is running the download.
		if (downloader == null) {
			downloader = Robolectric.buildService(FileDownloader.class, intent).create();
		}
		downloader.withIntent(intent).startCommand(0, 1);
	}

	private void run(Class<? extends android.app.Service> service) {
		Robolectric.buildService(service, next(service.getSimpleName())).create().startCommand(0, 1);
	}

	private Intent find(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + action)) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the main looper until the broadcast arrives. */
	private Intent await(String action) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds, before the test fails with the action's
		// name.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = find(action);
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action);
	}

	private File download(String uri, PendingIntent autoplay) throws InterruptedException {
		send("DOWNLOAD", uri, autoplay);
		runDownloader();
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
		// The DOWNLOADED broadcast carries the file's path under TO_PATH, and the caller checks
		// the file there.
		return new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void aDownloadEndsDownloadedWithItsFileInTheCache() throws Exception {
		String uri = base + "/a.mp3";
		File file = download(uri, null);
		AudioCacheService service = acs.get();
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertEquals(1000, file.length());
		assertEquals("audio/*", accept);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		assertTrue(service.isCached(uri));
		// Once the download ends, the service is no longer in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		// Asked again: already in the cache, so no download and no notification left behind.
		service.downloadFile(uri);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aRefusedContentTypeEndsInError() throws Exception {
		// The .html path is served as text/html, which the downloader refuses. The ERROR broadcast
		// names the uri under FILE, and no file is left behind.
		String uri = base + "/page.html";
		send("DOWNLOAD", uri, null);
		runDownloader();
		assertEquals(uri, await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(CacheItem.CacheState.ERROR, acs.get().getCacheItem(uri).state);
		assertFalse(new File(acs.get().getFilePath(uri)).exists());
	}

	@Test
	public void aCancelledDownloadEndsCancelledAndTheNextOneStillRuns() throws Exception {
		String slow = base + "/slow.mp3";
		send("DOWNLOAD", slow, null);
		runDownloader();
		// Waits until 3 MB have been sent, so the cancel lands during the transfer.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		acs.get().cancelDownload(slow);
		// Hands the cancel intent that cancelDownload started to the same downloader instance.
		runDownloader();
		// Releasing the server lets the cancelled response finish, so the next download below is
		// not kept waiting behind it.
		release.countDown();
		String next = base + "/b.mp3";
		File file = download(next, null);
		assertTrue(file.exists());
		assertEquals(CacheItem.CacheState.CANCELLED, acs.get().getCacheItem(slow).state);
		assertFalse(new File(acs.get().getFilePath(slow)).exists());
		// A cancelled download ends in CANCELLED, never in ERROR.
		assertNull(find("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void aCancelWithNoExtrasCancelsTheRunningDownload() throws Exception {
		String slow = base + "/slow.mp3";
		send("DOWNLOAD", slow, null);
		runDownloader();
		assertTrue(started.await(10, TimeUnit.SECONDS));
		// A CANCEL with no uri extra stops whatever is running. The start id 2 follows the
		// download's id 1.
		downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class))
				.startCommand(0, 2);
		// The state change reaches the service through the main looper, so it is idled before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, acs.get().getCacheItem(slow).state);
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = base + "/a.mp3";
		File file = download(uri, null);
		send("DELETE", uri, null);
		assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(acs.get().isCached(uri));
	}

	@Test
	public void cacheAndPlayHandsItsPendingIntentOnWhenTheDownloadFinishes() throws Exception {
		// The PendingIntent targets AudioService with the PLAY action. It must be sent only once
		// the download has finished.
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		download(base + "/a.mp3", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		assertEquals(play.getAction(), next("AudioService").getAction());
	}

	@Test
	public void theSavedCacheMapIsLoadedBackEqual() throws Exception {
		acs.get().selectFile("roundtrip.dat");
		String uri = base + "/a.mp3";
		String queued = base + "/q.mp3";
		// A QUEUED entry with no download is included, so the round trip covers entries that have
		// no file.
		acs.get().setItemState(queued, CacheItem.CacheState.QUEUED);
		download(uri, null);
		CacheItem saved = acs.get().getCacheItem(uri);
		// The finished download saves the map.
		run(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");

		// As after a restart: a new service, nothing registered.
		acs.destroy();
		// Registering null clears what the service's static registry holds for the file, as a
		// restart would.
		AudioCacheService.registerCache("roundtrip.dat", null);
		acs = Robolectric.buildService(AudioCacheService.class).create();
		acs.get().selectFile("roundtrip.dat");
		// A fresh service selecting the file starts the loader, and LOADED means the map has been
		// read back.
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.LOADED");
		CacheItem loaded = acs.get().getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
		assertTrue(loaded.saved);
		assertEquals(saved.fileName, loaded.fileName);
		assertEquals(CacheItem.CacheState.QUEUED, acs.get().getCacheItem(queued).state);
	}

	@Test
	public void aChangeWhileTheMapIsSavedIsSavedAfterIt() throws Exception {
		AudioCacheService service = acs.get();
		service.selectFile("inflight.dat");
		String first = base + "/a.mp3";
		String later = base + "/b.mp3";
		service.setItemState(first, CacheItem.CacheState.QUEUED);
		// Starts one save, whose saver is then run synchronously on the test thread.
		acs.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		// The saver writes the map; its SAVED reply waits on the main looper.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next("AudioCacheSaver"));
		// The short sleep and the state change land while SAVED still waits on the main looper,
		// that is, after the map was written.
		Thread.sleep(5);
		service.setItemState(later, CacheItem.CacheState.QUEUED);
		await("AudioCache.broadcast.SAVED");
		// ONLY_IF_CHANGED still writes here, because the change came in after the first save.
		// Loading from disk then shows the later entry.
		acs.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
				.putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next("AudioCacheSaver"));
		assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.load(app, "inflight.dat").getState(later));
	}

	@Test
	public void aDestroyedServiceHearsNoMoreFromTheMapsItSelected() {
		acs.get().selectFile("one.dat");
		acs.get().selectFile("two.dat");
		acs.destroy();
		acs = Robolectric.buildService(AudioCacheService.class).create();
		broadcasts.clear();
		// getCache reaches the map statically. A change on a map selected by the destroyed service
		// must not broadcast STATUS_CHANGE.
		AudioCacheService.getCache("one.dat").setState(base + "/a.mp3", CacheItem.CacheState.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(find("AudioCache.broadcast.STATUS_CHANGE"));
	}

	@Test
	public void aFailedDownloadForTheFileSelectedBeforeStillEndsTheNotification() throws Exception {
		AudioCacheService service = acs.get();
		service.selectFile("before.dat");
		String uri = base + "/page.html";
		service.downloadFile(uri);
		// The selected file changes while the download is in progress, before the downloader runs.
		service.selectFile("after.dat");
		runDownloader();
		await("FileDownloader.broadcast.ERROR");
		// The failed download still clears the pending entry and stops the foreground, even though
		// another file is selected now.
		assertFalse(service.isPending(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService service = acs.get();
		service.selectFile("first.dat");
		String uri = base + "/a.mp3";
		service.downloadFile(uri);
		// Another screen selects its cache file before the download ends.
		service.selectFile("second.dat");
		runDownloader();
		await("FileDownloader.broadcast.DOWNLOADED");
		// The updater records the download in the map selected when it began, as loading first.dat
		// from disk shows.
		run(AudioCacheUpdater.class);
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
		assertTrue(first.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
		assertEquals(path, first.getFilePath(uri));
	}

	@Test
	public void aFullMapDropsItsEldestItemAndDeletesItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The map holds at most 2 items, and the listener records each deleted key followed by its
		// success flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
		// The calls on "a" make one item with a real file. "b" makes two, and "c" makes three,
		// which drops "a" as the eldest and deletes its file.
		map.setFileName("a", map.generateFileName("a"));
		File file = new File(map.getFilePath("a"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setSaved("a", true);
		map.setState("b", CacheItem.CacheState.QUEUED);
		map.setState("c", CacheItem.CacheState.QUEUED);
		assertFalse(map.hasItem("a"));
		assertFalse(file.exists());
		// A single deletion, of "a", that succeeded, recorded as "atrue".
		assertEquals(java.util.Arrays.asList("atrue"), deleted);
	}
}
