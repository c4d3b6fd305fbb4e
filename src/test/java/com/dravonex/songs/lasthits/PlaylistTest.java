/*
 * Robolectric tests of how the playlist screen gets its tracks and how the manager service answers
 * its intents. The saved playlist file is shared state: tests write it with playlistJson, launch
 * the screen, then read it back or check the rows. Manager tests start intents through run, wait
 * for AppHost.settle, and compare the broadcasts that listen recorded. Each broadcast is paired
 * with the stored status as it stood when the broadcast arrived. The last tests drive Playlist and
 * its Builder directly to pin down how next and previous move through the order and repeat modes.
 */
package com.dravonex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Name of the playlist file the screen and the manager share. Tests overwrite it, delete it or
	 * read it back through the app's file directory.
	 */
	private static final String FILE = "Audio573046_playlist.json";
	/**
	 * Common start of the manager's action and broadcast names: "action." or "broadcast." plus a
	 * name is appended to it.
	 */
	private static final String PREFIX = "com.dravonex.songs.lasthits.Audio573046.PlaylistManager.";
	private static final String EXTRA = "com.dravonex.songs.lasthits.PlaylistManager.extra.";
	/**
	 * Titles the track resources yield, in row order. A first start, or a start with a stale file,
	 * must show exactly these.
	 */
	private static final String[] SHIPPED = { "Low Tone", "Middle Tone", "High Tone" };

	/**
	 * Builds a saved playlist whose items take their uri from the title, with spaces turned to
	 * underscores: "Saved One" gives "Saved_One.ogg". The comma goes before every item but the
	 * first. Titles are pasted in as they are, so they must not hold quotes or backslashes.
	 */
	static String playlistJson(final long timestamp, final String... titles) {
		final StringBuilder items = new StringBuilder();
		for (final String title : titles)
			items.append(items.length() == 0 ? "" : ",").append("{\"uri\":\"").append(title.replace(' ', '_'))
					.append(".ogg\",\"title\":\"").append(title).append("\",\"trackType\":\"FILE\"}");
		return "{\"timestamp\":" + timestamp + ",\"id\":\"Audio573046/playlist_1013039_833090_573046\",\"advanceMode\":\"AUTOMATIC\","
				+ "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[" + items + "]}";
	}

	/**
	 * Reads the titles of the attached child views only, so only rows that have been laid out are
	 * counted.
	 */
	private static List<String> rows(final Audio573046 activity) {
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return rows;
	}

	/**
	 * Index of the first activated child view, or -1 when no row is marked.
	 */
	private static int markedRow(final Audio573046 activity) {
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++)
			if (recycler.getChildAt(i).isActivated())
				return i;
		return -1;
	}

	/**
	 * Reads the manager's stored status straight from the application, not from any broadcast.
	 */
	private static PlaylistStatus status() {
		return Audio573046_PlaylistManager.readStatus(AppHost.app());
	}

	@Test
	public void firstStartExpandsSavesAndListsTheShippedTracks() throws Exception {
		// No file exists yet, so the shipped tracks must be expanded, shown and written to FILE,
		// ending in status SAVED.
		final Audio573046 activity = AppHost.launch(null).get();
		assertEquals(Arrays.asList(SHIPPED), rows(activity));
		assertEquals(PlaylistStatus.SAVED, status());
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(AppHost.app(), FILE);
		// Reads the written file back into a new Playlist to prove the second shipped title
		// survived the round trip.
		assertEquals("Middle Tone", new Playlist(file, AppHost.app(), (byte) 0).getItem(1).title);
	}

	@Test
	public void laterStartLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
		// A file stamped one hour ago counts as fresh: its own two titles are shown and nothing is
		// expanded.
		AppHost.writeFile(FILE, playlistJson(System.currentTimeMillis() - 3600000L, "Saved One", "Saved Two"));
		assertEquals(Arrays.asList("Saved One", "Saved Two"), rows(AppHost.launch(null).get()));

		// A file stamped 25 hours ago is treated as stale, so the shipped tracks replace it on
		// screen.
		AppHost.writeFile(FILE, playlistJson(System.currentTimeMillis() - 25 * 3600000L, "Old One"));
		assertEquals(Arrays.asList(SHIPPED), rows(AppHost.launch(null).get()));
		// The stale file must also have been rewritten, so it now holds a shipped title.
		assertTrue(new String(java.nio.file.Files.readAllBytes(AppHost.app().getFileStreamPath(FILE).toPath())).contains("Low Tone"));
	}

	/** Records the manager's broadcasts as "ACTION STATUS". */
	private static List<String> listen() {
		// Filled by the receiver as broadcasts arrive; run clears it so each run returns only its
		// own broadcasts.
		final List<String> seen = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(PREFIX + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Strips PREFIX plus the 10 characters of "broadcast.", so PREFIX +
				// "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED". It then appends the stored
				// status and, when present, the playlist id.
				seen.add(intent.getAction().substring(PREFIX.length() + 10) + " " + status()
						+ (intent.hasExtra(EXTRA + "PLAYLIST_ID") ? " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID") : ""));
			}
		}, filter);
		return seen;
	}

	/**
	 * All intents are started before settling, so a CANCEL given after a LOAD is already queued
	 * while the LOAD is pending.
	 */
	private static List<String> run(final List<String> seen, final Intent... intents) {
		seen.clear();
		for (final Intent intent : intents)
			AppHost.app().startService(intent);
		AppHost.settle();
		return seen;
	}

	/**
	 * An explicit intent to the manager class. The filename extra is added only when one is given,
	 * so CANCEL carries none.
	 */
	private static Intent action(final String name, final String filename) {
		final Intent intent = new Intent(PREFIX + "action." + name, null, AppHost.app(), Audio573046_PlaylistManager.class);
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	@Test
	public void managerIntentsAnswerWithTheirStatus() throws Exception {
		final List<String> seen = listen();
		final String id = "Audio573046/playlist_1013039_833090_573046";
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(AppHost.app());
		expander.id = id;
		// With no current playlist, EXPAND and SAVE have nothing to work on and must answer ERROR
		// with the matching status.
		Audio573046_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(seen, action("EXPAND", FILE)));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(seen, action("SAVE", FILE)));

		// Built from an expander that holds only the id; the EXPAND below must grow it to the
		// three shipped tracks.
		final Playlist unexpanded = expander.build();
		Audio573046_PlaylistManager.setCurrentPlaylist(unexpanded);
		// The player gets the very same instance, so the size check on the player shows whether
		// the expansion reached it.
		AppHost.service(AudioService.class).setPlaylist(unexpanded);
		// SAVE_AFTER_EXPANDING makes one intent produce two broadcasts, EXPANDED then SAVED. The
		// four resource ids name the arrays the tracks are built from.
		final Intent expand = action("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573046_track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573046_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573046_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573046_track_types);
		// Both broadcasts show SAVED because the status is read when the receiver runs, which is
		// after the save.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED " + id, "PLAYLIST_SAVED SAVED"), run(seen, expand));
		assertEquals(3, Audio573046_PlaylistManager.getCurrentPlaylist().size());
		assertEquals("the player takes the added tracks", 3, AppHost.service(AudioService.class).getPlaylist().size());
		assertEquals(Arrays.asList("PLAYLIST_SAVED SAVED"), run(seen, action("SAVE", FILE)));
		// An empty filename makes SAVE and LOAD fail with ERROR rather than NOT_LOADED.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(seen, action("SAVE", "")));
		// The file saved just above loads as FRESH and carries the playlist id.
		assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH " + id), run(seen, action("LOAD", FILE)));
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(seen, action("LOAD", "")));
		// A missing file and an unparsable file both answer NOT_LOADED, but with different
		// statuses.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(seen, action("LOAD", "missing.json")));
		AppHost.writeFile("bad.json", "{not json");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(seen, action("LOAD", "bad.json")));

		// CANCEL acts at once, so a load or an expand queued before it ends cancelled.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(seen, action("LOAD", FILE), action("CANCEL", null)));
		AppHost.services.remove(Audio573046_PlaylistManager.class);
		// The same cancel rule for an expand, whose cancelled broadcast also carries the playlist
		// id.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING " + id), run(seen, expand, action("CANCEL", null)));
	}

	@Test
	public void refreshShowsProgressUntilExpandedAndRestartFollowsTheStatus() throws Exception {
		final ActivityController<Audio573046> controller = AppHost.launch(null);
		final Audio573046 activity = controller.get();
		final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Deleting the file lets the check after settling prove that the refresh wrote it again.
		new File(activity.getFilesDir(), FILE).delete();
		activity.onOptionsItemSelected(refresh);
		// While the expand is pending, the refresh item shows a progress bar in place of its icon.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		assertEquals(PREFIX + "action.EXPAND", shadowOf(AppHost.app()).peekNextStartedService().getAction());
		AppHost.settle();
		// Once the expand has finished, the progress view is removed again.
		assertNull(refresh.getActionView());
		assertTrue(activity.getFileStreamPath(FILE).exists());

		// After a normal save the stored status is SAVED, so the restart must ask the manager for
		// a LOAD.
		controller.pause().stop();
		AppHost.settle();
		assertEquals(PlaylistStatus.SAVED, status());
		controller.restart();
		assertEquals(PREFIX + "action.LOAD", shadowOf(AppHost.app()).peekNextStartedService().getAction());
		AppHost.settle();
		controller.pause().stop();
		AppHost.settle();
		// Forces the stored status to EXPANDED, committed at once, so the restart must ask for an
		// EXPAND instead.
		AppHost.app().getSharedPreferences("com.dravonex.songs.lasthits.Audio573046.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDED").commit();
		controller.restart();
		assertEquals(PREFIX + "action.EXPAND", shadowOf(AppHost.app()).peekNextStartedService().getAction());
	}

	@Test
	public void prevAndNextMoveTheMarkedTrackWhileThePlayerIsElsewhere() {
		final Audio573046 activity = AppHost.launch(null).get();
		// The player is given a different playlist, so next and prev move only the screen's marked
		// row and leave the player alone.
		final Playlist other = new Playlist("Other/list", "Other");
		AppHost.service(AudioService.class).setPlaylist(other);
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		AppHost.settle();
		// Two next clicks leave row 1 marked, and one prev brings the mark back to row 0.
		assertEquals(1, markedRow(activity));
		activity.findViewById(R.id.prev).performClick();
		AppHost.settle();
		assertEquals(0, markedRow(activity));
		assertTrue(other.isSameAs(AppHost.service(AudioService.class).getPlaylist()));

		// Before its playlist has arrived the screen has none to move in.
		final Audio573046 loading = Robolectric.buildActivity(Audio573046.class).setup().get();
		loading.findViewById(R.id.next).performClick();
		assertEquals(AppHost.app().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playlistRulesMoveThroughOrderAndRepeatModes() {
		final Playlist.Builder builder = new Playlist.Builder("A/list", "A");
		// Three titles with only two track types: item 1 is a stream, and item 2, given no type,
		// must not count as one.
		final Playlist p = builder.addTracks(new String[] { "a", "b", "c" }, null, null, new String[] { "file", "stream" }).build();
		assertEquals("A", p.folder);
		assertTrue(p.getItem(1).trackType.isLiveStream());
		assertFalse(p.getItem(2).trackType.isLiveStream());
		// Starting on the last item with repeat OFF, a manual next fails.
		p.setCurrentIndex(2);
		assertFalse(p.moveToNext(Playlist.Trigger.MANUAL));
		// With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.moveToNext(Playlist.Trigger.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());
		// ONE_TRACK keeps an automatic next on the same index, 2.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.moveToNext(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffle order [2, 0, 1]: from index 2, next gives 0 and previous gives 2 again. A
		// further previous fails because 2 heads the order and repeat is OFF.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertTrue(p.moveToNext(Playlist.Trigger.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.moveToPrevious());

		final Playlist.Builder cancelled = new Playlist.Builder("A/list", "A");
		// A builder cancelled before build returns null even after tracks are added.
		cancelled.cancel();
		assertNull(cancelled.addTracks(new String[] { "a" }, null, null, null).build());
	}
}
