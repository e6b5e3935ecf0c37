package fr.hk.cat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric, which only records the services an app starts
 * or binds: runs each of them as the real class, one instance per service, lets IntentService and
 * AsyncTask work finish, gives MediaPlayer each source's length, and mounts external storage.
 */
final class Host {

	/** Length of every track MediaPlayer opens; the bundled tones last two seconds. */
	static final int TRACK_MILLIS = 2000;

	/**
	 * One controller per service class, as Android runs one instance per service.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static final List<ActivityController<Audio47788>> screens = new ArrayList<>();
	/** The application of the test that launched last. */
	private static Application application;
	private static PausedExecutorService asyncTasks;
	/** Each service's last start id, counted per service as Android does. */
	private static final Map<Class<?>, Integer> startIds = new HashMap<>();
	/** Intents the app only binds with, which Robolectric records as started too. */
	private static final List<Intent> bindIntents = new ArrayList<>();

	private Host() {}

	static ActivityController<Audio47788> launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Starts the player screen with the given intent, as the launcher does, and lets all that it
	 * starts finish.
	 */
	static ActivityController<Audio47788> launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Each test gets a new Application; the first launch in a test clears what the previous
		// test left.
		if (app != application) {
			closePreviousTest();
			application = app;
		}
		// Static state is reset, so each launch reads the files again.
		Audio47788_PlaylistManager.setLoadedPlaylist(null);
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Audio47788_cache.dat", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		asyncTasks = new PausedExecutorService();
		// AsyncTasks queue here and run only inside settle.
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		bindIntents.clear();
		bindIntents.add(new Intent("fr.hk.cat.audio.action.START", null, app, AudioService.class));
		bindIntents.add(new Intent(app, AudioCacheService.class));
		// These are only bound; settle skips them when Robolectric records them as started.
		for (Intent bindIntent : bindIntents) {
			bindable(bindIntent);
		}
		// Bindable too, but not listed, so a started PLAY still runs.
		bindable(new Intent("fr.hk.cat.audio.action.PLAY", null, app, AudioService.class));
		ActivityController<Audio47788> controller = Robolectric.buildActivity(Audio47788.class, intent.setClass(app, Audio47788.class)).setup();
		screens.add(controller);
		settle();
		return controller;
	}

	/**
	 * Closes the screens and services an earlier test left open, as Android would, so that their
	 * receivers hear no more broadcasts; what they start while closing is dropped.
	 */
	private static void closePreviousTest() {
		for (ActivityController<Audio47788> screen : screens) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop();
			}
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		screens.clear();
		services.clear();
		startIds.clear();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	private static void bindable(Intent intent) {
		Service service = service(intent);
		// bindService for this intent returns the service's own binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/**
	 * The running instance of the intent's service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Intent intent) {
		Class<? extends Service> serviceClass;
		try {
			// The intent must name a component; a null getComponent() throws here.
			serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, intent).create();
			services.put(serviceClass, controller);
		}
		return (T)controller.get();
	}

	/**
	 * Runs what the app started until nothing is left to do, without moving the clock.
	 */
	static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		boolean worked = true;
		while (worked) {
			worked = false;
			// Each pass can start work for another stage, so the loop repeats until a whole pass
			// found none.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (!isBindIntent(intent)) {
					Service service = service(intent);
					// Start ids count from 1, per service class.
					int startId = startIds.merge(service.getClass(), 1, Integer::sum);
					service.onStartCommand(intent, 0, startId);
				}
				worked = true;
			}
			for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
				Service service = controller.get();
				if (service instanceof IntentService) {
					Looper looper = serviceLooper((IntentService)service);
					if (!shadowOf(looper).isIdle()) {
						shadowOf(looper).idle();
						worked = true;
					}
					// Destroyed once it stopped itself or stopSelf named the latest start id, as
					// an IntentService does after its last intent.
					if (shadowOf(service).isStoppedBySelf() || shadowOf(service).getStopSelfId() == startIds.get(service.getClass())) {
						controller.destroy();
						services.remove(service.getClass());
					}
				}
			}
			// runAll returns how many tasks ran.
			worked |= asyncTasks.runAll() > 0;
			worked |= !shadowOf(Looper.getMainLooper()).isIdle();
		}
	}

	/**
	 * Moves the clock on, running what falls due, such as the end of a track.
	 */
	static void advance(long millis) {
		// Steps of at most 100 ms, settling after each, so work due in between runs near its time.
		// Example: 250 ms runs as 100, 100 and 50.
		for (long step = 0; step < millis; step += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
			settle();
		}
	}

	private static boolean isBindIntent(Intent intent) {
		for (Intent bindIntent : bindIntents) {
			if (bindIntent.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	private static Looper serviceLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper)field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
