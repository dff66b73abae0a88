package com.ixtaren.qiroatalquranlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part under Robolectric, for the tests and the start: runs each service that the app
 * starts as one instance (as a device does), hands bindService the binders of the services that the
 * screens bind, decodes every data source as a track of a minute, and lets the main thread and the
 * background work run until a condition holds.
 */
public class DeviceHost {

	public static final int TRACK_MILLIS = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	public DeviceHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		for (Class<? extends Service> bound : java.util.List.of(AudioService.class, AudioCacheService.class)) {
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound),
					service(bound).onBind(new Intent(app, bound)));
		}
	}

	/** The running instance of a service, created on first use. */
	public <T extends Service> T service(Class<T> type) {
		return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
	}

	/** Delivers the intents that the app has started to their services; whether there was one. */
	private boolean deliverStartedServices() {
		boolean delivered = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("No such service: " + intent, e);
			}
		}
		return delivered;
	}

	/** Runs the app's work until the condition holds, for at most ten seconds; whether it holds. */
	public boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return condition.getAsBoolean();
			}
		}
	}

	/** Runs the app's work until nothing has been started or posted for a fifth of a second. */
	public void settle() {
		int[] quiet = {0};
		await(() -> {
			boolean busy = deliverStartedServices() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet[0] = busy ? 0 : quiet[0] + 1;
			return quiet[0] >= 20;
		});
	}
}
