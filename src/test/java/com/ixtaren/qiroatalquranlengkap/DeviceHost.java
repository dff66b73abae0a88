package com.ixtaren.qiroatalquranlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric, for the tests and the start: runs each service that the app
 * starts as one instance (as a device does), hands bindService the binders of the services that the
 * screens bind, decodes every data source as a track of a minute and the tags of the bundled WAV
 * tracks, and lets the main thread and the background work run until a condition holds.
 */
public class DeviceHost {

	/**
	 * 60000 ms, the length that every data source decodes as.
	 */
	public static final int TRACK_MILLIS = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, so repeated starts reach the same object.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Raised for each delivered intent, so start ids are 1, 2, 3, and so on across all services.
	 */
	private int startId;
	/** The cache's plain intent, which the screens only bind: Robolectric lists each bind as a start too. */
	private final Intent.FilterComparison cacheBind = new Intent.FilterComparison(new Intent(app, AudioCacheService.class));

	public DeviceHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// A bundled track reaches the decoder as the app package's file at the asset's offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try {
			// Robolectric lists every asset's path under ""
			for (String path : app.getAssets().list("")) {
				if (path.endsWith(".wav")) {
					registerTags(path);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Robolectric hands one binder to every bind, or one to an exact intent: the player's by default
		// (the screens bind it with their actions), the cache's to its plain intent.
		Intent cache = cacheBind.getIntent();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class).onBind(cache));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	/** A bundled track (its path under assets/) as the media shadows know it. */
	public DataSource asset(String path) throws IOException {
		// Built the same way as the transform above, so this matches the source the player
		// receives for the same asset.
		try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
			return DataSource.toDataSource("asset@" + file.getStartOffset());
		}
	}

	/** A WAV track's artist, album and year: its RIFF INFO list's IART, IPRD and ICRD. */
	private void registerTags(String path) throws IOException {
		ByteBuffer wav;
		try (InputStream in = app.getAssets().open(path)) {
			wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		}
		Map<String, Integer> keys = Map.of("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM, "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Starts at 12, past "RIFF", the file size and "WAVE". Each chunk is a 4-byte id and a
		// little-endian size, then data padded to even length: a size of 5 advances 8 + 5 + 1 =
		// 14. The walk stops when no full 8-byte header remains.
		for (int at = 12, size; at + 8 <= wav.limit(); at += 8 + size + (size & 1)) {
			size = wav.getInt(at + 4);
			if (chunk(wav, at, 4).equals("LIST") && chunk(wav, at + 8, 4).equals("INFO")) {
				// Subchunks start after the list's header and "INFO" (12 bytes) and must end
				// within the list's data, at + 8 + size.
				for (int sub = at + 12, length; sub + 8 <= at + 8 + size; sub += 8 + length + (length & 1)) {
					length = wav.getInt(sub + 4);
					Integer key = keys.get(chunk(wav, sub, 4));
					if (key != null) {
						// The stored text keeps its NUL terminator and padding, which are dropped.
						// Each tag is registered on the asset's data source.
						ShadowMediaMetadataRetriever.addMetadata(asset(path), key, chunk(wav, sub + 8, length).replace("\0", ""));
					}
				}
			}
		}
	}

	private static String chunk(ByteBuffer wav, int at, int length) {
		// Reads the wrapped file's backing array directly, so positions are offsets into the whole
		// file.
		return new String(wav.array(), at, length, StandardCharsets.US_ASCII);
	}

	/** The running instance of a service, created on first use. */
	public <T extends Service> T service(Class<T> type) {
		// Creates and initialises the service on first request only.
		return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
	}

	/** Delivers the intents that the app has started to their services; whether there was one. */
	private boolean deliverStartedServices() {
		boolean delivered = false;
		// Drains the whole queue. delivered turns true after any intent, even a skipped cache
		// bind.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
			if (cacheBind.equals(new Intent.FilterComparison(intent))) {
				continue;
			}
			try {
				// The target class comes from the intent's component; a name that is no class
				// fails the run.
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
		// A wall-clock deadline, since background threads run in real time. The 10 ms sleep gives
		// them time between polls.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			deliverStartedServices();
			// Runs whatever the background work has posted to the main thread.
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
		// An array so the lambda can count. Any started intent or pending main-thread task resets
		// it, and 20 quiet polls about 10 ms apart make roughly 200 ms.
		int[] quiet = {0};
		await(() -> {
			boolean busy = deliverStartedServices() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet[0] = busy ? 0 : quiet[0] + 1;
			// await's result is ignored, so settle also returns once the ten seconds run out.
			return quiet[0] >= 20;
		});
	}
}
