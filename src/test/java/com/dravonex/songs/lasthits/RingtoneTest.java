package com.dravonex.songs.lasthits;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A track as ringtone, notification or alarm sound, from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Indexed by group - 1: group 1 is ringtones, 2 notifications, 3 alarms. FLAGS uses the same
	 * order.
	 */
	private static final String[] DIRS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
	private static final String[] FLAGS = { AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM };
	private final Application app = RuntimeEnvironment.getApplication();
	private Media media;

	/** The media store as it treats this app (target 28): rows keep the _data path given. */
	public static class Media extends ContentProvider {
		/**
		 * Every inserted row keyed by its returned Uri; assertSet looks the default sound up here.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues v) {
			// Ids count from 1 by insertion order, so the first insert gets id 1. Nothing is ever
			// deleted, so ids stay unique.
			final Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, v);
			return row;
		}
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		// Clears any playlist left by another test, so each launch loads or expands its own.
		// Storage starts mounted and the provider is registered under the "media" authority.
		Audio573046_PlaylistManager.setCurrentPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(Media.class, "media");
	}

	/**
	 * Switches the write-settings app op, which decides whether the flows below must send the user
	 * to the settings screen.
	 */
	private void allowWriteSettings(final boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * The group id selects the sound type and the item id selects the track index.
	 */
	private static RoboMenuItem item(final int group, final int track) {
		final RoboMenuItem item = new RoboMenuItem();
		item.setGroupId(group);
		item.setItemId(track);
		return item;
	}

	private static int type(final int group) {
		// Groups 1 and 2 equal RingtoneManager's TYPE_RINGTONE and TYPE_NOTIFICATION, but alarms
		// are type 4, so group 3 is mapped to TYPE_ALARM.
		return group == 3 ? RingtoneManager.TYPE_ALARM : group;
	}

	/** Asserts the default sound of the group's type is a row for the copied track in its folder. */
	private void assertSet(final int group, final String title) {
		final int type = type(group);
		// The copy and insert happen after the click returns, so the test waits until a default
		// for the type has been set.
		assertTrue(AppHost.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
		final ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		// The _data path the app supplied must point into the public folder for the type, be named
		// title + ".ogg", and be non-empty.
		final File file = new File(row.getAsString("_data"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(DIRS[group - 1]), title + ".ogg"), file);
		assertTrue(file.length() > 0);
		assertTrue(row.getAsBoolean(FLAGS[group - 1]));
	}

	/** Clicks the positive button of the latest dialog, after checking its message. */
	private static void confirm(final int message) {
		// A support-library dialog, unlike the platform AlertDialog that RingtoneTest's menu test
		// reads.
		final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(dialog.getContext().getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	/** The system's permission screen answers the request with a grant. */
	private void grantStorage(final Audio573046 activity, final int request) {
		// The runtime permission request appears as an activity started for result. Its request
		// code must equal the menu group.
		final IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(request, screen.requestCode);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// A result of 0 is PERMISSION_GRANTED. The grant is also set on the application so later
		// checks see it.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { WRITE_EXTERNAL_STORAGE })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { 0 }));
	}

	@Test
	public void eachItemMakesTheTrackTheDefaultSound() {
		// With both grants in place, no dialog appears, and each group sets track group - 1
		// directly.
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		final Audio573046 activity = AppHost.launch(null).get();
		final String[] titles = app.getResources().getStringArray(R.array.Audio573046_track_titles);
		for (int group = 1; group <= 3; group++) {
			activity.onContextItemSelected(item(group, group - 1));
			assertSet(group, titles[group - 1]);
		}
	}

	@Test
	public void asksForTheSettingsGrantThenForStorage() {
		allowWriteSettings(false);
		final Audio573046 activity = AppHost.launch(null).get();
		// Back from the settings screen without the grant: the action is dropped.
		activity.onContextItemSelected(item(2, 0));
		confirm(R.string.write_settings_permission_request);
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		// The settings screen is started with request code 50. Cancelling without the grant asks
		// for no storage permission.
		assertEquals(50, settings.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// With the grant it goes on to the storage rationale, the request, and the sound.
		activity.onContextItemSelected(item(3, 1));
		confirm(R.string.write_settings_permission_request);
		settings = shadowOf(activity).getNextStartedActivityForResult();
		// The grant is switched on before the cancelled result arrives: the app checks the grant
		// itself, not the result code, and so goes on.
		allowWriteSettings(true);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		confirm(R.string.file_save_permission_request);
		// The storage request carries group 3 as its code, and track 1 becomes the alarm sound.
		grantStorage(activity, 3);
		assertSet(3, "Middle Tone");
		// Without the rationale the request comes at once.
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		activity.onContextItemSelected(item(2, 2));
		grantStorage(activity, 2);
		assertSet(2, "High Tone");
	}

	@Test
	public void refusesLiveStreamsNoStorageAndRingtonesWithoutPhone() throws Exception {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// A fresh file whose first track is a live stream, so the app loads it as it is and the
		// row indices match the items.
		AppHost.writeFile("Audio573046_playlist.json", "{\"timestamp\":" + System.currentTimeMillis()
				+ ",\"id\":\"Audio573046/playlist_1013039_833090_573046\",\"advanceMode\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\","
				+ "\"repeatMode\":\"OFF\",\"items\":[{\"uri\":\"http://127.0.0.1:9/live\",\"title\":\"Live\",\"trackType\":\"LIVE_STREAM\"},"
				+ "{\"uri\":\"low_tone.ogg\",\"title\":\"Low Tone\",\"trackType\":\"FILE\"}]}");
		final Audio573046 activity = AppHost.launch(null).get();
		activity.onContextItemSelected(item(2, 0));
		assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		// Storage is removed only for the alarm attempt and mounted again for the next one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.onContextItemSelected(item(3, 1));
		assertEquals("Cannot set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device with no phone cannot take a ringtone, so group 1 is refused with a toast.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.onContextItemSelected(item(1, 1));
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		AppHost.settle();
		// Settling first lets any late work run; the provider must still hold no row from the
		// three refusals.
		assertTrue(media.rows.isEmpty());
		// The context menu of a long-pressed row no longer offers it.
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performLongClick();
		// The long-press menu is a platform AlertDialog list. Its items are read as strings and
		// compared with the menu titles.
		final ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		final List<String> offered = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++)
			offered.add(menu.getItem(i).toString());
		assertTrue(offered.toString(), offered.contains(app.getString(R.string.audio_context_menu_notification_sound)));
		assertFalse(offered.toString(), offered.contains(app.getString(R.string.audio_context_menu_ringtone)));
	}
}
