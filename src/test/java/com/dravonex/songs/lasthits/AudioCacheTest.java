/*
 * Drives the offline audio cache end to end against a local HTTP server, both through the screen's
 * long-press track menu and through intents sent straight to AudioCacheService and FileDownloader.
 * Broadcasts from both services are recorded into one list as "ACTION FROM_URI FILE" strings, and
 * tests wait on that list with AppHost.runUntil. A gated slow.ogg endpoint holds a download half
 * done, so cancelling and switching the current cache file can be tested mid-transfer. The cache
 * map's file naming and its binary index format are also checked directly, without the service.
 */
package com.dravonex.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The offline cache, from the screen's track menu and AudioCacheService's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * P prefixes action names and X prefixes extra names; both are joined with short suffixes
	 * throughout.
	 */
	private static final String P = "com.dravonex.songs.lasthits.", X = P + "extra.";
	private final Application app = AppHost.app(); // drops the last test's services and statics
	/**
	 * The bytes are filled with a counting pattern in setUp, so a copy that is truncated or
	 * shifted fails the byte comparison. The length also becomes the expected maximum of the
	 * notification's progress.
	 */
	private final byte[] ogg = new byte[40000];
	/**
	 * Each entry is the action's last segment, then the FROM_URI extra, then the FILE extra, with
	 * null printed for a missing extra.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Holds slow.ogg's response after its first 1000 bytes until counted down. tearDown always
	 * releases it so the server thread is not left waiting.
	 */
	private final CountDownLatch slowGate = new CountDownLatch(1);
	private HttpServer server;
	private ActivityController<Audio573046> screen;
	private AudioCacheService cache;
	/**
	 * The largest progress maximum seen on the download notification; -1 means no notification was
	 * seen.
	 */
	private int progressMax = -1;
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile.
	 */
	private volatile String accept;

	@Before
	public void setUp() throws Exception {
		// Every data source reports a 2000 ms duration, so playback in the menu test has a known
		// length.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < ogg.length; i++)
			ogg[i] = (byte) i;
		final Map<String, Object[]> pages = new HashMap<>();
		pages.put("/a.ogg", new Object[] { "audio/ogg", ogg });
		pages.put("/b.ogg", new Object[] { "audio/ogg", ogg });
		// A non-audio page, used to make the cache reject a download by its content type.
		pages.put("/page.html", new Object[] { "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8") });
		server = AppHost.serve(pages);
		server.createContext("/slow.ogg", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// Declares the full length up front, so the client expects 40000 bytes while only 1000
			// arrive before the gate opens.
			exchange.sendResponseHeaders(200, ogg.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(ogg, 0, 1000);
				// The flush pushes the first 1000 bytes to the client, so the partial file reaches
				// exactly that size while the handler waits.
				out.flush();
				slowGate.await(10, TimeUnit.SECONDS);
				out.write(ogg, 1000, ogg.length - 1000);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag that await cleared, and the rest of the body is not
				// sent.
				Thread.currentThread().interrupt();
			}
		});
	}

	@After
	public void tearDown() {
		// The gate is released before stop(0), so a handler still blocked in await finishes
		// instead of holding its thread.
		slowGate.countDown();
		server.stop(0);
	}

	private String url(final String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Opens the screen on a saved playlist of a.ogg, b.ogg, page.html and slow.ogg. */
	private Audio573046 launch() throws Exception {
		final StringBuilder items = new StringBuilder();
		// Builds the items as a comma-joined list of JSON objects in row order: a.ogg at row 0
		// through slow.ogg at row 3.
		for (final String name : new String[] { "a.ogg", "b.ogg", "page.html", "slow.ogg" })
			items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"").append(url(name)).append("\",\"title\":\"").append(name)
					.append("\",\"trackType\":\"FILE\"}");
		// The current timestamp makes the saved playlist count as fresh when the screen opens.
		AppHost.writeFile("Audio573046_playlist.json", "{\"timestamp\":" + System.currentTimeMillis()
				+ ",\"id\":\"Audio573046/playlist_1013039_833090_573046\",\"advanceMode\":\"MANUAL\",\"shuffleMode\":\"SEQUENTIAL\","
				+ "\"repeatMode\":\"OFF\",\"items\":[" + items + "]}");
		screen = AppHost.launch(null);
		cache = AppHost.service(AudioCacheService.class);
		// Download progress comes from FileDownloader, while the results come from AudioCache; one
		// receiver listens to both.
		final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for (final String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED" })
			filter.addAction(P + "AudioCache.broadcast." + action);
		// The category is added so broadcasts that carry CATEGORY_DEFAULT still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				if (action.equals("PROGRESS")) {
					// On each progress tick the notification's current max is read, and the
					// largest value seen is kept.
					final Notification n = notifications().getNotification(R.id.audio_download_notification);
					if (n != null)
						progressMax = Math.max(progressMax, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX, -1));
				} else
					heard.add(action + " " + intent.getStringExtra(X + "FROM_URI") + " " + intent.getStringExtra(X + "FILE"));
			}
		}, filter);
		// The playlist loads asynchronously, so the test waits until all four rows are on screen
		// before any row is picked.
		assertTrue(AppHost.runUntil(() -> ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildCount() == 4));
		return screen.get();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Long-presses the row and picks the entry of that title from its context menu. */
	private void pick(final int row, final int title) {
		final RecyclerView list = screen.get().findViewById(R.id.recycler);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame lays the rows out
		// A long-press opens the row's context menu as an AlertDialog, which getLatestDialog then
		// returns.
		assertTrue(list.getChildAt(row).performLongClick());
		final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++)
			if (app.getString(title).equals(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()))) {
				entries.performItemClick(null, i, i);
				return;
			}
		fail(app.getString(title) + " not offered");
	}

	private void send(final String action, final String uri) {
		// Every cache intent targets the audio_cache.dat index, the same one the screen's menu
		// uses.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri)
				.putExtra(X + "FILENAME", "audio_cache.dat"));
	}

	private File cached(final String name) {
		// The path comes from the service's own map, so it is only meaningful while the URL is
		// still known there.
		return new File(cache.getFilePath(url(name)));
	}

	@Test
	public void downloadsFromMenuAndIntent() throws Exception {
		launch();
		pick(0, R.string.audio_context_menu_download);
		// The DOWNLOADED broadcast carries no FILE extra, hence the trailing null.
		assertTrue(AppHost.runUntil(() -> heard.contains("DOWNLOADED " + url("a.ogg") + " null")));
		assertEquals(new File(cache.cacheMap.getFolder()), cached("a.ogg").getParentFile());
		assertArrayEquals(ogg, Files.readAllBytes(cached("a.ogg").toPath()));
		assertTrue(cache.isCached(url("a.ogg")));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url("a.ogg")).status);
		// A progress maximum equal to ogg.length shows that the notification's scale is the full
		// content length of 40000.
		assertEquals(ogg.length, progressMax);
		assertEquals(null, notifications().getNotification(R.id.audio_download_notification));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The second request for an already cached URL is answered with ALREADY_IN_CACHE, and the
		// foreground stays stopped.
		send("DOWNLOAD", url("a.ogg"));
		assertTrue(AppHost.runUntil(() -> heard.contains("ALREADY_IN_CACHE " + url("a.ogg") + " null")));
		assertTrue("nothing to download leaves the foreground", shadowOf(cache).isForegroundStopped());
		send("DOWNLOAD", url("page.html"));
		// The ERROR broadcast carries no FROM_URI, and its FILE extra holds the message, as the
		// recorded entry shows.
		assertTrue(AppHost.runUntil(() -> heard.contains("ERROR null Unacceptable content type text/html")));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(url("page.html")).status);
		assertFalse(cache.isCached(url("page.html")) || cached("page.html").exists());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
		launch();
		// Row 1 is b.ogg; the menu entry downloads it first and then plays it.
		pick(1, R.string.audio_context_menu_download_and_play);
		final AudioService player = AppHost.service(AudioService.class);
		assertTrue(AppHost.runUntil(player::isPlaying));
		assertTrue(cache.isCached(url("b.ogg")));
		assertEquals(url("b.ogg"), player.getCurrentItem().uri);
		// Not streaming shows the player is reading the local cached file rather than the URL.
		assertFalse(player.isStreaming());
		app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
		assertTrue(AppHost.runUntil(player::isStopped));
		pick(1, R.string.audio_context_menu_download_and_play);
		// A second request for the same track skips the download, yet still starts playback.
		assertTrue("plays when already cached", AppHost.runUntil(() -> heard.contains("ALREADY_IN_CACHE " + url("b.ogg") + " null") && player.isPlaying()));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		launch();
		// Row 3 is slow.ogg, whose body stalls after 1000 bytes.
		pick(3, R.string.audio_context_menu_download);
		handOverDownloads();
		// Polls for up to 250 x 20 ms = 5 s until the first bytes land on disk.
		for (int i = 0; i < 250 && cached("slow.ogg").length() == 0; i++)
			Thread.sleep(20);
		assertEquals(1000, cached("slow.ogg").length());
		assertEquals("audio/*", accept);
		pick(3, R.string.audio_context_menu_cancel_download);
		// The cancel intent is handed over while the worker is still blocked, and the gate is then
		// opened so the worker sees the cancel.
		handOverDownloads();
		slowGate.countDown();
		assertTrue(AppHost.runUntil(() -> cache.getItem(url("slow.ogg")).status == CacheItem.Status.CANCELLED));
		// Cancelling deletes the partial 1000-byte file and leaves the URL uncached.
		assertFalse(cached("slow.ogg").exists());
		assertFalse(cache.isCached(url("slow.ogg")));
	}

	@Test
	public void aDownloadEndsAfterTheCurrentFileSwitchedAway() throws Exception {
		launch();
		// Row 2 is page.html, so this download is bound to end in an error.
		pick(2, R.string.audio_context_menu_download);
		// Switches the service to another index file while the download is still pending.
		cache.setCurrentFile("other.dat", false);
		handOverDownloads();
		assertTrue(AppHost.runUntil(() -> heard.contains("ERROR null Unacceptable content type text/html")));
		// The error is still broadcast, and the item is cleared from both the pending set and the
		// map, which now belongs to another file.
		assertFalse(cache.isPending(url("page.html")) || cache.cacheMap.contains(url("page.html")));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	/** Hands FileDownloader its started intents without waiting for its worker, as Android does. */
	private void handOverDownloads() {
		// Drains every started service intent in order; intents for other services are consumed
		// and dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (FileDownloader.class.getName().equals(intent.getComponent().getClassName()))
				AppHost.service(FileDownloader.class).onStartCommand(intent, 0, 1);
	}

	@Test
	public void removeDownloadDeletesTheFile() throws Exception {
		launch();
		send("DOWNLOAD", url("a.ogg"));
		send("DOWNLOAD", url("b.ogg"));
		assertTrue(AppHost.runUntil(() -> cache.isCached(url("a.ogg")) && cache.isCached(url("b.ogg"))));
		// The files are taken before deletion, because once a URL leaves the map its path is no
		// longer known.
		final File a = cached("a.ogg"), b = cached("b.ogg");
		pick(0, R.string.audio_context_menu_remove_download);
		// a.ogg is removed through the menu and b.ogg through a DELETE intent, so both routes end
		// in a DELETED broadcast.
		send("DELETE", url("b.ogg"));
		assertTrue(AppHost.runUntil(() -> heard.contains("DELETED " + url("a.ogg") + " null") && heard.contains("DELETED " + url("b.ogg") + " null")));
		assertFalse(a.exists() || b.exists() || cache.isCached(url("a.ogg")) || cache.isCached(url("b.ogg")));
	}

	@Test
	public void trackMenuPlaysPausesStopsAndRewinds() throws Exception {
		launch();
		final AudioService player = AppHost.service(AudioService.class);
		pick(0, R.string.audio_context_menu_play);
		assertTrue(AppHost.runUntil(player::isPlaying));
		assertEquals(url("a.ogg"), player.getCurrentItem().uri);
		// Half a second of looper time moves the playback position of the playing track past 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.getPosition() > 0);
		pick(0, R.string.audio_context_menu_rewind);
		assertTrue(AppHost.runUntil(() -> player.getPosition() < 100));
		// b.ogg is not playing, so rewinding its row only resets its stored progress from 5000 to
		// 0.
		cache.setPlaybackPosition(url("b.ogg"), 5000);
		pick(1, R.string.audio_context_menu_rewind);
		assertEquals(0, cache.getItem(url("b.ogg")).progress);
		// Pausing a row that is not the current track leaves the player playing; settle lets any
		// wrongly sent command take effect first.
		pick(1, R.string.audio_context_menu_pause);
		AppHost.settle();
		assertTrue(player.isPlaying());
		pick(0, R.string.audio_context_menu_pause);
		assertTrue(AppHost.runUntil(player::isPaused));
		pick(0, R.string.audio_context_menu_stop);
		assertTrue(AppHost.runUntil(player::isStopped));
	}

	@Test
	public void cacheIndexIsSavedLoadedMergedAndUpdated() throws Exception {
		// Two maps share a folder; the files are written there so their cached flags point at real
		// files.
		final AudioCacheMap index = new AudioCacheMap(null), legacy = new AudioCacheMap(null);
		new File(index.getFolder()).mkdirs();
		for (final String name : new String[] { "a.ogg", "b.ogg" })
			Files.write(new File(index.getFolder(), name).toPath(), ogg);
		index.setFileName(url("a.ogg"), "a.ogg");
		index.setCached(url("a.ogg"), true);
		// The legacy map marks a.ogg as ERROR, which the merge must not apply over the index's
		// cached entry.
		legacy.setStatus(url("a.ogg"), CacheItem.Status.ERROR);
		legacy.setFileName(url("b.ogg"), "b.ogg");
		legacy.setCached(url("b.ogg"), true);
		index.save(app, "audio_cache.dat");
		legacy.save(app, "Audio573046_cache.dat");
		launch();
		// Opening the screen merges the legacy index into the current one and deletes the legacy
		// file.
		assertTrue(AppHost.runUntil(() -> cache.isCached(url("b.ogg")) && !app.getFileStreamPath("Audio573046_cache.dat").exists()));
		assertTrue("the index keeps its own items", cache.isCached(url("a.ogg")));
		send("SAVE_CACHE", null);
		assertTrue(AppHost.runUntil(() -> heard.contains("SAVED null null")));
		// The service is destroyed and its static map entry cleared, so LOAD_CACHE has to read the
		// index back from disk.
		cache.onDestroy();
		AppHost.services.remove(AudioCacheService.class);
		AudioCacheService.putCache("audio_cache.dat", null);
		send("LOAD_CACHE", null);
		assertTrue(AppHost.runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null));
		final AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
		assertTrue(loaded.isCached(url("a.ogg")) && loaded.isCached(url("b.ogg")));
		assertEquals(index.getFolder() + "/a.ogg", loaded.getPath(url("a.ogg")));

		cache = AppHost.service(AudioCacheService.class);
		// The download starts while other.dat is current, and the index is switched back to
		// audio_cache.dat before the body finishes.
		cache.setCurrentFile("other.dat", false);
		cache.download(url("slow.ogg"), false, false, null);
		cache.setCurrentFile("audio_cache.dat", false);
		slowGate.countDown();
		assertTrue(AppHost.runUntil(() -> heard.contains("DOWNLOADED " + url("slow.ogg") + " null")));
		// The finished item is written to other.dat, the index that was current when it started,
		// which is then read back from disk.
		final AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
		assertTrue(other.isCached(url("slow.ogg")));
		assertArrayEquals(ogg, Files.readAllBytes(new File(other.getPath(url("slow.ogg"))).toPath()));
	}

	@Test
	public void screenStartUncachesFilesDeletedOutsideTheApp() throws Exception {
		launch();
		send("DOWNLOAD", url("a.ogg"));
		assertTrue(AppHost.runUntil(() -> cache.isCached(url("a.ogg"))));
		// Deletes the cached file directly, so the app's index still lists it.
		assertTrue(cached("a.ogg").delete());
		// Restarting the screen makes it check the index against the disk and uncache a.ogg.
		screen.pause().stop();
		AppHost.settle();
		screen.start().resume();
		assertTrue(AppHost.runUntil(() -> !cache.isCached(url("a.ogg"))));
	}

	@Test
	public void mapNamesPathsAndIndexFormat() throws Exception {
		final AudioCacheMap map = new AudioCacheMap(null);
		// The name is 16 hex digits, an underscore, and the last path segment with the query and
		// fragment dropped, where each of the space and ! becomes an underscore.
		final String name = map.makeFileName("http://h/dir/My Song!.mp3?x=1#t");
		assertTrue(name, name.matches("[0-9a-f]{16}_My_Song_\\.mp3"));
		// A different host gives a different hex prefix, so the prefix depends on more than the
		// file name.
		assertFalse(name.equals(map.makeFileName("http://other/dir/My Song!.mp3")));
		final String longName = map.makeFileName("http://h/" + "n".repeat(100) + ".ogg");
		// The segment is 104 characters, and the name is 17 + 64 = 81, so the part after the
		// prefix is cut to 64 characters while keeping the end with the extension.
		assertTrue(longName, longName.endsWith("n.ogg") && longName.length() == 17 + 64);
		// A path segment of .. falls back to the word audio.
		assertTrue(map.makeFileName("http://h/..").endsWith("_audio"));
		map.setStatus("k", CacheItem.Status.DOWNLOADING);
		// An item without a file name has an empty path, the same as an unknown URL.
		assertEquals("", map.getPath("k"));
		assertEquals("", map.getPath("unknown"));
		map.setFileName("k", "f.ogg");
		assertEquals(map.getFolder() + "/f.ogg", map.getPath("k"));
		// EMPTY ignores writes, so it never reports anything as cached.
		AudioCacheMap.EMPTY.setCached("k", true);
		assertFalse(AudioCacheMap.EMPTY.isCached("k"));

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		map.write(new DataOutputStream(bytes));
		final AudioCacheMap back = new AudioCacheMap(null);
		back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// DOWNLOADING is stored or read back as QUEUED, so an interrupted download is retried
		// after loading.
		assertEquals("a download cut off by the save resumes", CacheItem.Status.QUEUED, back.getStatus("k"));
		assertEquals("f.ogg", back.getItem("k").fileName);
		try {
			// Bytes that are not an index make read throw IOException rather than return a partial
			// map.
			back.read(new DataInputStream(new ByteArrayInputStream("not a cache".getBytes("UTF-8"))));
			fail();
		} catch (final IOException expected) {
		}
	}

	@Test
	public void downloaderRefusesAndCancelsQueuedRequests() throws Exception {
		// Listens to FileDownloader's own result broadcasts, recording the action, FROM_URI and
		// ERROR_MESSAGE.
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "DOWNLOADED", "CANCELLED", "ERROR" })
			filter.addAction(P + "FileDownloader.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(X + "FROM_URI") + " "
						+ intent.getStringExtra(X + "ERROR_MESSAGE"));
			}
		}, filter);
		final File to = new File(app.getCacheDir(), "x.ogg");
		// Each request lists one unacceptable type; text/html does not match slow.ogg's audio/ogg,
		// so that request downloads.
		fetch(url("slow.ogg"), to, "text/html");
		fetch(url("missing.ogg"), to, "text/html");
		fetch(url("a.ogg"), to, "audio/*");
		// An empty target path is rejected as a missing extra.
		fetch(url("a.ogg"), new File(""), null);
		fetch(url("b.ogg"), to, null);
		// The cancel is sent before any request is handed over, so b.ogg is cancelled while still
		// queued.
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(X + "FROM_URI", url("b.ogg")));
		handOverDownloads();
		slowGate.countDown();
		assertTrue(AppHost.runUntil(() -> heard.size() == 5));
		// The results arrive in the order the requests were started, and only the first writes the
		// file.
		assertEquals(Arrays.asList("DOWNLOADED " + url("slow.ogg") + " null", "ERROR " + url("missing.ogg") + " HTTP error 404 for " + url("missing.ogg"),
				"ERROR " + url("a.ogg") + " Unacceptable content type audio/ogg", "ERROR " + url("a.ogg") + " Missing FROM_URI or TO_PATH",
				"CANCELLED " + url("b.ogg") + " null"), heard);
		// The target ends holding slow.ogg's full content, so the failed and cancelled requests
		// after it did not truncate or remove it.
		assertArrayEquals("a refused or cancelled request leaves an earlier file alone", ogg, Files.readAllBytes(to.toPath()));
	}

	private void fetch(final String uri, final File to, final String unacceptable) {
		final ArrayList<String> types = new ArrayList<>();
		// The list may hold a single null, which the last two requests pass when no type is
		// refused.
		types.add(unacceptable);
		app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", to.getPath())
				.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", types));
	}
}
