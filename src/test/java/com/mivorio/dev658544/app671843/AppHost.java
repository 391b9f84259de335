package com.mivorio.dev658544.app671843;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric as the app's host: hands the screens the services they bind, runs the intents the
 * app starts on its services, and gives MediaPlayer the host's media info (a minute per track,
 * prepared at once), since Robolectric's MediaPlayer plays nothing real.
 */
final class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bindable(new Intent("com.mivorio.dev658544.app671843.audio.action.START", null, app, AudioService.class));
		bindable(new Intent("com.mivorio.dev658544.app671843.AudioCache.action.START", null, app, AudioCacheService.class));
	}

	/** The running instance of a service of the app, created on first use. */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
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
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs until nothing is left to do: the started services' intents, then the main thread's tasks. */
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Service service = service(serviceClass(intent));
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				shadowOf(workerLooper((IntentService) service)).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Looper workerLooper(IntentService service) {
		try {
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			return (Looper) looper.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
