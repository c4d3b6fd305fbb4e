/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Each outcome is reported through local broadcasts and a status name persisted in private
 * shared preferences. The static current playlist is the shared state: LOAD and EXPAND replace it,
 * EXPAND and SAVE read it, and other components reach it through the static accessors. CANCEL is
 * acted on in onStartCommand on the main thread, setting flags that the worker checks after each
 * job; that cross-thread use is why the job fields are volatile. The static is* helpers read the
 * persisted status, so callers can query progress without binding to the service.
 */
package com.dravonex.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573046_PlaylistManager extends IntentService {
	/**
	 * Only CANCEL sets this, and nothing in this instance clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.Builder playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;

	public Audio573046_PlaylistManager() {
		super("Audio573046_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age loads. An
	 * intent without the extra instead defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(
				"com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.LOAD", null,
						context, Audio573046_PlaylistManager.class);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null whenever no playlist was built. If the read was cancelled or ended FAILED, the
	 * status is left as LOADING; otherwise it becomes STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null)
			try {
				// The time is taken before the read, so a slow read does not add to the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled()
						&& (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
					final long age = now - playlistFile.timestamp;
					// A future timestamp (negative age) also counts as stale. With the one-day
					// default of 86,400,000 ms, a file written 90,000,000 ms ago is STALE and
					// yields null.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistFile, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
				"com.dravonex.songs.lasthits.Audio573046.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The action and broadcast names in this service start with this prefix; the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.dravonex.songs.lasthits.Audio573046.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING. Otherwise the
	 * file state moves from RUNNING to FINISHED or FAILED. An IOException from writing, flushing
	 * or closing reaches the outer catch, which reports ERROR_SAVING instead of SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(
						filename, MODE_PRIVATE)));
				playlistFile.write(out);
				playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
			} catch (final IOException e) {
				playlistFile.state = Playlist.PlaylistFile.State.FAILED;
				throw e;
			} finally {
				if (out != null)
					try {
						out.flush();
					} finally {
						out.close();
					}
			}
			// Reached only when write, flush and close all succeeded.
			setStatus(PlaylistStatus.SAVED);
			final Intent bcIntent = new Intent();
			bcIntent
					.setAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcIntent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(bcIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value;
	 * broadcasts report the in-memory field.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences statusPrefs = getSharedPreferences(
				"com.dravonex.songs.lasthits.Audio573046.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers learn which stage failed; the filename and playlist
	 * id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			bcIntent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			bcIntent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcaster.sendBroadcast(bcIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On teardown, a pending or running read is marked CANCELLED unless a save is under way,
		// and a live expansion is cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.RUNNING))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.Builder.State.PENDING || playlistExpander.state == Playlist.Builder.State.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before validation, so status queries see the job at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra(
						"com.dravonex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMilliSecs);
					// Cancellation is checked after the load and outranks its result: a playlist
					// read before CANCEL arrived is not made current, and CANCELLED_LOADING is
					// broadcast.
					if (cancelled
							|| playlistFile != null
							&& playlistFile.isCancelled()
							|| playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the read ended FAILED.
						final Intent bcIntent = new Intent();
						bcIntent.setAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(
								"com.dravonex.songs.lasthits.PlaylistManager.extra.STATUS",
								status.name());
						bcIntent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(bcIntent);
					} else {
						if (loadedPlaylist != null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							currentPlaylist = loadedPlaylist;
							bcIntent.putExtra(
									"com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
							bcIntent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							broadcaster.sendBroadcast(bcIntent);
						}
					}
				}
			} else if ("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// The static is read once, so the whole job works on one playlist even if
				// setCurrentPlaylist replaces it meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String currentId = current.id;
					// Each of the four resource ids defaults to 0 when its extra is missing and is
					// passed to Resources.getStringArray.
					final int filesResid = intent.getIntExtra(
							"com.dravonex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0x0);
					final int titlesResid = intent.getIntExtra(
							"com.dravonex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0x0);
					final int descriptionsResId = intent.getIntExtra(
							"com.dravonex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0x0);
					final int trackTypesResId = intent.getIntExtra(
							"com.dravonex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);
					final String filename = intent.getStringExtra(
							"com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME");
					// A missing filename still passes the empty check, so with the flag set,
					// savePlaylist receives null and reports ERROR_SAVING.
					final boolean persistAfterExpanding = (!""
							.equals(filename))
							&& intent.getBooleanExtra(
									"com.dravonex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (!cancelled && current != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder keeps the current id, title, author, image URL,
							// description and category; only the tracks come from the resource
							// arrays.
							playlistExpander = new Playlist.Builder(
									current.id,
									current.title);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesResid);
								final String[] titles = res
										.getStringArray(titlesResid);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.author = current.author;
								playlistExpander.imageUrl = current.imageUrl;
								playlistExpander.description = current.description;
								playlistExpander.category = current.category;
								expandedPlaylist = playlistExpander
										.addTracks(
												files,
												titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// As with LOAD, cancellation outranks a built playlist.
					if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (expandedPlaylist != null) {
						// The order is status, AudioService, current playlist, broadcast, then the
						// optional save, so the saved playlist is the one already made current.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcIntent.putExtra(
									"com.dravonex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(bcIntent);
						}
						if (persistAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					// With no current playlist there is nothing to expand, and no playlist id can
					// be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whichever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME"));
			} else if ("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.CANCEL"
					.equals(action))
				// cancelling is handled in onStartCommand
				;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so CANCEL takes effect
			// while the worker is busy with an earlier job, and onHandleIntent's checks then see
			// the flags.
			if ("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The base class still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
