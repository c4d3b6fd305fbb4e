package com.dravonex.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's host in tests, as Android would be: it creates the services the app starts or binds,
 * hands them their intents and runs the main looper. Also a small HTTP server on 127.0.0.1.
 */
final class AppHost {
	static final Map<Class<?>, Service> services = new HashMap<>();
	private static int startId;

	private AppHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The running service of that class, created (and made bindable) on first use. */
	static <T extends Service> T service(final Class<T> cls) {
		Service s = services.get(cls);
		if (s == null) {
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
			shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), s.onBind(new Intent(app(), cls)));
		}
		return cls.cast(s);
	}

	/** Starts the launcher screen as Android does, with its bound services, and settles. */
	static ActivityController<Audio573046> launch(final Intent intent) {
		services.clear();
		service(AudioService.class);
		service(AudioCacheService.class);
		final ActivityController<Audio573046> c = Robolectric.buildActivity(Audio573046.class, intent).setup();
		settle();
		return c;
	}

	/** Runs the main looper and delivers started services until done holds; false on time-out. */
	static boolean runUntil(final BooleanSupplier done, final long timeoutMillis) {
		final long end = System.currentTimeMillis() + timeoutMillis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null)
				deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Runs until the background work the app started has had time to finish. */
	static void settle() {
		final long quietUntil = System.currentTimeMillis() + 700;
		runUntil(() -> System.currentTimeMillis() > quietUntil, 5000);
	}

	@SuppressWarnings("unchecked")
	private static void deliver(final Intent intent) {
		try {
			final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(cls).onStartCommand(intent, 0, ++startId);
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
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final Object[] page = pages.get(exchange.getRequestURI().getPath());
			final byte[] body = page == null ? new byte[0] : (byte[]) page[1];
			if (page != null)
				exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
