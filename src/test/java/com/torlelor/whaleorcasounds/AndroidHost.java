package com.torlelor.whaleorcasounds;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// Does the device's part of running the app that Robolectric leaves out: delivers started and bound
// services to one instance of each Service, mounts external storage, grants what the user would grant,
// stands in for the media decoder, and runs the main looper and background work until idle.
public class AndroidHost {
	// MP3 Layer III bitrates (kbit/s) by header index: MPEG-1, then MPEG-2 and 2.5
	private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private Application app;
	private Activity activity;
	private final Set<String> serviceNames = new HashSet<>();
	/**
	 * One instance per service class name, shared by starts and binds and created on first use.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * The last start id given to each service name.
	 */
	private final Map<String, Integer> startIds = new HashMap<>();
	private final Set<Intent> binds = new HashSet<>(); // Intent has identity equality
	/**
	 * Start offset in the apk mapped to asset name; only assets that openFd can open get an entry.
	 */
	private final Map<Long, String> assetsByOffset = new HashMap<>();

	// Starts the app from its launcher intent, as the device would
	public Activity launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The user grants every permission the app asks for, and lets it modify system settings
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		for (ServiceInfo s : info.services) {
			serviceNames.add(s.name);
		}
		// Both must be in place before setup() below, since the activity may bind or open media
		// while it is created.
		installDecoder();
		deliverBinds();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Lets the binds and service starts made during create and resume run before the caller
		// looks.
		settle();
		return activity;
	}

	public Activity activity() {
		return activity;
	}

	// The running instance of a Service, null until it is started or bound
	public <T extends Service> T service(Class<T> cls) {
		return cls.cast(services.get(cls.getName()));
	}

	/**
	 * The first start or bind runs onCreate; later calls get the same instance.
	 */
	private Service serviceNamed(String name) throws Exception {
		Service service = services.get(name);
		if (service == null) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
			services.put(name, service);
		}
		return service;
	}

	// Robolectric looks up each bind's binder by Intent.filterEquals in this map (and records the bind as a
	// started service): fill it at lookup with the service's own onBind binder, and note the bind
	private void deliverBinds() throws Exception {
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		// The private field is found by name, so getDeclaredField throws if Robolectric renames
		// it.
		Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
		field.setAccessible(true);
		field.set(instrumentation, new HashMap<Object, Object>() {
			@Override
			public Object getOrDefault(Object key, Object defaultValue) {
				Intent intent = ((Intent.FilterComparison)key).getIntent();
				ComponentName component = intent.getComponent();
				// Only services the manifest declares; any other bind gets what Robolectric was
				// given.
				if (component != null && serviceNames.contains(component.getClassName())) {
					// Noted so deliverStarts drops the start record for this exact Intent object.
					binds.add(intent);
					// onBind runs only on the first lookup for an intent; later binds that
					// filterEquals it reuse that binder.
					if (!containsKey(key)) {
						try {
							shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, serviceNamed(component.getClassName()).onBind(intent));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				}
				return super.getOrDefault(key, defaultValue);
			}
		});
	}

	// Passes each started intent to its service's onStartCommand; true if there was any
	boolean deliverStarts() throws Exception {
		boolean any = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			any = true;
			// A start record made by a bind: not passed to onStartCommand, but still counted as
			// work.
			if (binds.remove(intent)) {
				continue;
			}
			// Implicit service intents are rejected, as the platform does.
			if (intent.getComponent() == null) {
				throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
			}
			String name = intent.getComponent().getClassName();
			Service service = serviceNamed(name);
			// Start ids count from 1 for each service; merge returns the new count, so a service's
			// third start gets 3.
			service.onStartCommand(intent, 0, startIds.merge(name, 1, Integer::sum));
		}
		return any;
	}

	// Runs the main looper, service starts, background loopers and AsyncTasks until all stay idle
	public void settle() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		// Gives up after 60 s of wall time, so work that never stops can't hang the test.
		long end = System.currentTimeMillis() + 60000;
		// Done only after three passes in a row find nothing to do, because work run in one pass
		// can post more that only the next pass sees.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
			main.idle();
			boolean busy = deliverStarts();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// The main looper was idled above; loopers whose thread has ended are skipped.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			// Background work counts as busy while AsyncTask's pool is running or queueing tasks,
			// or while the serial executor's private mActive holds a task.
			busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !main.isIdle()
					|| ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
			quiet = busy ? 0 : quiet + 1;
			// Gives real background threads wall time to run between passes.
			Thread.sleep(10);
		}
	}

	// Lets the given seconds of device time pass, in small steps
	public void waitSeconds(double seconds) throws Exception {
		// Steps of at most 100 ms, settling after each; e.g. 0.25 s is steps of 100, 100 and 50
		// ms. A value of zero or less does nothing.
		for (long ms = Math.round(seconds * 1000); ms > 0; ms -= 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
			settle();
		}
	}

	// Media decoder stand-in: a source plays for the duration its MP3 frames give; one it can't read fails
	private void installDecoder() throws Exception {
		// Asset descriptors all point into the apk: know each asset by its offset there
		for (String name : app.getAssets().list("")) {
			// Folders and compressed assets throw here and get no entry, so media opened from them
			// fails.
			try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
				assetsByOffset.put(fd.getStartOffset(), name);
			} catch (Exception e) {
				// a folder, or a compressed file
			}
		}
		// The string is the source key: a known offset becomes "asset:name", and any other
		// descriptor becomes "fd@offset", which duration can't open.
		DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.containsKey(offset) ? "asset:" + assetsByOffset.get(offset) : fd + "@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			int duration = duration(ReflectionHelpers.getField(source, "dataSource"));
			// Sources that can't be read get no media info, which is how they fail.
			return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
		});
	}

	// The duration in ms of an asset, http(s) URL or file, -1 when it can't be read as MP3 audio
	private int duration(String source) {
		try {
			byte[] bytes;
			if (source.startsWith("asset:")) {
				// 6 is the length of "asset:".
				try (InputStream in = app.getAssets().open(source.substring(6))) {
					bytes = in.readAllBytes();
				}
			} else if (source.startsWith("http:") || source.startsWith("https:")) {
				HttpURLConnection connection = (HttpURLConnection)new URL(source).openConnection();
				// A server that doesn't answer gives -1 within seconds instead of stalling settle.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				String type = connection.getContentType();
				// Only a 200 with an audio/ content type counts, so an HTML page or a 404 fails.
				if (connection.getResponseCode() != 200 || type == null || !type.startsWith("audio/")) {
					return -1;
				}
				try (InputStream in = connection.getInputStream()) {
					// At most 8 MiB (8 << 20) is read, and the duration counts only those bytes.
					bytes = in.readNBytes(8 << 20);
				}
			} else {
				// A file: URI is reduced to its path; anything else is taken as a path as it
				// stands.
				bytes = Files.readAllBytes(new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source).toPath());
			}
			return mp3Duration(bytes);
		} catch (Exception e) {
			return -1;
		}
	}

	// Constant bitrate: audio bytes (after the ID3v2 tag, before the ID3v1 tag) * 8 / first frame's bitrate
	static int mp3Duration(byte[] b) {
		int start = 0;
		int end = b.length;
		if (end >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			// The ID3v2 size is four 7-bit bytes plus the 10-byte header; e.g. size bytes 0, 0, 2,
			// 1 give 10 + 256 + 1 = 267.
			start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		}
		// ID3v1 is a fixed 128-byte trailer that begins with TAG.
		if (end - start >= 128 && b[end - 128] == 'T' && b[end - 127] == 'A' && b[end - 126] == 'G') {
			end -= 128;
		}
		// Only the first frame is used. If the tag size points past the end, nothing is found and
		// the result is -1.
		for (int i = start; i + 3 < end; i++) {
			int version = (b[i + 1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
			int index = (b[i + 2] >> 4) & 15;
			// Frame sync, a Layer III frame with a valid bitrate
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0 && version != 1 && ((b[i + 1] >> 1) & 3) == 1 && index != 0 && index != 15) {
				// Bytes * 8 / kbit/s gives ms; e.g. 82944 bytes at 128 kbit/s is 5184 ms. The 8L
				// keeps large sizes from overflowing int.
				return (int)((end - i) * 8L / (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[index]);
			}
		}
		return -1;
	}

	// Robolectric keeps shown dialogs in its own map, prepared once and lost on recreate: hand managed
	// dialogs back to the framework, as a device does (prepared on every show, kept with the screen)
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// @Direct calls Activity's own method and skips this shadow, so the framework's
			// managed dialog code runs.
			return reflector(Real.class, real).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, real).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Real {
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void removeDialog(int id);
		}
	}
}
