/*
 * Every service instance lives in one map keyed by class name, so a screen binding a service and
 * an intent started on it reach the same object. The constructor must run before any screen is
 * built. It sets the AsyncTask executor, mounts storage, sets the media info and registers both
 * services for binding. Tests call run() after each action to drain started services and
 * main-thread work, and serve() when they need a url. stop() closes the server if one was made.
 */
package com.mivorio.dev658544.app671843;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Robolectric as the app's host: hands the screens the services they bind, runs the intents the
 * app starts on its services, runs AsyncTasks' background work at once, and gives MediaPlayer the
 * host's media info (a minute per track, prepared at once), since Robolectric's MediaPlayer plays
 * nothing real. serve() stands in for the
 * media servers.
 */
final class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;
	private HttpServer server;
	/** The intents the app started on its services, in order. */
	final List<Intent> started = new ArrayList<>();

	AppHost() {
		// Background work runs on the calling thread, so an AsyncTask finishes inside the call
		// that executes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a length of 60000 ms and a preparation delay of 0 ms, so preparing
		// completes without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A bind intent with this action and component is answered with the binder of the instance
		// that service() keeps.
		bindable(new Intent("com.mivorio.dev658544.app671843.audio.action.START", null, app, AudioService.class));
		bindable(new Intent("com.mivorio.dev658544.app671843.AudioCache.action.START", null, app, AudioCacheService.class));
	}

	/** Answers GET path on a loopback server of the test's own; returns the path's url. */
	String serve(String path, String type, byte[] body) throws IOException {
		if (server == null) {
			// Port 0 lets the system choose a free port; the server is made once and reused for
			// every path.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.start();
		}
		try {
			// removeContext throws IllegalArgumentException for a path with no context, so serving
			// a path again replaces its old body.
			server.removeContext(path);
		} catch (IllegalArgumentException notServedYet) {
			// Served now for the first time.
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The body's length is sent as a fixed Content-Length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A screen's current time's visibility at each of the next two ticks of its blink. */
	static List<Integer> blinks(Activity screen) {
		List<Integer> seen = new ArrayList<>();
		for (int tick = 0; tick < 2; tick++) {
			// Each tick advances the main looper's clock by 500 ms and runs whatever falls due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	/** The running instance of a service of the app, created on first use. */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			// create() runs onCreate once; later lookups return the same instance.
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return type.cast(service);
	}

	private void bindable(Intent intent) {
		Service service = service(serviceClass(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			// A component class that cannot be loaded fails the test outright.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs until nothing is left to do: the started services' intents, then the main thread's tasks. */
	void run() {
		// Idling the main looper first lets pending screen work make its startService calls before
		// the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			Service service = service(serviceClass(intent));
			// startId rises by one per intent over the host's life: 1, 2, 3 and so on.
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				// IntentService hands the intent to its own worker looper, so that looper is idled
				// to run onHandleIntent now.
				shadowOf(workerLooper((IntentService) service)).idle();
			}
			// The main looper then runs what the service posted back, which may start further
			// services for the next pass of the loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Looper workerLooper(IntentService service) {
		try {
			// Reads IntentService's private worker looper field by reflection; if the field is
			// missing, the test fails.
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			return (Looper) looper.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
