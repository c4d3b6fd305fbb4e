/*
 * Turns one track into the device's default ringtone, notification or alarm sound. onHandleIntent
 * validates the intent, then copyTrack picks a source (bundled asset, the audio cache's file, or
 * an HTTP download) and writes it beside the target file. The old media store row is dropped, the
 * copy is renamed into place, a new row from makeValues is inserted, and its uri becomes the
 * default. makeFileName derives the file name from the title or uri. Validation failures and the
 * caught exceptions end in an ERROR broadcast.
 */
package com.dravonex.songs.lasthits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared folder for ringtones, notifications or alarms, registers it with
 * the media store and makes it the default sound of that type. Runs on the IntentService worker
 * thread; the outcome goes out as a local broadcast (RINGTONE_SET or ERROR).
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.dravonex.songs.lasthits.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.dravonex.songs.lasthits.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.dravonex.songs.lasthits.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_RINGTONE_URI = "com.dravonex.songs.lasthits.SetRingtoneService.RINGTONE_URI";
	public static final String EXTRA_MESSAGE = "com.dravonex.songs.lasthits.SetRingtoneService.MESSAGE";
	public static final String ACTION_RINGTONE_SET = "com.dravonex.songs.lasthits.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.dravonex.songs.lasthits.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		// A missing type reads as 0, which getDirectoryName maps to null, so it is reported as an
		// unknown type.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		String directory = getDirectoryName(type);
		if(item == null || item.uri == null || item.uri.length() == 0) {
			broadcastError(type, "No track given");
		} else if(directory == null) {
			broadcastError(type, "Unknown sound type " + type);
		} else if(item.isAsset() && (folder == null || folder.length() == 0)) {
			broadcastError(type, "No asset folder given");
		} else {
			try {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// Creates the public folder when absent; if that fails, nothing can be written.
				if(!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Could not create " + dir);
				}
				File file = new File(dir, makeFileName(item));
				// The copy goes to a temporary file first: a failed copy leaves any earlier file in
				// place, and removing the old media store row (which may delete its file) happens
				// before the new file takes the name.
				File part = new File(dir, file.getName() + ".part");
				copyTrack(item, folder, part);
				ContentResolver resolver = getContentResolver();
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				// Fails when an existing file cannot be deleted or the rename fails; && binds
				// tighter than ||, so the rename is tried only once any old file is gone. The
				// leftover .part file is then removed.
				if(file.exists() && !file.delete() || !part.renameTo(file)) {
					part.delete();
					throw new IOException("Could not write " + file);
				}
				// The row's DATA column holds the final path, so the media store points at the
				// renamed copy.
				Uri newUri = resolver.insert(contentUri, makeValues(item, file, type));
				if(newUri == null) {
					throw new IOException("The media store did not accept " + file);
				}
				// The default is set to the inserted row's content uri, which the RINGTONE_SET
				// broadcast also carries.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
				Intent result = new Intent(ACTION_RINGTONE_SET);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_RINGTONE_TYPE, type);
				result.putExtra(EXTRA_RINGTONE_URI, newUri);
				LocalBroadcastManager.getInstance(this).sendBroadcast(result);
			} catch(IOException | SecurityException | IllegalArgumentException e) {
				// A null exception message is replaced by the exception's toString, so the ERROR
				// broadcast always has text.
				broadcastError(type, e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its public folder; any other value, including TYPE_ALL or
	 * combined flags, gives null.
	 */
	private static String getDirectoryName(int type) {
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Last path segment of the track's uri, without query or fragment for a web address.
	 */
	private static String getLastSegment(AudioItem item) {
		String path = item.uri;
		if(item.hasLink()) {
			path = Uri.parse(path).getPath();
			if(path == null) {
				path = "";
			}
		}
		int slash = path.lastIndexOf('/');
		return slash >= 0 ? path.substring(slash + 1) : path;
	}

	private static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		// Accepts a dot that is neither first nor last, with at most five characters after it:
		// song.MP3 gives mp3, while .mp3 and notes.readme give nothing.
		if(dot > 0 && dot < name.length() - 1 && name.length() - dot <= 6) {
			return name.substring(dot + 1).toLowerCase(Locale.US);
		}
		return "";
	}

	private static String sanitize(String name) {
		StringBuilder sb = new StringBuilder();
		// At most 80 characters are kept; control characters and path-reserved characters become
		// underscores, so AC/DC: Live? becomes AC_DC_ Live_.
		for(int i = 0; i < name.length() && sb.length() < 80; i++) {
			char c = name.charAt(i);
			sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		String result = sb.toString().trim();
		// Leading dots are dropped, so names like .. or .hidden cannot be used as is.
		while(result.startsWith(".")) {
			result = result.substring(1);
		}
		return result;
	}

	/**
	 * The sanitized title, or else the uri's last segment, with the extension of the uri.
	 */
	static String makeFileName(AudioItem item) {
		String segment = getLastSegment(item);
		String extension = getExtension(segment);
		// Example: a null title and uri .../song.ogg give song.ogg; title My Song and uri
		// .../stream give My Song.mp3, since a missing extension defaults to mp3.
		String base = item.title != null ? sanitize(item.title) : "";
		if(base.length() == 0) {
			// Strips the dot and extension from the segment before using it as the base.
			base = sanitize(extension.length() > 0 ? segment.substring(0, segment.length() - extension.length() - 1) : segment);
		}
		if(base.length() == 0) {
			base = "track";
		}
		if(extension.length() == 0) {
			extension = "mp3";
		}
		return base + "." + extension;
	}

	private void copyTrack(AudioItem item, String folder, File target) throws IOException {
		if(item.isAsset()) {
			copy(getAssets().open(folder + "/" + item.uri), target);
			return;
		}
		// Second source: a cached copy, looked up in the cache map named audio_cache.dat, is used
		// only if its file still exists; otherwise the track is downloaded like an uncached one.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if(map != null && map.isCached(item.uri)) {
			String path = map.getPath(item.uri);
			if(path != null && path.length() > 0 && new File(path).exists()) {
				copy(new FileInputStream(path), target);
				return;
			}
		}
		download(item.uri, target);
	}

	private void download(String address, File target) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
		try {
			// Waits at most 15 s to connect and 30 s between reads; any status but 200 fails with
			// the code in the message.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download failed: HTTP " + code + " for " + address);
			}
			copy(connection.getInputStream(), target);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Copies and closes the stream. A partly written target is deleted.
	 */
	private static void copy(InputStream in, File target) throws IOException {
		// done turns true only after the whole stream is written, so any exception from reading or
		// writing deletes the target before it propagates; both streams are closed either way.
		boolean done = false;
		try(InputStream input = in; OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[16384];
			int count;
			while((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			done = true;
		} finally {
			if(!done) {
				target.delete();
			}
		}
	}

	private static ContentValues makeValues(AudioItem item, File file, int type) {
		String extension = getExtension(file.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if(mimeType == null) {
			mimeType = "mp3".equals(extension) ? "audio/mpeg" : "audio/*";
		}
		String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : file.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if(item.artist != null && item.artist.length() > 0) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// Exactly one of the three flags is true for a valid type, and IS_MUSIC is false so the
		// copy is not listed as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	private void broadcastError(int type, String message) {
		// Carries the requested type so a receiver can tell which sound failed.
		Intent intent = new Intent(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		intent.putExtra(EXTRA_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
