/*
 * Keeps a playlist's metadata, track list and current track, and moves through the tracks in index
 * order or in a stored shuffle order under the repeat mode. Builder and PlaylistExpander make
 * playlists from parallel resource arrays via makeTracks; PlaylistFile writes one as JSON and
 * reads it back, and the PlaylistFile constructor of Playlist adopts what was read. Builder and
 * PlaylistFile extend Job, whose volatile state another thread may set to CANCELLED to stop them
 * between tracks or buffers.
 */
package com.dravonex.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen with its current track and its shuffle and repeat modes.
 * Assets are looked up in folder, the part of the id before its first '/'.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum AdvanceMode {
		AUTOMATIC, MANUAL
	}

	/**
	 * MANUAL is a user's next or previous; AUTOMATIC is the end of a track.
	 */
	public enum Trigger {
		MANUAL, AUTOMATIC
	}

	public String id;
	public String title;
	public String author;
	public String imageUrl;
	public String description;
	public String category;
	public String folder;
	public String source;
	public String version;
	public String activityClassName;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * Both currentIndex and shuffleOrder hold positions in items; size() treats a null list as
	 * empty.
	 */
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * In SHUFFLE mode a permutation of 0..size()-1; playOrder makes a new one when it is null or
	 * its length no longer matches items.
	 */
	public List<Integer> shuffleOrder;
	/**
	 * -1 means no current track, so getCurrentItem returns null.
	 */
	private int currentIndex = -1;

	Playlist(final String id, final String title) {
		this.id = id;
		this.title = title;
		// E.g. id "rock/top40" gives folder "rock"; an id without '/' or a null id gives "".
		final int slash = id == null ? -1 : id.indexOf('/');
		folder = slash < 0 ? "" : id.substring(0, slash);
	}

	/**
	 * The playlist read from a playlist file.
	 */
	public Playlist(final PlaylistFile file, final Context context, final byte flags) {
		this(file.playlist.id, file.playlist.title);
		final Playlist p = file.playlist;
		author = p.author;
		imageUrl = p.imageUrl;
		description = p.description;
		category = p.category;
		source = p.source;
		version = p.version;
		activityClassName = p.activityClassName;
		advanceMode = p.advanceMode;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		// items and shuffleOrder are assigned, not copied, so this playlist shares both lists with
		// file.playlist.
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		currentIndex = p.currentIndex;
	}

	/**
	 * The expandable path keeps the playlist in a file it saves and loads again, so it needs a
	 * files folder it can write.
	 */
	public static boolean isExpandable(final Context context) {
		return context.getFilesDir() != null && context.getFilesDir().canWrite();
	}

	/**
	 * Nothing to check: playlists are complete as they are built or read.
	 */
	public static void validate() {
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(final int i) {
		return i >= 0 && i < size();
	}

	public AudioItem getItem(final int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int i) {
		currentIndex = i;
	}

	/**
	 * The -1 test keeps index -1 from counting as current when no track is selected.
	 */
	public boolean isCurrent(final int i) {
		return i != -1 && i == currentIndex;
	}

	public String getTrackUri(final int i) {
		final AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	/**
	 * The same playlist, possibly another copy of it: the ids match.
	 */
	public boolean isSameAs(final Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * A fresh random permutation, e.g. [2, 0, 1] for three tracks; currentIndex is left unchanged
	 * and keeps naming the same track.
	 */
	public void shuffle() {
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++)
			shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * SEQUENTIAL builds 0..size()-1 on every call; SHUFFLE reuses the stored order so successive
	 * moves follow one permutation.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size())
				shuffle();
			return shuffleOrder;
		}
		final List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * At a track's end ONE_TRACK stays on it. Otherwise the next track in play order; past the
	 * last one only ALL_TRACKS wraps, else nothing moves and false is returned.
	 */
	public boolean moveToNext(final Trigger trigger) {
		if (size() == 0)
			return false;
		// ONE_TRACK repeats only on AUTOMATIC and only while a valid track is current; a manual
		// next still advances.
		if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		final List<Integer> order = playOrder();
		// Works on positions in play order: with order [2, 0, 1] and current 0, position 1 gives
		// next position 2, track 1; no current track gives -1 + 1, the first track in order.
		int next = order.indexOf(currentIndex) + 1;
		// From track 1 in [2, 0, 1], ALL_TRACKS wraps to track 2; otherwise currentIndex stays
		// unchanged.
		if (next >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		currentIndex = order.get(next);
		return true;
	}

	/**
	 * The previous track in play order; before the first one only ALL_TRACKS wraps.
	 */
	public boolean moveToPrevious() {
		if (size() == 0)
			return false;
		final List<Integer> order = playOrder();
		final int pos = order.indexOf(currentIndex);
		// With no current track the move goes to the first track in play order instead.
		int previous = pos < 0 ? 0 : pos - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			previous = order.size() - 1;
		}
		currentIndex = order.get(previous);
		return true;
	}

	private static String at(final String[] values, final int i) {
		// Shorter side arrays are allowed: an entry past their end becomes null.
		return values != null && i < values.length ? values[i] : null;
	}

	/**
	 * files sets the count: 3 files with 2 titles give three tracks, the third with a null title.
	 */
	static List<AudioItem> makeTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
		final List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; files != null && i < files.length; i++)
			tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
		return tracks;
	}

	/**
	 * A piece of work that another thread may cancel through its state.
	 */
	abstract static class Job {
		enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * volatile so a cancel set on another thread is seen at the running loop's next check.
		 */
		public volatile State state = State.PENDING;

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Builds a playlist from the resource arrays, one track at a time, so it can be cancelled.
	 */
	public static class Builder extends Job {
		private final Playlist playlist;
		public String author;
		public String imageUrl;
		public String description;
		public String category;

		public Builder(final String id, final String title) {
			playlist = new Playlist(id, title);
		}

		public Builder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// A builder cancelled earlier stays CANCELLED instead of being marked RUNNING.
			if (!isCancelled())
				state = State.RUNNING;
			// All tracks are made first; the loop then stops adding at the first cancel it sees,
			// and tracks added before it stay.
			for (final AudioItem item : makeTracks(files, titles, descriptions, trackTypes)) {
				if (isCancelled())
					break;
				playlist.items.add(item);
			}
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		public Playlist build() {
			// Metadata is copied only here, so author and the others may be set before or after
			// addTracks.
			if (isCancelled())
				return null;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.category = category;
			state = State.FINISHED;
			return playlist;
		}
	}

	/**
	 * Makes the screen's playlist: empty for the manager to expand, or with its tracks when
	 * expandState is RESOURCES.
	 */
	public static class PlaylistExpander {
		public enum ExpandState {
			NONE, RESOURCES
		}

		private final Context context;
		private List<AudioItem> tracks = new ArrayList<AudioItem>();
		public String id;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public ExpandState expandState = ExpandState.NONE;

		public PlaylistExpander(final Context context) {
			this.context = context;
		}

		public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			tracks = makeTracks(files, titles, descriptions, trackTypes);
		}

		public Playlist build() {
			// The title is the app's label from its ApplicationInfo, not taken from the arrays.
			final Playlist p = new Playlist(id, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
			p.advanceMode = advanceMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.activityClassName = activityClassName;
			if (expandState == ExpandState.RESOURCES)
				p.items.addAll(tracks);
			// Shuffling after the tracks are added makes the order's length match size(); an empty
			// playlist gets an empty order that playOrder replaces once items grows.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}
	}

	/**
	 * A playlist saved as JSON with the time it was written.
	 */
	public static class PlaylistFile extends Job {
		private Playlist playlist;
		public long timestamp;

		public PlaylistFile() {
		}

		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Cancellation is checked before opening, between buffers and after reading, not during
		 * parsing; a cancelled read returns with playlist unchanged and state CANCELLED.
		 */
		public void read(final Context context, final String filename) throws IOException {
			if (isCancelled())
				return;
			state = State.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				final byte[] buffer = new byte[8192];
				// The loop also stops on a cancel, leaving the bytes partial, hence the check
				// after it.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled();)
					bytes.write(buffer, 0, n);
			}
			if (isCancelled())
				return;
			try {
				final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// id, timestamp, items and the mode names are required: a missing key throws
				// JSONException and an unknown enum name IllegalArgumentException, both reported
				// as IOException with state FAILED.
				final Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
				p.author = json.optString("author", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.description = json.optString("description", null);
				p.category = json.optString("category", null);
				p.source = json.optString("source", null);
				p.version = json.optString("version", null);
				p.activityClassName = json.optString("activityClassName", null);
				p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.currentIndex = json.optInt("currentIndex", -1);
				final JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					final JSONObject o = items.getJSONObject(i);
					final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null), o.optString("description", null),
							AudioItem.TrackType.valueOf(o.getString("trackType")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				// shuffleOrder is optional; without it playOrder builds one the first time SHUFFLE
				// needs it.
				final JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					p.shuffleOrder = new ArrayList<Integer>();
					for (int i = 0; i < order.length(); i++)
						p.shuffleOrder.add(order.getInt(i));
				}
				timestamp = json.getLong("timestamp");
				// playlist is replaced only once every field parsed, so a failed read leaves the
				// earlier value.
				playlist = p;
				state = State.FINISHED;
			} catch (final JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		public void write(final DataOutputStream out) throws IOException {
			final Playlist p = playlist;
			try {
				final JSONArray items = new JSONArray();
				// A null field is dropped by put, and read's optString then gives null back, so
				// null metadata survives a save and load.
				for (final AudioItem item : p.items)
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("trackType", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				timestamp = System.currentTimeMillis();
				final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("title", p.title)
						.put("author", p.author).put("imageUrl", p.imageUrl).put("description", p.description).put("category", p.category)
						.put("source", p.source).put("version", p.version).put("activityClassName", p.activityClassName)
						.put("advanceMode", p.advanceMode.name()).put("shuffleMode", p.shuffleMode.name())
						.put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex).put("items", items);
				// Without a shuffle order no key is written and read() leaves it null.
				if (p.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
				// UTF-8 here matches the decoding in read().
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (final JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
