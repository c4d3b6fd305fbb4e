/*
 * Tests the "Track info" dialog reached from a track's context menu. A progress dialog shows first
 * while a task gathers the details, then an info dialog with title, description and, for live
 * streams, a status section. The stream status comes from a local HTTP server serving /7.html, and
 * tag metadata comes from Robolectric's metadata shadow. Tests write a fresh playlist file so it
 * loads as given, pick the menu item, and wait for the dialog. Each server a test starts is kept
 * and stopped after the test.
 */
package com.dravonex.songs.lasthits;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** "Track info" from a track's context menu on the playlist screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String NL = System.lineSeparator();
	/**
	 * A status line of seven comma-separated fields: current listeners, status, peak, maximum,
	 * unique, bitrate and song title, as statusLineRules pins down. Here that is 3, online, 10,
	 * 100, 2, 128 kbps and "Artist - Song".
	 */
	private static final String STATUS = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";
	private final List<HttpServer> servers = new ArrayList<>();
	private ActivityController<Audio573046> controller;

	@Before
	public void forgetPlaylist() {
		// Clears the shared current playlist, so each launch loads the file this test wrote.
		Audio573046_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void stopServers() {
		servers.forEach(s -> s.stop(0));
	}

	/** A server answering /7.html with body, or 404 when body is null; returns its address. */
	private String server(final String body) throws Exception {
		// Keyed by path; each value holds the content type and the body bytes.
		final Map<String, Object[]> pages = new HashMap<>();
		if (body != null)
			pages.put("/7.html", new Object[] { "text/html", body.getBytes(UTF_8) });
		final HttpServer s = AppHost.serve(pages);
		servers.add(s);
		// The stream uri is built on this address, and the task reads /7.html from the same host.
		return "http://127.0.0.1:" + s.getAddress().getPort();
	}

	/** Saves a fresh playlist of tracks given as uri, title, description, trackType; launches. */
	private Audio573046 launch(final String... t) throws Exception {
		// t holds groups of four strings, so its length must be a multiple of 4 or the loop reads
		// past the end.
		final JSONArray items = new JSONArray();
		for (int i = 0; i < t.length; i += 4)
			items.put(new JSONObject().put("uri", t[i]).put("title", t[i + 1]).put("description", t[i + 2]).put("trackType", t[i + 3]));
		// A current timestamp keeps the file fresh, so the screen shows exactly these items.
		AppHost.writeFile("Audio573046_playlist.json", new JSONObject().put("timestamp", System.currentTimeMillis())
				.put("id", "Audio573046/playlist_1013039_833090_573046").put("advanceMode", "AUTOMATIC")
				.put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("items", items).toString());
		controller = AppHost.launch(null);
		return controller.get();
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks "Track info" (group 6) in track i's context menu: the progress dialog shows. */
	private static void pick(final Audio573046 a, final int i) {
		final RoboMenuItem item = new RoboMenuItem(i);
		item.setGroupId(6);
		assertTrue(a.onContextItemSelected(item));
		// The progress dialog must already be showing when the menu call returns, before any
		// settling.
		assertTrue(latest() instanceof ProgressDialog && latest().isShowing());
	}

	/** Picks "Track info" for track i and waits for the info dialog. */
	private static Dialog info(final Audio573046 a, final int i) {
		pick(a, i);
		// The info dialog appears only after the background task finishes, so the test waits for
		// it.
		assertTrue(AppHost.runUntil(() -> latest() instanceof AlertDialog && latest().isShowing()));
		return latest();
	}

	/** A section's text when shown, null when hidden. */
	private static String shown(final Dialog d, final int id) {
		final TextView v = d.findViewById(id);
		// GONE and INVISIBLE both count as hidden and give null.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	private static void assertTitleAndDescriptionOnly(final Dialog d, final String title, final String description) {
		assertEquals(title, shown(d, R.id.title_text));
		assertEquals(description, shown(d, R.id.description_text));
		for (final int id : new int[] { R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading })
			assertNull(shown(d, id));
	}

	/** Closes the info dialog; Robolectric's showDialog prepares only a dialog it creates. */
	private static void ok(final Audio573046 a, final Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// Closing must clear both the dialog and the activity's showingTrackInfo flag.
		assertFalse(d.isShowing() || a.showingTrackInfo);
		a.removeDialog(2);
	}

	@Test
	public void liveStreamShowsSongTitleAndStatus() throws Exception {
		final Dialog d = info(launch(server(STATUS) + "/stream", "Radio", "A live stream", "LIVE_STREAM"), 0);
		// The title section joins the track title and the song title with a blank line. Status 1
		// reads as online, and the listener line pairs current 3 with unique 2.
		assertEquals("Radio" + NL + NL + "Artist - Song", shown(d, R.id.title_text));
		assertEquals(String.join(NL, "Status: online", "Listeners: 3 (2 unique)", "Peak listeners: 10", "Maximum listeners: 100",
				"Bitrate: 128 kbps"), shown(d, R.id.shoutcast_text));
		assertEquals("A live stream", shown(d, R.id.description_text));
		// A stream has no tag artist, so that section stays hidden.
		assertNull(shown(d, R.id.artist_text));
	}

	@Test
	public void assetAndRemoteTracksShowTagTitleAndDescription() throws Exception {
		final String song = server(null) + "/song.ogg";
		// Every asset descriptor maps to the key "asset", so the metadata added under that key
		// serves the bundled file. The remote song is keyed by its URL.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Low Tag");
		ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_TITLE, "Song Tag");
		final Audio573046 a = launch("low_tone.ogg", "Low Tone", "A low tone", "FILE", song, "Song", "A remote song", "FILE");
		Dialog d = info(a, 0);
		assertEquals("Low Tone" + NL + NL + "Low Tag", shown(d, R.id.title_text));
		assertEquals("A low tone", shown(d, R.id.description_text));
		for (final int id : new int[] { R.id.artist_heading, R.id.album_heading, R.id.year_heading })
			assertNull(shown(d, id));
		ok(a, d);
		d = info(a, 1);
		assertEquals("Song" + NL + NL + "Song Tag", shown(d, R.id.title_text));
		assertEquals("A remote song", shown(d, R.id.description_text));
		assertNull(shown(d, R.id.album_text));
	}

	@Test
	public void errorOrNoStatusLineShowsTitleAndDescriptionAndCancelStopsTheTask() throws Exception {
		// Accepts no connections, so the request for track C blocks until the task is cancelled
		// and the socket is closed.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// A gives a 404 for the status page, B a page with no status line, and C never
			// answers.
			final Audio573046 a = launch(server(null) + "/a", "A", "Stream A", "LIVE_STREAM",
					server("<html><body>Server is up, 3 listeners</body></html>") + "/b", "B", "Stream B", "LIVE_STREAM",
					"http://127.0.0.1:" + silent.getLocalPort() + "/c", "C", "Stream C", "LIVE_STREAM");
			Dialog d = info(a, 0);
			assertTitleAndDescriptionOnly(d, "A", "Stream A");
			ok(a, d);
			// Neither failure shows a status section; only title and description remain.
			assertTitleAndDescriptionOnly(d = info(a, 1), "B", "Stream B");
			ok(a, d);

			pick(a, 2);
			final TrackInfoTask<?> task = a.trackInfoTask;
			final Dialog progress = latest();
			// Cancelling the progress dialog must cancel the task. Closing the socket afterwards
			// lets the blocked request end, so the task can reach FINISHED.
			progress.cancel();
			AppHost.runUntil(() -> task.isCancelled());
			silent.close();
			assertTrue(AppHost.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
			AppHost.settle();
			// No info dialog may follow a cancel: the progress dialog stays the latest, and the
			// activity drops its task.
			assertTrue(latest() == progress && !progress.isShowing() && !d.isShowing() && a.trackInfoTask == null);
		}
	}

	@Test
	public void infoDialogSurvivesRotationWithTextAndScroll() throws Exception {
		// Eighty extra lines make the description tall enough to scroll to 120.
		final String description = "A live stream" + "\nmore".repeat(80);
		final Audio573046 a = launch(server(STATUS) + "/s", "Radio", description, "LIVE_STREAM");
		final Dialog d = info(a, 0);
		AppHost.settle();
		((ScrollView) d.findViewById(R.id.scrollview)).scrollTo(0, 120);
		assertEquals(120, d.findViewById(R.id.scrollview).getScrollY());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		AppHost.settle();
		// Android shows the saved dialog again; Robolectric's ShadowActivity saves none.
		final Audio573046 b = controller.get();
		assertTrue(b.showingTrackInfo);
		// Shown again by hand. The new dialog must bring back the text and the scroll position
		// from before rotation.
		b.showDialog(2);
		AppHost.settle();
		final Dialog again = latest();
		assertTrue(again != d && again.isShowing());
		assertEquals("Radio" + NL + NL + "Artist - Song", shown(again, R.id.title_text));
		assertTrue(shown(again, R.id.shoutcast_text).startsWith("Status: online" + NL));
		assertEquals(description, shown(again, R.id.description_text));
		assertEquals(120, again.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void statusLineRules() {
		// Commas after the sixth field belong to the title, and the HTML entity is decoded.
		final AudioLoadResult r = ShoutcastInfoTask.parse("<html><body>5,0,7,50,4,64,Smith, Jones &amp; Co - Live, Part 2</body></html>");
		assertEquals("Smith, Jones & Co - Live, Part 2", r.getSongTitle());
		assertEquals("5 0 7 50 4 64", r.currentListeners + " " + r.status + " " + r.peakListeners + " " + r.maxListeners + " "
				+ r.uniqueListeners + " " + r.bitrate);
		// An empty seventh field gives an empty title. Fewer fields, or text before the numbers,
		// give null.
		assertEquals("", ShoutcastInfoTask.parse("<body>2,1,3,32,1,48,</body>").getSongTitle());
		assertNull(ShoutcastInfoTask.parse("<body>2,1,3</body>"));
		assertNull(ShoutcastInfoTask.parse("<body>Listeners: 2,1,3,32,1,48,Song</body>"));
	}
}
