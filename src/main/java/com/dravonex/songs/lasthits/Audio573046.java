/*
 * Shows one playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService instead of playing audio itself. The playlist is either built straight from
 * resource arrays or loaded and expanded by Audio573046_PlaylistManager, whose answers arrive as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache services
 * and registers three local receivers, and onStop releases them; the player's broadcasts then
 * drive the seek bar, title and play/pause buttons. Context-menu actions set a track as a system
 * sound behind permission checks, share it, download, cancel or remove cached copies, and open a
 * track-info dialog filled by background readers.
 */
package com.dravonex.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control bar and as both track callbacks of PlaylistAdapter,
 * so a tap on a row plays that track and a long press builds the per-track context menu.
 */
public class Audio573046 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	/**
	 * Position of this class among the entries of activity_000_classes, worked out once in
	 * onCreate; -1 when no entry matches. The share actions pass it to ActivityTitles.getTitle for
	 * their fallback text.
	 */
	int classIndex = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and comparing it with the no_track string decides whether a prepared
	 * track's title may overwrite it.
	 */
	private String statusText;
	/**
	 * The sound action waiting for a permission: a request code from 1 to 3 and the track index it
	 * applies to. Both are written together and reset together to -1, which means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences at every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * The list this screen shows. It may be replaced by the service's own instance when both
	 * describe the same playlist, and by the manager's playlist when a load or expand broadcast
	 * arrives.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * All three receivers are registered and unregistered through this manager, so they only see
	 * broadcasts sent inside the app's own process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Tints for the control bar, both set by applyThemeColors: primary for the play controls, the
	 * times and active mode icons, secondary for inactive mode icons.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background colour of the control bar, taken from onToolbarSwatchReady when a swatch is
	 * offered.
	 */
	private int swatchColor;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call on the player service, so onStart does not bind a second
	 * time while a connection is still pending, and so onStop also unbinds such a pending bind.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the context and options menus; each one is read before its entry is
	 * added or its action runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Which visibility the blink runnable applies on its next tick; it flips after every tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created together with the activity on the main thread, so work posted here from reader
	 * listeners runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Running cache reconciliation; started when the cache service connects and cancelled in
	 * onStop.
	 */
	private Audio573046.CacheSyncTask cacheSyncTask;
	/**
	 * True when the playlist comes through Audio573046_PlaylistManager rather than straight from
	 * resources. It enables saving in onStop and reloading in onRestart, and survives recreation
	 * through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts as soon as both the playlist and the player service are available;
	 * the flag is cleared once that check has run.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	private int lastRotation = -1;
	/**
	 * Refresh entry of the options menu, or null before the menu exists or when the entry was
	 * removed. Its action view is swapped for a ProgressBar while an expansion runs.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is wanted but refreshItem is not yet available, so
	 * onCreateOptionsMenu starts it later. Saved in instance state.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh entry; set together with playlistExpandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask cacheLoadTask;
	/**
	 * Views of the control bar, looked up lazily. onStop nulls the seek bar and the title view so
	 * the next lookup finds the current views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * URI that isNewHtml compares against; a live stream whose URI equals it gets empty track info
	 * without a fetch. Kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Bound cache service, set in onServiceConnected and nulled in onStop; the context-menu
	 * actions that use it fall back to startService intents while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	protected RecyclerView recyclerView;
	private AudioService audioService;
	/**
	 * State of the track-info dialog (id 2). These fields survive recreation through instance
	 * state, so the dialog can be rebuilt with the same text and scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
	 * Parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Reader started for trackInfoItem; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected and updatePlaylistView first finds both the playlist and the service acts
	 * on it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the player service. On connect it shares one playlist object with the service
	 * where it can, then carries out any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service instance; the cast ties this screen to
			// AudioService.
			Audio573046.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio573046.this.serviceBound = true;
			// The controls are refreshed before any playlist hand-over, so they first reflect
			// whatever the service is doing.
			Audio573046.this.refreshPlaybackUi();
			// A track of this playlist that is paused when the screen comes back makes the time
			// label blink, as a Paused broadcast would.
			if(Audio573046.this.audioService != null && Audio573046.this.isPlayingThisPlaylist() && Audio573046.this.audioService.getState() == AudioService.State.Paused) {
				Audio573046.this.startTitleBlink();
			}

			if(Audio573046.this.playlist != null && Audio573046.this.audioService != null) {
				Playlist servicePlaylist = Audio573046.this.audioService.getPlaylist();
				// A service with a non-empty playlist keeps it. When it describes the same
				// playlist the activity adopts the service's instance, so the current index and
				// player state are shared; when it is a different one nothing is handed over and
				// the service goes on with its own list.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Audio573046.this.playlist.isSameAs(servicePlaylist)) {
						Audio573046.this.playlist = servicePlaylist;
						Audio573046.this.audioService.retryCount = 0;
						Audio573046.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio573046.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, receives this screen's playlist
					// with retries reset and auto-play off, so binding alone starts nothing.
					Audio573046.this.audioService.setPlaylist(Audio573046.this.playlist);
					Audio573046.this.audioService.retryCount = 0;
					Audio573046.this.audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent wins over the request to start at
				// track 0; both flags are cleared so a later reconnect does not start playback
				// again.
				if(Audio573046.this.autoPlayTrack >= 0) {
					Audio573046.this.playTrack(Audio573046.this.autoPlayTrack);
					Audio573046.this.autoPlayTrack = -1;
					Audio573046.this.pendingAutoPlay = false;
				} else if(Audio573046.this.pendingAutoPlay) {
					Audio573046.this.playTrack(0);
					Audio573046.this.pendingAutoPlay = false;
				}
			}

			// The mode icons follow the saved preferences, not the service's playlist.
			Audio573046.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio573046.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it makes audio_cache.dat the service's current
	 * cache file, merges a leftover per-screen file into it, and starts CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio573046.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio573046.this.cacheBound = true;
			AudioCacheService service = Audio573046.this.cacheService;
			// When another cache file is loaded its map is saved and then unloaded before
			// switching, so its entries are written out first; a loaded map with no file name is
			// switched with the flag set to true instead.
			if(service.cacheMap != null) {
				if(!"audio_cache.dat".equals(service.currentFileName)) {
					if(service.currentFileName == null || service.currentFileName.length() <= 0) {
						service.setCurrentFile("audio_cache.dat", true);
					} else {
						service.saveCacheFile(service.currentFileName, service.cacheMap);
						service.unloadCacheFile(service.currentFileName);
						service.setCurrentFile("audio_cache.dat", false);
					}
				}
			} else {
				// No map is loaded yet, so the shared file is simply made current.
				service.setCurrentFile("audio_cache.dat", false);
			}

			AudioCacheService loaderService = Audio573046.this.cacheService;
			// Starts AudioCacheLoader to merge the per-screen file into the current cache and
			// delete it, unless isNotFound reports it missing or it already is the current file.
			if(!AudioCacheService.isNotFound(loaderService, "Audio573046_cache.dat") && !"Audio573046_cache.dat".equals(loaderService.currentFileName)) {
				Intent intent = new Intent(loaderService, AudioCacheLoader.class);
				intent.putExtra("com.dravonex.songs.lasthits.extra.FILENAME", "Audio573046_cache.dat");
				intent.putExtra("com.dravonex.songs.lasthits.extra.MERGE_AND_DELETE", true);
				loaderService.startService(intent);
			}

			// The task is an inner class that reads the activity through its own field, so that
			// field is set before execute starts doInBackground.
			Audio573046.this.cacheSyncTask = Audio573046.this.new CacheSyncTask();
			Audio573046.this.cacheSyncTask.activity = Audio573046.this;
			Audio573046.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio573046.this.cacheBound = false;
			Audio573046.this.cacheLoadTask = null;
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(Audio573046.this.currentTimeView != null) {
				int visibility;
				// Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the label's
				// space, so the controls beside it do not shift.
				if(Audio573046.this.titleBlinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}

				Audio573046.this.currentTimeView.setVisibility(visibility);
				Audio573046.this.titleBlinkVisible = !Audio573046.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the time label once a second. It re-posts itself only while the
	 * service reports playing, so a pause ends the loop, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(Audio573046.this.audioService != null) {
				if(Audio573046.this.seekBar != null) {
					int position = Audio573046.this.audioService.getPosition();
					// A position of -1 means none is known; the label then shows 0:00.
					if(position != -1) {
						Audio573046.this.seekBar.setProgress(position);
						Audio573046.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio573046.this.seekBar.setProgress(position);
						Audio573046.this.setCurrentTime("0:00");
					}

					if(Audio573046.this.audioService.isPlaying()) {
						Audio573046.this.seekBar.postDelayed(Audio573046.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: the title, then whichever of artist, album and year are
	 * non-empty in brackets, then the track URI when the item has a link. For example, title Song,
	 * artist A, no album and year 1999 give Song (A, 1999). Without a title the URI alone is used,
	 * and with neither the inner text is empty. The result is placed into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		String title;
		if(item != null && (title = item.title) != null && title.length() > 0) {
			text = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// Brackets appear only when at least one of the three parts exists, and commas go only
			// between parts present, so Song with only a year becomes Song (1999).
			if(hasArtist || hasAlbum || hasYear) {
				text = text + " (";
				if(hasArtist) {
					text = text + artist;
					if(hasAlbum) {
						text = text + ", " + album;
					}

					if(hasYear) {
						text = text + ", " + year;
					}
				} else if(hasAlbum) {
					text = text + album;
					if(hasYear) {
						text = text + ", " + year;
					}
				} else if(hasYear) {
					text = text + year;
				}

				text = text + ")";
			}

			// The link follows after one space, as in Song (A) and then the URI.
			if(item.hasLink()) {
				if(text.length() > 0) {
					text = text + " ";
				}

				text = text + item.uri;
			}
		} else if(item != null && (title = item.uri) != null && title.length() > 0) {
			text = item.uri;
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Runs the ringtone, notification or alarm action behind the storage permission. The request
	 * code doubles as the permission request code, and each code maps to a sound type: 1 to the
	 * ringtone, 2 to the notification sound, 3 to the alarm sound. Pending values are stored first because
	 * onRequestPermissionsResult and the rationale dialog read them back.
	 */
	private void setAudioWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// With the permission already granted, control skips to running the action at once.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system wants an explanation shown, the dialog's positive button repeats the
			// request with the stored code; every other way out drops the pending action.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every choice except the positive button forgets the pending action.
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio573046.this.pendingRequestCode = -1;
								Audio573046.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio573046.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio573046.this.pendingRequestCode);
								break;
							default:
								Audio573046.this.pendingRequestCode = -1;
								Audio573046.this.pendingTrackIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio573046.this.pendingRequestCode = -1;
						Audio573046.this.pendingTrackIndex = -1;
					}
				};
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}

			// No explanation is needed: the answer arrives in onRequestPermissionsResult with the
			// same request code, which then reads pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch(requestCode) {
			case 1:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared after running, so a later settings or permission result cannot repeat the
		// action.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * maxAgeMillis is passed on as the manager's maximum age: a day, or 0 when restoring a
	 * track-info request.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver turns into a shown playlist or an expansion.
		Intent intent = new Intent("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.LOAD", null, this, Audio573046_PlaylistManager.class);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573046_playlist.json");
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the track-info fields from a reader result. A result that is null, or is
	 * AudioLoadResult.empty() by reference, leaves only the item's title and description.
	 * Otherwise a non-empty song title goes below the item title after a blank line, as in Radio
	 * One, a blank line, Some Song, and a stream block lists status, listener counts and bitrate,
	 * one per line. Artist, album and year are always blanked, so onPrepareDialog hides those
	 * sections.
	 */
	private void fillTrackInfo(AudioItem item, AudioLoadResult result) {
		String shoutcastText;
		if(result != null && result != AudioLoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			// A non-zero status is shown as online, zero as offline.
			shoutcastText = new StringBuilder()
					.append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called by the reader listeners when a fetch ends. The work is posted to the main-thread
	 * handler, which removes the progress dialog (id 3), fills the fields, resets the scroll
	 * offset to the top and shows the info dialog (id 2), whose onPrepareDialog then fills the
	 * view.
	 */
	void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
		// The fetch is over, so the pending task and item are dropped at once and
		// onSaveInstanceState no longer saves an item to fetch again.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio573046.this.removeDialog(3);
					Audio573046.this.fillTrackInfo(item, result);
					Audio573046.this.trackInfoScrollY = 0;
					Audio573046.this.showingTrackInfo = true;
					Audio573046.this.showDialog(2);
					Audio573046.this.isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Shuffle on keeps the current drawable and tints it with the primary colour; sequential and
	 * any other mode reset the shuffle drawable and use the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
	 * icon, persists the mode and optionally shows a toast. A fresh shuffle order is drawn for
	 * this playlist first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		// When shuffling, the service list copies this playlist's order if the lengths agree or it
		// has no items, so both step through tracks the same way; an order of 10 entries for a
		// 10-item service list is copied, while a 12-item list shuffles on its own. The new
		// ArrayList keeps the two orders from sharing one list object.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean orderCopied = false;
				if(this.playlist != null) {
					Playlist ownPlaylist = this.playlist;
					if(ownPlaylist != null && ownPlaylist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || ownPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(ownPlaylist.shuffleOrder);
						orderCopied = true;
					}
				}

				if(!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(shuffleMode);
		// Saved under PLAYLIST_MODE with commit, which writes synchronously; getSavedShuffleMode
		// reads it back for icons, menus and newly built playlists.
		SharedPreferences preferences = this.getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, so only the shuffle button shows a toast.
		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Off uses the plain repeat drawable in the secondary colour; one-track switches to the
	 * repeat-one drawable and all-tracks to the plain one, both in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = this.findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(repeatMode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * The mode goes to the service and to this playlist separately, since the service may hold
	 * another playlist object, and is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences preferences = this.getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument; dismissing
	 * with back or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while a track of this playlist plays; otherwise play shows. The
	 * buttons are looked up on first use and the lookups are kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True only with a bound cache service and a non-empty name whose file exists in the cache
	 * map's folder.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.cacheMap.getFolder(), fileName).exists();
	}

	/**
	 * A null URI is never new; while lastBadHtml is null, every other URI is.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Asks for permission to change system settings. The positive button opens the system screen
	 * for this package with request code 50, and onActivityResult then retries the sound action if
	 * the permission was given.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio573046.this.pendingRequestCode = -1;
						Audio573046.this.pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dravonex.songs.lasthits"));
						Audio573046.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio573046.this.pendingRequestCode = -1;
						Audio573046.this.pendingTrackIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio573046.this.pendingRequestCode = -1;
				Audio573046.this.pendingTrackIndex = -1;
			}
		};
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	// Hands the service's playlist over to the newly loaded one, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; with no service playlist the new
		// one is handed over directly.
		if(this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if(currentPlaylist != null) {
				Playlist.validate();
				Playlist ownPlaylist = this.playlist;
				// The two count as the same when they are one object or when every listed field is
				// equal, items and shuffle order included.
				boolean same = true;
				if(ownPlaylist != currentPlaylist) {
					if(ownPlaylist instanceof Playlist) {
						if(!EqualsUtil.equal(currentPlaylist.advanceMode, ownPlaylist.advanceMode) || !EqualsUtil.equal(currentPlaylist.id, ownPlaylist.id)
								|| !EqualsUtil.equal(currentPlaylist.activityClassName, ownPlaylist.activityClassName) || !EqualsUtil.equal(currentPlaylist.folder, ownPlaylist.folder)
								|| !EqualsUtil.equal(currentPlaylist.shuffleMode, ownPlaylist.shuffleMode) || !EqualsUtil.equal(currentPlaylist.source, ownPlaylist.source)
								|| !EqualsUtil.equal(currentPlaylist.repeatMode, ownPlaylist.repeatMode) || !EqualsUtil.equal(currentPlaylist.version, ownPlaylist.version)
								|| !EqualsUtil.equal(currentPlaylist.items, ownPlaylist.items) || !EqualsUtil.equal(currentPlaylist.shuffleOrder, ownPlaylist.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}

				// When this playlist has drifted from the service's, the new one is handed over
				// only if it describes the same playlist as the service's; otherwise the service
				// keeps its own list and the method returns.
				if(!same) {
					if(!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Carries the current track over. The service playlist's index is used if its
					// item still matches the service's current item; otherwise the new list is
					// searched for an equal item, then for one whose URI matches ignoring case. A
					// current item with URI a.mp3 at position 3 of the new list gives index 3; no
					// match leaves -1.
					int index = currentPlaylist.getCurrentIndex();
					findIndex: {
						if(index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
							AudioItem currentItem = this.audioService.getCurrentItem();
							if(currentItem != null) {
								findItem: {
									if(newPlaylist.items != null && currentItem != null) {
										int size = newPlaylist.items.size();
										for(index = 0; index < size; index++) {
											if(currentItem.equals(newPlaylist.items.get(index))) {
												// Leaves index at the matching position and skips
												// the reset to -1 below.
												break findItem;
											}
										}
									}

									index = -1;
								}

								if(index == -1) {
									String uri = currentItem.uri;
									if(newPlaylist.items != null && uri != null) {
										int size = newPlaylist.items.size();
										for(index = 0; index < size; index++) {
											if(uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												// Leaves the labelled block with index at the URI
												// match.
												break findIndex;
											}
										}

										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}

					// An index that isValidIndex rejects, such as -1, leaves the new playlist's
					// own current index as it was.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's player state, so the swap does not
				// reset the playback status it records.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so a quick series of messages replaces the text instead of queueing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Colours the control bar. A colour of -1 means none was given: the primary text colour of the
	 * toolbar theme is used, and without that theme the previous primary colour stays. The
	 * secondary colour derives from the toolbar theme with the primary as its fallback argument,
	 * or equals the primary when there is no theme.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
		}

		ImageView playView = this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}

		TextView currentTime = this.findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}

		ImageView prevView = this.findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = this.findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode icons start in the secondary colour; updateShuffleIcon and updateRepeatIcon
		// retint them per mode.
		ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = this.findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}

	}

	/**
	 * soundType is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. getSoundTypeName
	 * throws for any other value on the error paths. The action needs mounted external storage,
	 * refuses live streams, and refuses ringtones on devices without a phone radio.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		// Checks run in this order: external storage mounted, a playlist present, a valid track,
		// not a live stream, and for ringtones a phone radio; each failure shows its own long
		// toast.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}

				if(item != null) {
					if(item.trackType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if(!this.isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The work itself is left to SetRingtoneService, given the item, the
						// playlist folder and the sound type; this screen registers for its
						// RINGTONE_SET and ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dravonex.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dravonex.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dravonex.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}

	}

	private void setTotalTime(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	/**
	 * Plays a track of this playlist. The index is set on this playlist, but the item is looked up
	 * through the adapter's playlist, and nothing is sent unless that item exists and a service
	 * reference is held. The playlist goes to the service with retries reset and auto-play off,
	 * then the play action starts with the index.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(trackIndex);
		}

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dravonex.songs.lasthits.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
			// show the new now-playing text.
			this.trackTitleView = null;
			// When not bound yet, this binds with BIND_AUTO_CREATE, and onServiceConnected
			// refreshes the UI. When already bound, it refreshes immediately.
			if(!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.refreshPlaybackUi();
		}

	}

	private void setCurrentTime(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		int nameId;
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return this.getString(nameId);
	}

	/**
	 * The text is remembered even without a view, so onSaveInstanceState can still save it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	/**
	 * Rebuilds the playlist from resources through the manager. A skeleton with this screen's id,
	 * automatic advance and the saved modes is stored as the manager's current playlist, then the
	 * EXPAND intent carries the four resource array ids, the JSON file name and a request to save
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio573046_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio573046/playlist_1013039_833090_573046";
		expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		expander.shuffleMode = this.getSavedShuffleMode();
		expander.repeatMode = this.getSavedRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio573046_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573046_track_files);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573046_track_titles);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573046_track_descriptions);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573046_track_types);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573046_playlist.json");
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Shows this.playlist in the list, creating the adapter on the first call, scrolls back to the
	 * row saved by savePlaybackState, then handles a pending auto-play.
	 */
	private void updatePlaylistView() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if(this.playlist != null && this.audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// a paused track of this same playlist is left alone. The request is cleared either
			// way.
			if(this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// Nothing is pending, so the flags are left as they are.
				if(!this.pendingAutoPlay) {
					return;
				}

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Named preferences holding the shuffle and repeat modes, separate from getPreferences, which
	 * holds this screen's list row and playback state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.dravonex.songs.lasthits.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode constant makes
	 * valueOf throw. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if(preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}

		if(repeatMode == null) {
			if(this.playlist != null) {
				return this.playlist.repeatMode;
			}

			if(this.audioService != null) {
				return this.audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if(preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}

		if(shuffleMode == null) {
			if(this.playlist != null) {
				return this.playlist.shuffleMode;
			}

			if(this.audioService != null) {
				return this.audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves to this activity's private preferences. It stores the first fully visible
	 * row, using 0 when none is fully visible, plus the playlist's player state and current index.
	 * Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if(this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True when the service's current playlist describes the same playlist as this screen's; false
	 * with no service or no playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API level M, changing system settings needs no runtime grant, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as a phone.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows a spinning ProgressBar in place of the refresh icon. While the menu item does not
	 * exist yet, progressRunning stays true so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean pending = true;
		if(this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
			pending = false;
		}

		this.progressRunning = pending;
	}

	private void resetSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Restores the refresh icon and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		if(this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}

		this.progressRunning = false;
	}

	/**
	 * Brings the control bar in line with the service. With no service, or one playing another
	 * playlist, the bar is disabled and zeroed with the no_track title and the list is redrawn.
	 * Otherwise the bar is enabled and, once the track is prepared, gets the duration as its
	 * maximum, the position, both times and, if no title is shown yet, the now-playing text; the
	 * once-a-second updater is scheduled while playing.
	 */
	private void refreshPlaybackUi() {
		// Looked up every time, because onStop nulls the cached reference.
		this.seekBar = this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService == null || !this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				this.seekBar.setEnabled(true);
				if(this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// A title already set, for instance by a NOW_PLAYING_TEXT_CHANGED broadcast,
					// is kept unless it is the no_track text.
					if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String timeText;
					if(position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTime(timeText);
					int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this playlist is the one
						// playing; the time label follows the thumb in both cases.
						if(fromUser && Audio573046.this.audioService != null) {
							if(Audio573046.this.isPlayingThisPlaylist()) {
								Audio573046.this.audioService.seekTo(progress);
							}

							Audio573046.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static current-playlist slot, set before the
	 * SAVE intent starts, and asks it to write Audio573046_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.action.SAVE", null, this, Audio573046_PlaylistManager.class);
		intent.putExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573046_playlist.json");
		Audio573046_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Posts the timer's task after its delay only when it is not already running, so repeated
	 * calls while paused add no extra posts.
	 */
	private void startTitleBlink() {
		if(this.blinkTimer != null) {
			BlinkTimer timer = this.blinkTimer;
			if(!timer.running) {
				timer.handler.postDelayed(timer.task, timer.delayMillis);
				timer.running = true;
			}
		}
	}

	/**
	 * Removes any queued tick and leaves the time label visible, whichever phase the blink was in.
	 * Nothing happens before the time label has been looked up.
	 */
	private void stopTitleBlink() {
		if(this.blinkTimer != null && this.currentTimeView != null) {
			BlinkTimer timer = this.blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getSavedShuffleMode());
		this.updateRepeatIcon(this.getSavedRepeatMode());
	}

	/**
	 * A negative index from the adapter is ignored.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if(trackIndex < 0) {
			return;
		}

		this.playTrack(trackIndex);
		Audio573046.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one track. Each entry's group id names the action and its
	 * item id carries the track index, and onContextItemSelected reads both back. Nothing is added
	 * for an index outside the playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio, matching the check in
			// setAsSound.
			if(this.ringtoneEnabled && this.isCellularPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// Groups 11 to 19 of onContextItemSelected; 15 shares 14's handler, so only 14 is offered.
			if(item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
				menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, trackIndex, 0, R.string.audio_context_menu_remove_download);
			}

			// Play, pause, stop and rewind are offered for every track; pause and stop act only on
			// the track that is playing.
			menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
			menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
			menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
			menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio573046_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio573046.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the stored sound action is
	 * retried, which may still ask for storage permission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setAudioWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				// Play hands this playlist to the service and plays its current index, or 0 with
				// no playlist, so pressing play can move the service from another playlist to this
				// one.
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.dravonex.songs.lasthits.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					intent.putExtra("com.dravonex.songs.lasthits.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio573046.getEventName();
					this.getActivityTitleForAnalytics();
				}

			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}

			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

			} else {
				if(id == R.id.prev) {
					// With the service on this playlist the service steps back; otherwise only
					// this playlist's index moves and the list is redrawn, without starting
					// playback.
					if(this.isPlayingThisPlaylist()) {
						intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if(this.playlist != null) {
						this.playlist.moveToPrevious();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;
				}

				if(id == R.id.next) {
					// Same as previous, but forward and with a manual trigger.
					if(this.isPlayingThisPlaylist()) {
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if(this.playlist != null) {
						this.playlist.moveToNext(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;
				}

				if(id == R.id.indicator_shuffle) {
					// Toggles between sequential and shuffle, taking the saved mode as the current
					// one.
					if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}

					return;
				}

				if(id == R.id.indicator_repeat) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					switch(this.getSavedRepeatMode()) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
						default:
							return;
					}

					return;
				}
			}
		}

	}

	/**
	 * Dispatches the track context menu by group id, with the item id as the track index. Group 6
	 * opens track info, 1 to 3 set a system sound, 4 shares, and 11 to 19 handle downloads and
	 * playback. Handled groups return true even when their preconditions fail; unknown groups and
	 * an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if(itemId != -1) {
			int groupId = menuItem.getGroupId();
			if(groupId != 6) {
				Intent shareIntent = null;
				groups:
				switch(groupId) {
					case 1:
						// The write-settings grant is checked first and setAudioWithPermission
						// then checks storage permission; the group id doubles as
						// pendingRequestCode on both paths.
						if(this.ringtoneEnabled) {
							if(this.canWriteSettings()) {
								this.setAudioWithPermission(1, itemId);
								return true;
							}

							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if(this.notificationEnabled) {
							if(this.canWriteSettings()) {
								this.setAudioWithPermission(2, itemId);
								return true;
							}

							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if(this.alarmEnabled) {
							if(this.canWriteSettings()) {
								this.setAudioWithPermission(3, itemId);
								return true;
							}

							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if(this.shareEnabled) {
							int errorId;
							// Shares the text of buildNowPlayingText, falling back to the activity
							// title when that text is empty.
							if(this.playlist != null) {
								AudioItem item = this.playlist.getItem(itemId);
								if(item != null) {
									String text = this.buildNowPlayingText(item);
									String shareText = text.length() == 0
											? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.classIndex))
											: text;
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									errorId = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
								}
							} else {
								errorId = R.string.error_no_playlist;
								Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
							}

							if(shareIntent != null) {
								this.startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
						switch(groupId) {
							// Download and play. The play intent targets AudioService with the
							// track index, playlist id, manager action prefix and title, plus a
							// PendingIntent that loads the playlist file. Fresh request codes from
							// RequestCodes.next keep these PendingIntents from matching earlier
							// ones, since PendingIntent matching ignores extras.
							case 11:
								if(this.playlist != null) {
									AudioItem item = this.playlist.getItem(itemId);
									if(item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = this.playlist;
										String title = item.title;
										Intent playIntent = new Intent("com.dravonex.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.dravonex.songs.lasthits.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.dravonex.songs.lasthits.extra.PLAYER_TYPE", 0);
										if(currentPlaylist != null) {
											playIntent.putExtra("com.dravonex.songs.lasthits.extra.PLAYLIST_ID", currentPlaylist.id);
										}

										playIntent.putExtra("com.dravonex.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio573046_PlaylistManager.getActionPrefix());
										if(title != null && !title.isEmpty()) {
											playIntent.putExtra("com.dravonex.songs.lasthits.extra.TITLE", title);
										}

										Intent loadIntent = Audio573046_PlaylistManager.createLoadIntent(this, "Audio573046_playlist.json");
										playIntent.putExtra("com.dravonex.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										// With a bound cache service the download is requested
										// directly; otherwise a DOWNLOAD intent with the same
										// autoplay PendingIntent starts the service. Both routes
										// leave the inner switch and reach the shared end.
										if(autoplayIntent != null) {
											if(this.cacheService != null) {
												this.cacheService.download(item.uri, false, true, autoplayIntent);
												break;
											}

											Intent downloadIntent = new Intent("com.dravonex.songs.lasthits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
											this.startService(downloadIntent);
											break;
										}

										// getService returned null, so there is nothing to fire
										// after the download.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							// Download only: the same two routes as above, without an autoplay
							// intent.
							case 12:
								if(this.playlist != null) {
									AudioItem item = this.playlist.getItem(itemId);
									if(item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
										if(this.cacheService != null) {
											this.cacheService.requestDownload(item.uri);
											return true;
										}

										Intent downloadIntent = new Intent("com.dravonex.songs.lasthits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break groups;
							// Cancelling needs a bound cache service and an entry that is QUEUED
							// or DOWNLOADING; the cancel goes to FileDownloader with the URI, the
							// current time and the cache file name.
							case 13:
								if(this.playlist != null && this.cacheService != null) {
									AudioItem item = this.playlist.getItem(itemId);
									if(item != null) {
										AudioCacheService service = this.cacheService;
										String uri = item.uri;
										if(service.cacheMap != null && uri != null && uri.length() > 0) {
											CacheItem.Status status = service.cacheMap.getStatus(uri);
											if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
												Intent cancelIntent = new Intent("com.dravonex.songs.lasthits.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
												cancelIntent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", uri);
												cancelIntent.putExtra("com.dravonex.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
												cancelIntent.putExtra("com.dravonex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
												service.startService(cancelIntent);
												return true;
											}
										}
									}
								}
								break groups;
							// Play from the menu; 15 is handled the same as 14.
							case 14:
							case 15:
								this.playTrack(itemId);
								break;
							case 16:
								// Pause and stop act only when the chosen row is the current track
								// of the playlist the service is playing.
								if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
									this.audioService.retryCount = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;
							case 17:
								if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
									this.audioService.retryCount = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;
							case 18:
								// Rewind: on the playing track it seeks to 0 and also resets the
								// stored position; on any other track only the stored position is
								// reset, which needs the cache service. The list is redrawn when
								// something changed.
								if(this.audioService != null && this.playlist != null) {
									boolean changed = false;
									if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
										this.audioService.retryCount = 0;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if(this.cacheService != null) {
											this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
										}

										changed = true;
									} else if(this.cacheService != null) {
										this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
										changed = true;
									}

									if(changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if(adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							// Removes the cached copy, directly or through a DELETE intent while
							// the cache service is not bound.
							case 19:
								if(this.playlist != null) {
									AudioItem item = this.playlist.getItem(itemId);
									if(item != null) {
										if(this.cacheService != null) {
											this.cacheService.removeFromCache(item.uri);
											return true;
										}

										Intent deleteIntent = new Intent("com.dravonex.songs.lasthits.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", item.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(menuItem);
						}

						// Reached after play and after download-and-play has sent its request.
						Audio573046.getEventName();
						this.getActivityTitleForAnalytics();
						return true;
				}
			} else if(this.playlist != null) {
				// Group 6: the item is stored and the progress dialog (id 3) shown; its
				// onPrepareDialog starts the reader for this item.
				AudioItem item = this.playlist.getItem(itemId);
				if(item != null) {
					item.trackType.isLiveStream();
					this.trackInfoItem = item;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the controls and list, restores saved dialog and menu state, then picks the playlist
	 * source: waiting for a manager that is already busy, asking the manager to load, or building
	 * the list from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio573046_activity_title);
		// The control bar is inflated from music_controls into its stub; if inflation yields no
		// view the stub is hidden.
		ViewStub stub = this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list needs its layout manager before updatePlaylistView scrolls it.
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Matches package + "." + entry against the class name. For example, entry "Audio573046"
		// matches com.dravonex.songs.lasthits.Audio573046. The result is -1 when no entry matches.
		if(this.classIndex == -1) {
			String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
			String className = this.getClass().getName();
			String packagePrefix = this.getPackageName() + ".";
			int index = 0;

			while(true) {
				if(index >= classNames.length) {
					index = -1;
					break;
				}

				if(className.equals(packagePrefix + classNames[index])) {
					break;
				}

				++index;
			}

			this.classIndex = index;
		}

		// Restoring track info means the dialog was up, or a fetch was in progress as shown by a
		// saved item; either makes the playlist load ignore the file's age.
		boolean restoringTrackInfo;
		if(savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// The launching intent may name a track to start; -1 means none.
		Intent intent = this.getIntent();
		if(intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;
		// With the manager idle, an expandable playlist is loaded through it, and a plain one is
		// built from the four resource arrays and shown right away.
		if(!Audio573046_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if(this.playlistExpandable) {
				this.refreshNeeded = true;
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio573046/playlist_1013039_833090_573046";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
				Resources resources = this.getResources();
				expander.setTracks(resources.getStringArray(R.array.Audio573046_track_files), resources.getStringArray(R.array.Audio573046_track_titles), resources.getStringArray(R.array.Audio573046_track_descriptions), resources.getStringArray(R.array.Audio573046_track_types));
				expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				expander.shuffleMode = this.getSavedShuffleMode();
				expander.repeatMode = this.getSavedRepeatMode();
				expander.activityClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.updatePlaylistView();
			}
		} else {
			// The manager is already busy with this playlist, so its broadcast will deliver the
			// result. On a fresh launch the expandable flags are computed here, while after
			// recreation the saved values stay; the spinner starts only for an expansion.
			if(savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this);
			}

			if(Audio573046_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// The volume keys change music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 takes the toolbar theme's colours until onToolbarSwatchReady passes a real text
		// colour.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog built on a fresh audio_track_info view; dialog 3 is the
	 * indeterminate progress shown while info loads. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing it either way marks the dialog as not shown, so it is not
						// rebuilt after recreation.
						Audio573046.this.showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio573046.this.showingTrackInfo = false;
					}
				};
				return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the reader and forgets the item;
						// removeDialog makes the next showDialog(3) build a new dialog.
						if(Audio573046.this.trackInfoTask != null) {
							Audio573046.this.trackInfoTask.cancel(true);
							Audio573046.this.trackInfoTask = null;
							Audio573046.this.trackInfoItem = null;
							Audio573046.this.removeDialog(3);
						}

					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the options menu. Share becomes an always-visible action when enabled; refresh
	 * stays only when refreshNeeded, and a deferred spinner starts now that its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.progressRunning) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running reader is cancelled, and the item and service references are dropped before
		// the superclass tears down.
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Options menu actions; entries marked handled return true and the rest go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch(menuItem.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the list row first so the redrawn list can scroll back, then expands the
			// playlist again.
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				Audio573046.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			// The repeat entries act only when a playlist exists; without one they go to the
			// superclass.
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share prefers the service's now-playing text while a track is prepared, whichever
			// playlist it belongs to, plus the current item's link; otherwise this playlist's
			// current item; if both yield nothing the activity title is used.
			case R.id.share:
				String text = "";
				if(this.audioService != null && this.audioService.isPrepared()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasLink()) {
						if(text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.classIndex))
						: text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			// These apply the mode and leave handled false, so the superclass also receives the
			// item.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(menuItem)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Saves the list row and playback state on every pause, so the next updatePlaylistView can
	 * scroll back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.configChanging = false;
	}

	/**
	 * Each section's heading, rule and text are shown or hidden (GONE) together, depending on
	 * whether its text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo holds and its view exists.
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					// An empty title falls back to the track_has_no_title text.
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset, or 0 after showTrackInfo, is applied in a posted
						// runnable so it runs after the new text has been laid out.
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio573046.this.trackInfoScrollY);
								}
							});
						}

						return;
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if(id == 3) {
			// Dialog 3 starts the reader that suits the item and returns; that reader's listener
			// calls showTrackInfo, which swaps this dialog for the info dialog.
			final AudioItem item = this.trackInfoItem;
			if(item != null) {
				// Live streams use ShoutcastInfoTask on the URI, unless it equals lastBadHtml, in
				// which case empty info is shown without a fetch.
				if(item.trackType.isLiveStream()) {
					if(this.isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						TrackInfoListener streamListener = new TrackInfoListener() {
							@Override
							public void onTrackInfoLoaded(AudioLoadResult result) {
								Audio573046.this.showTrackInfo(item, result);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
						this.trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
						return;
					}

					this.showTrackInfo(item, AudioLoadResult.empty());
					return;
				}

				this.trackInfoItem = item;
				TrackInfoListener tagListener = new TrackInfoListener() {
					@Override
					public void onTrackInfoLoaded(AudioLoadResult result) {
						Audio573046.this.showTrackInfo(item, result);
					}
				};
				// Assets are opened as file descriptors from the app's assets; a non-empty
				// playlist folder is prefixed, so folder audio and file a.mp3 give audio/a.mp3.
				if(item.isAsset()) {
					AssetTagReaderTask assetTask = new AssetTagReaderTask(tagListener);
					this.trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = this.playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(this.getAssets().openFd(path));
						return;
					} catch (IOException exception) {
						// A missing asset clears the pending fetch and shows empty info instead,
						// posted so it runs after this dialog has been prepared.
						exception.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if(this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Audio573046.this.showTrackInfo(item, AudioLoadResult.empty());
								}
							});
						}

						return;
					}
				}

				// Every other track, including non-asset files, is read by RemoteTagReaderTask
				// from its URI.
				RemoteTagReaderTask remoteTask = new RemoteTagReaderTask(tagListener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}

			// No item, as after a recreation without a saved fetch: the progress dialog is removed
			// in a posted runnable, since it is being prepared right now.
			if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio573046.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the shuffle and repeat radio entries that match the saved modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch(this.getSavedRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1–3 map to the ringtone, notification and alarm sound types. The
	 * pending values are cleared for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return from the stopped state with an expandable playlist, the ad is refreshed and the
	 * manager's last status picks the next step: EXPANDED expands again and SAVED reloads a file
	 * no older than a day; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio573046_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change; the flag stays true until the following onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the pending info item, dialog state and texts, menu flags and
	 * the title text. The scroll offset is read from the live dialog only while it is shown;
	 * otherwise it is not written and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player service with the START action and player type 0, binds the cache service,
	 * registers the three local receivers once each and refreshes the controls. Each step is
	 * guarded, so a repeated onStart does none of them twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerMode(this);
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.dravonex.songs.lasthits.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dravonex.songs.lasthits.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound while the screen is started.
		if(!this.cacheBound) {
			// bindService's return value becomes cacheBound, so a failed bind is tried again on
			// the next onStart.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravonex.songs.lasthits.broadcast.STATE_CHANGED");
			filter.addAction("com.dravonex.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dravonex.songs.lasthits.broadcast.POSITION_CHANGED");
			filter.addAction("com.dravonex.songs.lasthits.broadcast.TRACK_CHANGED");
			filter.addAction("com.dravonex.songs.lasthits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Audio573046.AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravonex.songs.lasthits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dravonex.songs.lasthits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Audio573046.SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Audio573046.PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// With no connection yet this shows the idle state; onServiceConnected refreshes again
		// once the service is bound.
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, and drops the cached views and
	 * the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio573046_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A bind still waiting for its connection is undone too.
		if(this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if(this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		if(this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		// The service connection starts it again for a paused track.
		this.stopTitleBlink();
	}

	/**
	 * Colours the control bar background with the swatch unless it is -1, then recolours the
	 * controls with the given text colour, where -1 again means the toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if(swatch != -1) {
			this.swatchColor = swatch;
			LinearLayout controls = this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.dravonex.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dravonex.songs.lasthits.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's answers. A loaded or expanded playlist replaces this.playlist with the
	 * saved modes forced onto it, is synced into the service, shown and given fresh icons. A
	 * missing file triggers an expansion from resources, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if(loaded) {
				// Decided before this.playlist changes: the service gets the new list only if it
				// exists and has no playlist or plays the one this screen showed.
				if(Audio573046.this.audioService == null || Audio573046.this.audioService.getPlaylist() != null && !Audio573046.this.audioService.getPlaylist().isSameAs(Audio573046.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio573046.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio573046.this.getSavedShuffleMode();
				Playlist loadedPlaylist = Audio573046_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					Audio573046.this.playlist = loadedPlaylist;
					// The saved modes override whatever the loaded list held.
					Audio573046.this.playlist.repeatMode = repeatMode;
					Audio573046.this.playlist.shuffleMode = shuffleMode;
					Audio573046.this.syncServicePlaylist(Audio573046.this.playlist);
					Audio573046.this.updatePlaylistView();
					Audio573046.this.updateModeIcons();
					// The loaded list is saved back through the manager.
					Audio573046.this.savePlaylist();
					if(updateService) {
						Audio573046.this.audioService.setPlaylist(Audio573046.this.playlist);
						Audio573046.this.audioService.retryCount = 0;
					}

					Audio573046.this.refreshPlaybackUi();
					// A paused track of this playlist makes the time label blink again.
					if(Audio573046.this.audioService != null && Audio573046.this.isPlayingThisPlaylist() && Audio573046.this.audioService.getState() == AudioService.State.Paused) {
						Audio573046.this.startTitleBlink();
					}
				}

				return;
			}

			if("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There was no file to load, so the list is rebuilt from resources.
				Audio573046.this.expandPlaylist();
				return;
			}

			if("com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Audio573046.this.audioService == null || Audio573046.this.audioService.getPlaylist() != null && !Audio573046.this.audioService.getPlaylist().isSameAs(Audio573046.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio573046.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio573046.this.getSavedShuffleMode();
				Playlist expandedPlaylist = Audio573046_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					Audio573046.this.playlist = expandedPlaylist;
					Audio573046.this.playlist.repeatMode = repeatMode;
					Audio573046.this.playlist.shuffleMode = shuffleMode;
					Audio573046.this.syncServicePlaylist(Audio573046.this.playlist);
					Audio573046.this.updatePlaylistView();
					Audio573046.this.updateModeIcons();
					// Unlike a load, no save is sent here; the expand request already asked the
					// manager to save after expanding.
					if(updateService) {
						Audio573046.this.audioService.setPlaylist(Audio573046.this.playlist);
						Audio573046.this.audioService.retryCount = 0;
					}
				}

				Audio573046.this.stopRefreshAnimation();
				return;
			}

			// Only ERROR is examined, through its STATUS extra: ERROR_EXPANDING stops the spinner
			// and the other statuses change nothing.
			if(!"com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dravonex.songs.lasthits.Audio573046.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dravonex.songs.lasthits.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio573046.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the player's broadcasts in the control bar, but only while the service plays this
	 * screen's playlist; with no service, or another playlist, every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Audio573046.this.isPlayingThisPlaylist()) {
				return;
			}

			if("com.dravonex.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dravonex.songs.lasthits.extra.STATE");
				intent.getIntExtra("com.dravonex.songs.lasthits.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a State constant; a missing or unknown
				// name throws.
				switch(AudioService.State.valueOf(state)) {
					// Preparing shows pause at once and zeroes position and time, with the title
					// taken from the service.
					case Preparing:
						if(Audio573046.this.audioService != null) {
							Audio573046.this.setTrackTitle(Audio573046.this.audioService.getNowPlayingText());
						}

						Audio573046.this.updatePlayPauseButtons(true);
						Audio573046.this.stopTitleBlink();
						if(Audio573046.this.seekBar != null) {
							Audio573046.this.seekBar.setProgress(0);
						}

						Audio573046.this.setCurrentTime("0:00");
						break;
					// Stopped resets the seek bar and blanks the title, unless it already shows
					// no_track.
					case Stopped:
						Audio573046.this.resetSeekBar();
						Audio573046.this.updatePlayPauseButtons(false);
						Audio573046.this.stopTitleBlink();
						if(Audio573046.this.statusText != null && !Audio573046.this.statusText.equals(Audio573046.this.getString(R.string.no_track))) {
							Audio573046.this.setTrackTitle("");
						}
						break;
					// Playing refreshes the whole bar, which also restarts the once-a-second
					// updater.
					case Playing:
						Audio573046.this.refreshPlaybackUi();
						Audio573046.this.updatePlayPauseButtons(true);
						Audio573046.this.stopTitleBlink();
						break;
					case Paused:
						Audio573046.this.updatePlayPauseButtons(false);
						Audio573046.this.startTitleBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the list, so the rows are rebound with the new state.
				RecyclerView.Adapter adapter = Audio573046.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if("com.dravonex.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
				if(Audio573046.this.seekBar != null) {
					int position = intent.getIntExtra("com.dravonex.songs.lasthits.extra.SEEK_POSITION", 0);
					Audio573046.this.seekBar.setProgress(position);
					Audio573046.this.setCurrentTime(TimeFormatter.format(position));
				}

				return;
			}

			if("com.dravonex.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dravonex.songs.lasthits.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped, a new text blanks the title
				// instead, unless it already shows no_track.
				if(text != null && text.length() != 0) {
					if(Audio573046.this.audioService != null && Audio573046.this.audioService.getState() == AudioService.State.Stopped && Audio573046.this.statusText != null && !Audio573046.this.statusText.equals(Audio573046.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Audio573046.this.getString(R.string.no_track);
				}

				Audio573046.this.setTrackTitle(text);
				return;
			}

			// Only ERROR puts its message into the title; TRACK_CHANGED changes nothing here.
			if(!"com.dravonex.songs.lasthits.broadcast.TRACK_CHANGED".equals(action) && "com.dravonex.songs.lasthits.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dravonex.songs.lasthits.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					Audio573046.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask {
		Audio573046 activity;

		/**
		 * Runs on a background thread and returns whether any cache entry changed. Only entries
		 * that isDownloaded reports are reconciled with storage, and with a player service the
		 * current track's status also follows the player. Both loops stop early once the task is
		 * cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if(playlist != null && this.activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				boolean storageAvailable;
				// Storage counts as readable when mounted read-write or read-only.
				if(!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
					storageAvailable = false;
				} else {
					storageAvailable = true;
				}

				boolean connected = NetworkUtils.isConnected();
				// With a service, the current item counts only when the service is on this
				// playlist; otherwise AudioItem.none() stands in. Items match it by normalised
				// URIs compared ignoring case.
				if(this.activity.audioService != null) {
					boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					if(playingThis) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.none();
					}

					int count = this.activity.playlist.size();
					changed = false;
					for(int index = 0; index < count && !this.isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrent;
							if(currentItem != null && item.uri != null && currentItem.uri != null) {
								isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							} else {
								isCurrent = false;
							}

							if(this.activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A cached entry whose file is gone, or whose storage is
								// unreadable, is marked not cached; a DOWNLOADED entry not yet
								// marked cached is marked cached if its file exists and reset to
								// NONE if it does not.
								if(cacheItem.cached) {
									if(!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}

									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								// A QUEUED entry is requested again while the network is up and
								// the item can be cached; a PLAYING or STREAMING entry that is not
								// the current track of this playlist becomes STOPPED.
								if(connected && status == CacheItem.Status.QUEUED) {
									if(item.isCacheable() && !item.trackType.isLiveStream()) {
										this.activity.cacheService.requestDownload(item.uri);
									}
								} else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other player state
							// leaves its status alone.
							if(playingThis && isCurrent) {
								CacheItem.Status newStatus;
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if(!this.activity.audioService.isPaused()) {
										continue;
									}

									newStatus = CacheItem.Status.PAUSED;
								}

								this.activity.cacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, and playback statuses are left
					// as they are.
					int count = this.activity.playlist.size();
					changed = false;
					for(int index = 0; index < count && !this.isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							if(this.activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.cached) {
									if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									this.activity.cacheService.setCached(uri, false);
								} else {
									if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}

									if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Back on the main thread, the list is redrawn only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
