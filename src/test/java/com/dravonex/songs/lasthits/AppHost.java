/*
 * Stands in for the Android system in Robolectric tests. app() resets static state when a new
 * test's Application appears, service() keeps one instance per service class, and bindable() wires
 * an intent so bindService reaches that instance. runUntil drives the main looper, delivers
 * started-service intents through onStartCommand and idles background loopers, so tests call it or
 * settle after actions that start work. serve() gives tests a local HTTP server.
 */
package com.dravonex.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host in tests, as Android would be: it creates the services the app starts or binds,
 * hands them their intents and runs the main looper. Also a small HTTP server on 127.0.0.1.
 */
final class AppHost {
	/**
	 * Created services by class; cleared on a new test and on each launch, so services are created
	 * afresh then.
	 */
	static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Intents registered for binding; runUntil skips these when they appear among started
	 * services.
	 */
	private static final List<Intent> binds = new ArrayList<>();
	/**
	 * Rising start id passed to onStartCommand; it is never reset between tests.
	 */
	private static int startId;
	private static Application owner;

	private AppHost() {
	}

	/** The app; on a new test's first call, the last test's services and app statics are dropped. */
	static Application app() {
		final Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a fresh Application, so a changed instance marks a new test;
		// static caches are reset then because they outlive the test.
		if (owner != app) {
			owner = app;
			services.clear();
			binds.clear();
			Audio573046_PlaylistManager.setCurrentPlaylist(null);
			clearStatic(LocalBroadcastManager.class, "mInstance");
			clearStatic(AudioCacheService.class, "audioCacheMaps");
		}
		return app;
	}

	private static void clearStatic(final Class<?> cls, final String name) {
		try {
			final Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The one running instance of a service, created on first use as Android does. */
	static <T extends Service> T service(final Class<T> cls) {
		// Built and given onCreate on first request; later calls return the same object.
		return cls.cast(services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get()));
	}

	/** Lets bindService with this intent reach the real service. */
	static void bindable(final Class<? extends Service> cls, final Intent intent) {
		binds.add(intent);
		// bindService then returns the real service's onBind binder for this intent, so clients
		// connect to the instance service() returns.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), service(cls).onBind(intent));
	}

	/** Starts the launcher screen as the launcher does, with the services it binds, and settles. */
	static ActivityController<Audio573046> launch(final Intent extras) {
		services.clear();
		binds.clear();
		for (final String action : new String[] { "START", "PLAY" })
			bindable(AudioService.class, new Intent("com.dravonex.songs.lasthits.audio.action." + action, null, app(), AudioService.class));
		bindable(AudioCacheService.class, new Intent(app(), AudioCacheService.class));
		// PLAY intents are both bound and started, so they leave binds and runUntil delivers them
		// as commands; START stays bind-only.
		binds.removeIf(b -> b.getAction() != null && b.getAction().endsWith(".PLAY")); // PLAY is also started
		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), Audio573046.class);
		if (extras != null)
			launch.putExtras(extras);
		final ActivityController<Audio573046> c = Robolectric.buildActivity(Audio573046.class, launch).setup();
		settle();
		return c;
	}

	/**
	 * Runs the main looper, started services and background loopers until done holds, or until
	 * nothing is left to run when done is null.
	 */
	static boolean runUntil(final BooleanSupplier done) {
		// At most 400 rounds with a 20 ms sleep each; with no condition it returns true after ten
		// rounds in a row with nothing run, and false when rounds run out or the thread is
		// interrupted.
		for (int quiet = 0, round = 0; round < 400; round++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric lists bound intents with the started ones; a bind starts no command.
			for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; busy = true)
				if (binds.stream().noneMatch(intent::filterEquals))
					deliver(intent);
			for (final Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			if (done != null && done.getAsBoolean())
				return true;
			quiet = busy ? 0 : quiet + 1;
			if (done == null && quiet >= 10)
				return true;
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	static void settle() {
		runUntil(null);
	}

	@SuppressWarnings("unchecked")
	private static void deliver(final Intent intent) {
		try {
			// Sends the intent to the service's one instance, creating it if needed, with a new
			// start id.
			service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
		} catch (final ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a file into the app's files folder, e.g. a saved playlist. */
	static void writeFile(final String name, final String text) throws IOException {
		try (FileOutputStream out = app().openFileOutput(name, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** An HTTP server on 127.0.0.1 answering each path with the given content type and body. */
	static HttpServer serve(final Map<String, Object[]> pages) throws IOException {
		// Port 0 picks a free port; tests read it from the returned server's address.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final Object[] page = pages.get(exchange.getRequestURI().getPath());
			final byte[] body = page == null ? new byte[0] : (byte[]) page[1];
			if (page != null)
				exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
			// Unknown paths get 404; a length of -1 sends no body, used when the body is empty.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
