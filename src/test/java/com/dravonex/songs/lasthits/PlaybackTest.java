/*
 * Exercises the player screen's buttons, menu and seek bar against a live AudioService, and reads
 * back both the service state and the screen's views. Every data source lasts 2000 ms, so looper
 * time can be advanced past a track's end to test advancing, repeat and shuffle. A create listener
 * keeps the newest shadow player and a running count, which shows when a track is restarted or
 * retried. Without writePlaylist the screen uses a three-track list of Low, Middle and High Tone,
 * while the written playlist puts a web track first. The last test checks Playlist's moves
 * directly.
 */
package com.dravonex.songs.lasthits;

import static android.os.Looper.getMainLooper;
import static com.dravonex.songs.lasthits.Playlist.Trigger.AUTOMATIC;
import static com.dravonex.songs.lasthits.Playlist.Trigger.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen's player controls driving the real AudioService; every track lasts 2 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String WEB = "http://127.0.0.1:9/web.mp3";
	private Audio573046 a;
	private ShadowMediaPlayer player;
	private int players;

	@Before
	public void setUp() {
		// Descriptor-backed data sources are named by their offset, so each packaged track gets a
		// distinct source key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Keeps the newest shadow, so errors can be raised on it, and counts creations to show
		// when a track was loaded again.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			player = shadow;
			players++;
		});
		// Clears the static current playlist so one test's list does not carry into the next.
		Audio573046_PlaylistManager.setCurrentPlaylist(null);
	}

	private static AudioService service() {
		return AppHost.service(AudioService.class);
	}

	private ActivityController<Audio573046> launch(final Intent extras) {
		final ActivityController<Audio573046> c = AppHost.launch(extras);
		a = c.get();
		return c;
	}

	/** A saved playlist, fresh, whose first track is on the web. */
	private static void writePlaylist() throws IOException {
		// A fresh timestamp and AUTOMATIC advance; the two items are the web track at row 0 and
		// Low Tone at row 1.
		AppHost.writeFile("Audio573046_playlist.json", "{\"timestamp\":" + System.currentTimeMillis()
				+ ",\"id\":\"Audio573046/playlist_1013039_833090_573046\",\"title\":\"Last Hits\",\"advanceMode\":\"AUTOMATIC\","
				+ "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[{\"uri\":\"" + WEB
				+ "\",\"title\":\"Web Song\",\"trackType\":\"FILE\"},{\"uri\":\"low_tone.ogg\",\"title\":\"Low Tone\",\"trackType\":\"FILE\"}]}");
	}

	private void tap(final int row) {
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
		AppHost.settle();
	}

	private void click(final int id) {
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	private void menu(final int id) {
		shadowOf(a).clickMenuItem(id);
		AppHost.settle();
	}

	/**
	 * Moves the main looper on by the given time, which the shadow player treats as elapsed
	 * playback.
	 */
	private void play(final long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.settle();
	}

	private String text(final int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int shown(final int id) {
		return a.findViewById(id).getVisibility();
	}

	private void assertPlaying(final int index, final String title) {
		assertTrue(service().getState() + " " + text(R.id.track_title), service().isPlaying());
		assertEquals(index, service().getPlaylist().getCurrentIndex());
		assertEquals(title, text(R.id.track_title));
	}

	@Test
	public void tapPlaysTrack() {
		launch(null);
		tap(0);
		assertPlaying(0, "Low Tone");
		assertEquals(View.VISIBLE, shown(R.id.pause));
		assertEquals(View.GONE, shown(R.id.play));
		// The 2000 ms duration is shown as 0:02, and after one second of looper time the label and
		// the seek bar, measured in ms, both read 1 second.
		assertEquals("0:02", text(R.id.time_total));
		play(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals(1, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress() / 1000);
	}

	@Test
	public void playPauseBlinkResumeAndStop() {
		launch(null);
		click(R.id.play);
		assertPlaying(0, "Low Tone");
		click(R.id.pause);
		final int at = service().getPosition();
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, shown(R.id.play));
		assertEquals(View.GONE, shown(R.id.pause));
		// While paused, the current time label blinks: it is hidden at 500 ms and shown again at
		// 1000 ms, while the position stays where it paused.
		play(500);
		assertEquals(View.INVISIBLE, shown(R.id.time_current));
		play(500);
		assertEquals(View.VISIBLE, shown(R.id.time_current));
		assertEquals(at, service().getPosition());
		click(R.id.play);
		assertPlaying(0, "Low Tone");
		assertEquals(View.VISIBLE, shown(R.id.pause));
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(View.VISIBLE, shown(R.id.play));
	}

	@Test
	public void nextAndPreviousButtonsMoveTheService() {
		launch(null);
		tap(0);
		click(R.id.next);
		assertPlaying(1, "Middle Tone");
		click(R.id.prev);
		assertPlaying(0, "Low Tone");
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		launch(null);
		tap(0);
		final SeekBar bar = a.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, which makes the screen seek the service to
		// 1500 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		AppHost.settle();
		assertEquals(15, service().getPosition() / 100);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals(1500, bar.getProgress());
	}

	@Test
	public void shuffleAndRepeatControls() {
		launch(null);
		tap(0);
		final ImageButton shuffle = a.findViewById(R.id.indicator_shuffle);
		final Object tint = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(tint, shuffle.getColorFilter());
		// Turning shuffle on is stored in preferences as SHUFFLE under PLAYLIST_MODE.
		assertEquals("SHUFFLE", a.getSharedPreferences("com.dravonex.songs.lasthits.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		// The repeat button cycles through single, all and off, with one toast each, and ends back
		// at OFF.
		for (final int toast : new int[] { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off }) {
			click(R.id.indicator_repeat);
			assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// With a fixed order of 0, 2, 1 and repeat all, the end of track 0 leads to track 2.
		service().getPlaylist().shuffleOrder = Arrays.asList(0, 2, 1);
		play(2050);
		assertPlaying(2, "High Tone");
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		assertEquals(tint, shuffle.getColorFilter());
	}

	@Test
	public void shareSendsNowPlayingWithLinkOrScreenTitle() throws IOException {
		writePlaylist();
		launch(null);
		menu(R.id.share);
		// With nothing playing, the shared text names the screen title; with a streamed track, the
		// title is followed by its URL.
		assertEquals(a.getString(R.string.listening_to, a.getString(R.string.Audio573046_activity_title)), shared());
		tap(0);
		assertTrue(service().isStreaming());
		menu(R.id.share);
		assertEquals(a.getString(R.string.listening_to, "Web Song") + " " + WEB, shared());
	}

	private String shared() {
		final Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void autoPlayTrackAndReenteringKeepsTheService() {
		// The AutoPlayTrack extra starts playback at row 1 as soon as the screen opens.
		final ActivityController<Audio573046> c = launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertPlaying(1, "Middle Tone");
		final AudioService s = service();
		final int created = players;
		c.pause().stop();
		play(500);
		// A second screen instance opened on the same service finds it still playing, creates no
		// new player, and shows the service's own playlist object.
		a = Robolectric.buildActivity(Audio573046.class, new Intent(Intent.ACTION_MAIN).setClass(a, Audio573046.class)).setup().get();
		AppHost.settle();
		assertSame(s, service());
		assertPlaying(1, "Middle Tone");
		assertEquals(created, players);
		assertSame(s.getPlaylist(), ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist);
		assertEquals(View.VISIBLE, shown(R.id.pause));
		click(R.id.pause);
		assertTrue(s.isPaused());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		launch(null);
		tap(1);
		play(2050);
		assertPlaying(2, "High Tone");
		menu(R.id.repeat_mode_single);
		final int created = players;
		// Repeating a single track replays track 2 and creates one new player for it.
		play(2050);
		assertPlaying(2, "High Tone");
		assertEquals(created + 1, players);
		menu(R.id.repeat_mode_all);
		// Repeat all wraps from the last track back to track 0.
		play(2050);
		assertPlaying(0, "Low Tone");
		tap(2);
		// After row 2 is tapped, repeat off lets the last track end the playback, and the title is
		// cleared.
		menu(R.id.repeat_mode_off);
		play(2050);
		assertTrue(service().isStopped());
		assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void errorRetriesOnceThenShowsTheError() throws IOException {
		// Every load of the web URL throws, while the local tracks still load.
		ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("refused"));
		writePlaylist();
		launch(null);
		tap(1);
		// One error on a playing local track is retried, and playback goes on with retryCount back
		// at 0.
		player.invokeErrorListener(1, -1004);
		AppHost.settle();
		assertPlaying(1, "Low Tone");
		assertEquals(0, service().retryCount);
		final int created = players;
		tap(0);
		// The web track gets two players, the first try and one retry, and then stops and shows
		// the error's message in the title.
		assertEquals(created + 2, players);
		assertEquals(1, service().retryCount);
		assertTrue(service().isStopped());
		assertEquals("Cannot play Web Song (refused)", text(R.id.track_title));
	}

	@Test
	public void refreshWhilePlayingKeepsTheTrack() {
		launch(null);
		tap(1);
		final Playlist before = service().getPlaylist();
		menu(R.id.refresh);
		// Refresh swaps in a new playlist object but keeps the current index, so next still goes
		// from 1 to 2.
		assertNotEquals(before, service().getPlaylist());
		assertPlaying(1, "Middle Tone");
		click(R.id.next);
		assertPlaying(2, "High Tone");
	}

	@Test
	public void playIntentLoadsAPlaylistNotHeld() throws IOException {
		writePlaylist();
		// Dropping the held services means the play intent reaches a service with no playlist,
		// which must load it through the pending intent.
		AppHost.services.clear();
		final String x = "com.dravonex.songs.lasthits.extra.";
		final Intent load = Audio573046_PlaylistManager.createLoadIntent(AppHost.app(), "Audio573046_playlist.json");
		AppHost.app().startService(new Intent(service().getPlayAction(), null, AppHost.app(), AudioService.class).putExtra(x + "TRACK_INDEX", 1)
				.putExtra(x + "PLAYLIST_ID", "Audio573046/playlist_1013039_833090_573046")
				.putExtra(x + "PLAYLIST_MANAGER_PREFIX", Audio573046_PlaylistManager.getActionPrefix())
				.putExtra(x + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(AppHost.app(), 0, load, PendingIntent.FLAG_IMMUTABLE)));
		assertTrue(AppHost.runUntil(() -> service().isPlaying()));
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertEquals("Low Tone", service().getNowPlayingText());
	}

	/** Edges PlaylistTest's rules test leaves out: empty, ONE_TRACK at the end, the shuffle order's ends, a grown list. */
	@Test
	public void playlistEdgesOfRepeatAndShuffle() {
		final Playlist p = new Playlist("f/x", "t");
		// An empty playlist cannot move in either direction.
		assertFalse(p.moveToNext(AUTOMATIC));
		assertFalse(p.moveToPrevious());
		p.items.addAll(Playlist.makeTracks(new String[] { "a", "b", "c" }, null, null, null));
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With repeat ONE_TRACK, a manual next at the last index fails.
		assertFalse(p.moveToNext(MANUAL));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		p.setCurrentIndex(1);
		// Index 1 is last in the shuffle order 2, 0, 1, so a manual next cannot go further.
		assertFalse(p.moveToNext(MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, next wraps to the order's start, 2, and previous from there wraps to
		// its end, 1.
		assertTrue(p.moveToNext(AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(1, p.getCurrentIndex());
		p.items.add(new AudioItem("d", null, null, AudioItem.TrackType.FILE));
		// After a fourth item is added, next still succeeds and the shuffle order grows to cover
		// all four.
		assertTrue(p.moveToNext(MANUAL));
		assertEquals(4, p.shuffleOrder.size());
	}
}
