/*
 * Plays the current playlist through one MediaPlayer, released and built anew for each track.
 * playTrack chooses the source and prepares asynchronously in state Preparing. onPrepared starts
 * playback, onCompletion asks the playlist for the next track, and onError goes through
 * onPlayError, which retries once. setState copies every state into the playlist's playerState
 * before broadcasting it. The static instance lets the playlist manager swap in a reloaded copy of
 * the same playlist. A PLAY naming a playlist not yet held registers a one-shot receiver and plays
 * once that playlist is loaded.
 */
package com.dravonex.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it through a ServiceBinder to
 * read its state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Every change
 * goes out as a local broadcast. All work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from playTrack until onPrepared or an error.
	 */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_START = "com.dravonex.songs.lasthits.audio.action.START";
	private static final String ACTION_PLAY = "com.dravonex.songs.lasthits.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.dravonex.songs.lasthits.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.dravonex.songs.lasthits.audio.action.STOP";
	private static final String ACTION_NEXT = "com.dravonex.songs.lasthits.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.dravonex.songs.lasthits.audio.action.PREVIOUS";

	/**
	 * Used both for PLAY's requested index and for the index in TRACK_CHANGED.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.dravonex.songs.lasthits.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.dravonex.songs.lasthits.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dravonex.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dravonex.songs.lasthits.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.dravonex.songs.lasthits.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.dravonex.songs.lasthits.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.dravonex.songs.lasthits.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.dravonex.songs.lasthits.extra.ERROR_MESSAGE";
	/**
	 * Read from the manager's PLAYLIST_LOADED broadcast, which uses its own extra prefix.
	 */
	private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.dravonex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_STATE_CHANGED = "com.dravonex.songs.lasthits.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dravonex.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.dravonex.songs.lasthits.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.dravonex.songs.lasthits.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.dravonex.songs.lasthits.broadcast.ERROR";

	/**
	 * Name of the cache map looked up with AudioCacheService.getCacheMap before assets and URLs
	 * are tried.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";

	/**
	 * The running instance, so the playlist manager can hand a reloaded playlist over. Set in
	 * onCreate and cleared in onDestroy, both on the main thread.
	 */
	private static AudioService instance;

	/**
	 * How many times the current track has been tried again after an error. Clients reset it
	 * before they start a track; a track that gets prepared resets it too.
	 */
	public int retryCount;

	private Playlist playlist;
	private State state = State.Stopped;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; calls that need a prepared player check it through
	 * isPrepared.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean autoPlay;
	/**
	 * Stays set after stop; getNowPlayingText hides it while Stopped.
	 */
	private AudioItem currentItem;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only one pending load is watched at a time; each loadThenPlay replaces the last.
	 */
	private BroadcastReceiver loadReceiver;

	/**
	 * Called by the playlist manager, often on its worker thread, after it read a playlist.
	 */
	public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
		updateRunningPlaylist(loadedPlaylist);
	}

	public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
		updateRunningPlaylist(expandedPlaylist);
	}

	/**
	 * Moves the running service over to the new copy of the playlist it holds, keeping the
	 * current track (found again by uri) and the player state. Another playlist is ignored.
	 */
	private static void updateRunningPlaylist(final Playlist newPlaylist) {
		// Off the main thread the call reposts itself, so instance and playlist are only ever read
		// and written on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateRunningPlaylist(newPlaylist);
				}
			});
			return;
		}
		final AudioService service = instance;
		// Only a reloaded copy of the playlist already held is taken; the same object, or another
		// playlist (isSameAs false), is ignored.
		if (service == null || newPlaylist == null || service.playlist == null
				|| service.playlist == newPlaylist || !newPlaylist.isSameAs(service.playlist))
			return;
		// Finding the item by uri keeps the same track current even if its index differs in the
		// new copy.
		AudioItem item = service.currentItem;
		if (item == null)
			item = service.playlist.getCurrentItem();
		if (item != null && item.uri != null) {
			final int size = newPlaylist.size();
			for (int i = 0; i < size; i++) {
				final AudioItem other = newPlaylist.getItem(i);
				// The uri comparison ignores case only. The first match wins, and with no match
				// the new copy keeps its own current index.
				if (other != null && item.uri.equalsIgnoreCase(other.uri)) {
					newPlaylist.setCurrentIndex(i);
					break;
				}
			}
		}
		// The new copy takes the service's state, since setState only updates the playlist the
		// service holds.
		newPlaylist.playerState = service.state;
		service.playlist = newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// The receiver is removed first, so a load finishing later cannot start a track on a
		// destroyed service.
		unregisterLoadReceiver();
		releasePlayer();
		// Clients hear Stopped unless the service was already stopped.
		if (state != State.Stopped)
			setState(State.Stopped);
		// Cleared only if no newer instance has replaced it.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or an unknown action changes nothing.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
			// stopSelf ends the started service, but while clients stay bound the service keeps
			// running.
			stopSelf();
		} else if (ACTION_NEXT.equals(action)) {
			// moveToNext answers false when there is no next track, and the current track then
			// keeps playing.
			if (playlist != null && playlist.moveToNext(Playlist.Trigger.MANUAL))
				playTrack(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.moveToPrevious())
				playTrack(playlist.getCurrentIndex());
		}
		// ACTION_START only creates the service; binding does the rest.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands a playlist over without touching the player. With autoplay on, a stopped service
	 * starts the playlist's current track.
	 */
	public void setPlaylist(final Playlist newPlaylist) {
		// The old playlist is marked Stopped only when a different playlist replaces it; a
		// reloaded copy of the same one keeps its state.
		if (playlist != null && playlist != newPlaylist && !playlist.isSameAs(newPlaylist))
			playlist.playerState = State.Stopped;
		playlist = newPlaylist;
		if (playlist != null)
			playlist.playerState = state;
		autoPlayIfStopped();
	}

	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
		autoPlayIfStopped();
	}

	private void autoPlayIfStopped() {
		if (autoPlay && state == State.Stopped && playlist != null && playlist.size() > 0)
			playTrack(defaultIndex());
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True once the player has a prepared track, playing or paused.
	 */
	public boolean isPrepared() {
		return player != null && prepared;
	}

	/**
	 * True while the current track comes from its URL rather than an asset or a cached file.
	 */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/**
	 * @return the position in ms, or -1 when no track is prepared
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the duration in ms, or -1 when unknown
	 */
	public int getDuration() {
		if (!isPrepared())
			return -1;
		final int duration = player.getDuration();
		// MediaPlayer gives -1 when no duration is known, as for live content; 0 is treated the
		// same way.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(final int position) {
		if (!isPrepared())
			return;
		player.seekTo(position);
		// The broadcast carries the requested position and is sent without waiting for the seek to
		// finish.
		final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return the current track's title (its uri when untitled), or "" when stopped
	 */
	public String getNowPlayingText() {
		if (state == State.Stopped || currentItem == null)
			return "";
		if (currentItem.title != null && currentItem.title.length() > 0)
			return currentItem.title;
		return currentItem.uri != null ? currentItem.uri : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private int defaultIndex() {
		// A current index of -1 means no track has been chosen yet, so playback starts at 0.
		return playlist != null && playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
	}

	/**
	 * PLAY resumes a track paused at the requested index and plays any other. A PLAYLIST_ID the
	 * service does not hold first gets that playlist loaded through PLAYLIST_LOAD_INTENT.
	 */
	private void handlePlay(final Intent intent) {
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A playlist id equal to the one held falls through and plays from the held playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			// Without a load intent and a prefix, the PLAY is dropped with no error.
			if (loadIntent != null && prefix != null)
				loadThenPlay(loadIntent, prefix, playlistId, intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
			return;
		}
		// The play button sends -1 while no track is current: play the default one.
		final int requested = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// Example: a requested -1 with current index 3 plays track 3, and a valid 5 plays track 5;
		// any index isValidIndex rejects also uses defaultIndex.
		final int index = playlist != null && playlist.isValidIndex(requested) ? requested : defaultIndex();
		// Index and item must both match, so after a reload puts another track at that index, the
		// track restarts rather than resumes.
		if (state == State.Paused && player != null && playlist != null && playlist.getCurrentIndex() == index
				&& AudioItem.isSame(currentItem, playlist.getItem(index))) {
			resume();
		} else {
			playTrack(index);
		}
	}

	private void loadThenPlay(final PendingIntent loadIntent, final String prefix, final String playlistId,
			final int index) {
		unregisterLoadReceiver();
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String loadedId = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
				// A broadcast without an id is still checked against the manager's current
				// playlist below.
				if (loadedId != null && !loadedId.equals(playlistId))
					return;
				final Playlist loaded = Audio573046_PlaylistManager.getCurrentPlaylist();
				if (loaded == null || !playlistId.equals(loaded.id))
					return;
				// The receiver is removed before playing, so it fires at most once.
				unregisterLoadReceiver();
				setPlaylist(loaded);
				playTrack(index);
			}
		};
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		// An intent matches only if the filter lists each of its categories, so this accepts
		// broadcasts sent with CATEGORY_DEFAULT, as newBroadcast adds.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering before send means a load that finishes at once is not missed.
		broadcaster.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (final PendingIntent.CanceledException e) {
			unregisterLoadReceiver();
			broadcastError("Cannot load playlist " + playlistId);
		}
	}

	private void unregisterLoadReceiver() {
		if (loadReceiver != null) {
			broadcaster.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	/**
	 * Makes the track at index current and prepares it asynchronously from the audio cache, the
	 * playlist's asset folder or its URL, in that order.
	 */
	private void playTrack(final int index) {
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// An index with no item returns before the player is touched, leaving the current track as
		// it was.
		if (item == null)
			return;
		// Releasing first keeps a single player alive, and callbacks from the old one fail the mp
		// != player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		// Listeners hear TRACK_CHANGED, then Preparing, then the new now-playing text, in that
		// order.
		final Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		broadcaster.sendBroadcast(trackChanged);
		setState(State.Preparing);
		broadcastNowPlayingText(getNowPlayingText());
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			final String cachedPath = getCachedPath(item);
			if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder: folder "pl" and uri "a.mp3"
				// open "pl/a.mp3". openFd fails with an IOException for a compressed asset.
				final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer keeps its own reference once setDataSource returns, so the
					// descriptor is closed at once.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// onPrepared or onError follows later on the main thread, so preparing a URL does not
			// block that thread.
			player.prepareAsync();
		} catch (final IOException | RuntimeException e) {
			// Setup failures take the same retry path as player errors.
			onPlayError(e.getMessage());
		}
	}

	private static String getCachedPath(final AudioItem item) {
		final AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
		// A missing map, uri or cache entry sends playback on to the asset or the URL.
		if (map == null || item.uri == null || !map.isCached(item.uri))
			return null;
		final String path = map.getPath(item.uri);
		// A cached entry whose file is gone also falls back, so the track is played from its URL
		// again.
		return path != null && path.length() > 0 && new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Callbacks from a player already replaced or released are ignored.
		if (mp != player)
			return;
		prepared = true;
		// Only a successful prepare clears the retry count; playTrack itself leaves it alone.
		retryCount = 0;
		// A pause that came while preparing keeps the track paused.
		if (state == State.Preparing) {
			mp.start();
			setState(State.Playing);
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (mp != player)
			return;
		// The playlist decides: ONE_TRACK stays, SHUFFLE follows its order, ALL_TRACKS wraps.
		if (playlist != null && playlist.moveToNext(Playlist.Trigger.AUTOMATIC))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		if (mp == player)
			onPlayError("error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Tries the current track once more, then stops and reports it. Stopped goes out before the
	 * error, so the error text stays on screen.
	 */
	private void onPlayError(final String detail) {
		final AudioItem item = currentItem;
		releasePlayer();
		// With retryCount at 0 the track is tried once more and the count becomes 1; a second
		// failure before any successful prepare stops playback. The item check skips the retry
		// when the playlist has moved on to another track.
		if (retryCount < 1 && playlist != null && item != null && AudioItem.isSame(item, playlist.getCurrentItem())) {
			retryCount++;
			playTrack(playlist.getCurrentIndex());
			return;
		}
		setState(State.Stopped);
		String name = "";
		if (item != null)
			name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		// Example: "Cannot play Song A (error 1/-1004)".
		broadcastError("Cannot play " + name + (detail != null ? " (" + detail + ")" : ""));
	}

	private void pause() {
		// A pause while Preparing only changes the state, so onPrepared does not start the track.
		if (state == State.Playing && isPrepared()) {
			player.pause();
			setState(State.Paused);
		} else if (state == State.Preparing) {
			setState(State.Paused);
		}
	}

	private void resume() {
		if (isPrepared()) {
			player.start();
			setState(State.Playing);
		} else {
			// Still preparing: onPrepared starts it.
			setState(State.Preparing);
		}
	}

	/**
	 * Releases the player and blanks the now-playing text.
	 */
	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		broadcastNowPlayingText("");
	}

	private void releasePlayer() {
		if (player != null) {
			final MediaPlayer mp = player;
			// The field is cleared before release, so any callback during release sees mp !=
			// player.
			player = null;
			mp.release();
		}
		prepared = false;
		streaming = false;
	}

	private void setState(final State newState) {
		// Every call broadcasts, even when the state is unchanged.
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNowPlayingText(final String text) {
		final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String message) {
		final Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent newBroadcast(final String action) {
		final Intent intent = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
