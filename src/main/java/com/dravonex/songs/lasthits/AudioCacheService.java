/*
 * Keeps the map of downloaded audio items for one named cache file and drives the background
 * services that download items and that load and save such files. Requests arrive through
 * onStartCommand or the bound AudioCache methods. Work goes to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, whose local broadcasts come back to the four inner
 * receivers registered in onCreate. Maps reach those services by name through the static
 * audioCacheMaps registry. A download count and a set of pending keys keep the service in the
 * foreground until the last download ends; at that point unsaved changes are saved, and each state
 * change is re-broadcast locally.
 */
package com.dravonex.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
  extends Service
  implements AudioCache
{

  /**
   * Name of the file whose save is running, or "" when none. saveCacheFile drops a second request
   * for that name until the saver reports SAVED, CANCELLED or ERROR for it.
   */
  private String savingFileName;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the file whose load is running, or "". loadFile ignores a repeat request for it. The
   * loader receiver clears it on LOADED for the current file, on CANCELLED, and, without merge, on
   * FILE_NOT_FOUND or ERROR.
   */
  private String loadingFileName;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Start time of the last save the saver confirmed; hasUnsavedChanges compares lastActivityTime
   * against it.
   */
  private long lastSaveTime;
  private long lastActivityTime;
  /**
   * Set when a save is sent, and copied into lastSaveTime only when that save is confirmed.
   */
  private long saveStartTime;
  /**
   * Downloads taken by download() and not yet ended. It is clamped at zero, and reaching zero
   * saves changes and leaves the foreground.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Registry of maps by cache file name, shared by every instance and created on the first
   * putCache.
   */
  private static Map<String,AudioCacheMap> audioCacheMaps;
  /**
   * Keys handed to the downloader and not yet finished. It is held as null rather than empty, so
   * every read goes through isPending or a null check.
   */
  private Set<String> pendingDownloads;
  /**
   * Extra listener that itemListener calls after broadcasting a status change; it is skipped while
   * null.
   */
  private AudioCache.StatusListener listener;
  
  /**
   * A null map removes the name, which also keeps null values out of the ConcurrentHashMap, since
   * it rejects them. A null or empty name is ignored.
   */
  public static void putCache(String fileName, AudioCacheMap map)
  {
    if (fileName != null && fileName.length() > 0)
    {
      if (audioCacheMaps == null)
        audioCacheMaps = new ConcurrentHashMap<>();
      if (audioCacheMaps != null)
      {
        if (map != null)
          audioCacheMaps.put(fileName, map);
        else
          audioCacheMaps.remove(fileName);
      }
    }
  }

  /**
   * This setter and the two below do nothing while cacheMap is null, as it is after onDestroy.
   */
  public final void setCached(String key, boolean value)
  {
    if (cacheMap != null)
      cacheMap.setCached(key, value);
  }

  /**
   * Returns null for a null or empty name, before the first putCache, or when no map is registered
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String fileName)
  {
    if (fileName != null && fileName.length() > 0)
      if (audioCacheMaps != null)
        return audioCacheMaps.get(fileName);
    return null;
  }

  public final void setStatus(String key, CacheItem.Status status)
  {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }

  public final void setPlaybackPosition(String key, int progress)
  {
    if (cacheMap != null)
      cacheMap.setProgress(key, progress);
  }

  /**
   * Name of the file cacheMap belongs to; it is "" until setCurrentFile runs. download sends it
   * with each request so the result can be matched back to its map.
   */
  String currentFileName = "";
  LocalBroadcastManager broadcastManager;
  /**
   * A name to load once the running save ends. Each saver outcome for that save loads it and then
   * clears it.
   */
  private String queuedLoadFileName = "";
  
  /**
   * Turns FileDownloader broadcasts into map updates, notification updates and AudioCache
   * broadcasts, and gives back the download count when a download ends.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver
  {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileName = intent.getStringExtra("com.dravonex.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
      // A broadcast is handled here when it names the current cache file, or when its URI is an
      // item of the current map even though it was requested under another file. CANCELLED and
      // ERROR are also handled for a key still pending, so that its count is given back.
      boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
      Notification notification;
      // The key is added to the pending set here as well as in download(). This covers a download
      // requested under another file whose key is in the current map, and the set holds each key
      // only once.
      if ("com.dravonex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String from_uri = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0 && (isCurrentFile || cacheMap.contains(from_uri)))
        {
          String path = intent.getStringExtra("com.dravonex.songs.lasthits.extra.TO_PATH");
          
          cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
          addPendingDownload(from_uri);
          broadcastDownloading(from_uri, path);
        }
      }
      if ("com.dravonex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String from_uri;
        String to_path;
        boolean decrement_active_downloads;
        from_uri = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FROM_URI");
        if (from_uri != null && from_uri.length() > 0)
        {
          if (isCurrentFile || cacheMap.contains(from_uri))
          {
            to_path = intent.getStringExtra("com.dravonex.songs.lasthits.extra.TO_PATH");
            
            cacheMap.setCached(from_uri, true);
            cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
            // Autoplay is triggered here only for a key this map handles. For another file the
            // extras, AUTOPLAY_INTENT included, are copied into the updater request below.
            if (intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY", false))
            {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null)
                try {
                  pendingIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
            }
            // Read before the key leaves the pending set just below, since isPending is false
            // afterwards.
            decrement_active_downloads = (isCurrentFile || isPending(from_uri));
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(from_uri, to_path);
            if (decrement_active_downloads)
            {
              --activeDownloads;
              // When the last download ends, changes are saved and the foreground notification is
              // removed. The clamp to zero absorbs extra end broadcasts.
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          
          // the download belongs to another cache file: let the updater record it there
          if (!isCurrentFile)
          {
            to_path = intent.getStringExtra("com.dravonex.songs.lasthits.extra.TO_PATH");
            if (fileName != null && !fileName.isEmpty())
            {
              if (from_uri != null && !from_uri.isEmpty())
              {
                if (to_path != null && !to_path.isEmpty())
                {
                  // The updater gets every downloader extra, then the file name, key and path
                  // again under its own extra names.
                  Intent updateIntent = new Intent("com.dravonex.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
                  
                  if (intent != null)
                    updateIntent.putExtras(intent.getExtras());
                  updateIntent.putExtra("com.dravonex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", fileName);
                  updateIntent.putExtra("com.dravonex.songs.lasthits.extra.KEY", from_uri);
                  updateIntent.putExtra("com.dravonex.songs.lasthits.extra.PATH", to_path);
                  
                  // The updater's result comes back through AudioCacheUpdaterReceiver.
                  ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
              }
            }
          }
        }
        // Each action is matched by only one check, so returning here or falling through from
        // DOWNLOADING has the same effect.
        return;
      }

      if ("com.dravonex.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String from_uri;
        if (((from_uri = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FROM_URI")) != null) && 
            ((from_uri.length() > 0)) && (
                                                 ((isCurrentFile)) || 
                                                 (cacheMap.contains(from_uri))))
        {
          long progressBytes = intent.getLongExtra("com.dravonex.songs.lasthits.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.dravonex.songs.lasthits.extra.TOTAL_BYTES", 0L);
          String to_path = intent.getStringExtra("com.dravonex.songs.lasthits.extra.TO_PATH");
          // Keeps the text after the last '/', or after the last backslash when there is no '/'.
          // For example "/files/cache/a1.mp3" gives "a1.mp3", and a missing path leaves the text
          // empty.
          String baseName = "";
          if (to_path != null)
          {
            baseName = to_path;
            int loc = baseName.lastIndexOf('/');
            if (loc < 0)
              loc = baseName.lastIndexOf('\\');
            if (loc >= 0)
              baseName = baseName.substring(loc + 1);
          }
          NotificationCompat.Builder builder = getNotificationBuilder();
          
          // Missing byte extras default to 0, and setProgress(0, 0, false) shows no bar. Both
          // values are cast to int for the builder.
          notification = builder.setContentText(baseName)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();
          
          // This uses the same id as startForeground in download, so it updates the foreground
          // notification instead of adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.dravonex.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String from_uri;
        boolean decrement_active_downloads;
        // A pending key is handled even when the current map lacks it, so its count is still given
        // back.
        if (((from_uri = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FROM_URI")) != null) && 
            ((from_uri.length() > 0)) && (
                                                 ((isCurrentFile)) || 
                                                 (cacheMap.contains(from_uri)) || isPending(from_uri)))
        {
          // A pending key's status is not set in a map it is not part of.
          if (isCurrentFile || cacheMap.contains(from_uri))
            cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
          // Taken before the key is removed from the pending set inside the block.
          decrement_active_downloads = (isCurrentFile || isPending(from_uri));
          if (decrement_active_downloads)
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(from_uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        return;
      }

      if ("com.dravonex.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action))
      {
        String from_uri;
        if (((from_uri = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FROM_URI")) != null) && 
            ((from_uri.length() > 0)) && (
                                               ((isCurrentFile)) || 
                                               (cacheMap.contains(from_uri)) || isPending(from_uri)))
        {
          if (isCurrentFile || cacheMap.contains(from_uri))
            cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
          boolean decrement_active_downloads = (isCurrentFile || isPending(from_uri));
          String specific_error_message;
          // When the downloader sent a message, it goes out in the FILE extra of the ERROR
          // broadcast. Otherwise broadcastError sends an empty FILE.
          if (((specific_error_message = intent.getStringExtra("com.dravonex.songs.lasthits.extra.ERROR_MESSAGE")) != null) && 
              ((specific_error_message.length() > 0)))
          {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.dravonex.songs.lasthits.extra.FILE", specific_error_message);
            broadcastManager.sendBroadcast(errorIntent);
          }
          else
          {
            broadcastError();
          }
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(from_uri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          if (decrement_active_downloads)
          {
            --activeDownloads;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  
  /**
   * Reads the flag that markNotFound writes in the "AudioCacheService" preferences. An empty name
   * returns false without reading, and the name must not be null.
   */
  static boolean isNotFound(Context context, String filename)
  {
    if (filename.length() > 0)
    {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null)
        return preferences.getBoolean("notfound_" + filename, false);
    }
    return false;
  }
  
  /**
   * Records the name as not found. apply writes the preference in the background, so the call
   * returns at once.
   */
  private static void markNotFound(Context context, String filename)
  {
    if (filename != null && filename.length() > 0)
    {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * itemListener moves lastActivityTime forward on every status change, and a confirmed save sets
   * lastSaveTime to the time it started. This is therefore true from the first change made after
   * the last confirmed save started, a change during that save included.
   */
  private boolean hasUnsavedChanges()
  {
    return (lastActivityTime > lastSaveTime);
  }
  
  /**
   * Saves the current map under currentFileName only when a status changed after the last
   * confirmed save started. saveCacheFile leaves alone a save of that name that is already
   * running.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges())
    {
      System.currentTimeMillis();
      
      saveCacheFile(currentFileName, cacheMap);
    }
  }
  
  /**
   * Sends a save of map under fileName to AudioCacheSaver. Nothing is sent for a null or empty
   * name, a null map, or a name already being saved, and such a request is dropped, not queued.
   */
  final void saveCacheFile(String fileName, AudioCacheMap map)
  {
    if (fileName != null && fileName.length() > 0 && 
        map != null && 
        (!fileName.equals(savingFileName)))
    {
      Intent save_intent = new Intent(this, AudioCacheSaver.class);
      
      // The saver receives only the name, so the map is registered under that name first.
      putCache(fileName, map);
      save_intent.putExtra("com.dravonex.songs.lasthits.extra.FILENAME", fileName);
      
      savingFileName = fileName;
      // Example: a change at 1000, a save starting at 1500, then another change at 1600. On SAVED,
      // lastSaveTime becomes 1500, and 1600 > 1500 keeps the file marked unsaved.
      saveStartTime = System.currentTimeMillis();
      
      ContextCompat.startForegroundService(this, save_intent);
    }
  }
  
  /**
   * Built once and shared by download and the progress handler, so text and progress set by one
   * stay until the other changes them. Its channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory("service")
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }
  
  /**
   * Creates the set on first use, since the receivers reset it to null when it empties.
   */
  private void addPendingDownload(String pendingDownloadKey)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(pendingDownloadKey);
  }
  
  /**
   * Applies AudioCacheSaver results for the save named in savingFileName and ignores results for
   * other names. Each outcome clears the name and then starts the queued load.
   */
  public class AudioCacheSaverReceiver
      extends BroadcastReceiver
  {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.dravonex.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName))
        {
          // A change made while this save ran keeps hasUnsavedChanges true.
          lastSaveTime = saveStartTime;
          broadcastSaved(filename);
          savingFileName = "";
          
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
          {
            loadFile(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
      }
      // A cancelled save leaves lastSaveTime unchanged, so the changes still count as unsaved.
      if ("com.dravonex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename;
        if (((filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME")) != null) && 
                                                                                           ((filename.equals(savingFileName))))
        {
          broadcastCancelled(filename);
          savingFileName = "";
          
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
          {
            loadFile(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
        return;
      }

      // A failed save also keeps the changes unsaved. Its broadcast carries no file name.
      if ("com.dravonex.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename;
        if (((filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME")) != null) && 
                                                                                            ((filename.equals(savingFileName))))
        {
          broadcastError();
          savingFileName = "";
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
          {
            loadFile(queuedLoadFileName);
            
            queuedLoadFileName = "";
          }
        }
      }
    }
  }
  
  /**
   * Applies AudioCacheLoader results. With MERGE_AND_DELETE the loaded file is folded into the
   * current map and removed; without it, only a load of the current file is applied.
   */
  public class AudioCacheLoaderReceiver
      extends BroadcastReceiver
  {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String filename;
      
      if ("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        if (((filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME")) != null) && 
                                                                                          ((filename.length() > 0)))
        {
          if (intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.MERGE_AND_DELETE", false))
          {
            // Merging the current file into itself is skipped, and so is a merge whose loaded map
            // is not registered.
            if (filename.length() > 0 && (!filename.equals(currentFileName)))
            {
              AudioCacheMap mergeMap = getCacheMap(filename);
              if (mergeMap != null)
              {
                // the loaded map takes over the items of the current one and replaces it
                mergeMap.deleteListener = mapListener;
                mergeMap.statusListener = itemListener;
                if (mergeMap != cacheMap && cacheMap != null)
                  mergeMap.merge(cacheMap);
                cacheMap = mergeMap;
                // Registered under the current name, so this map now stands for currentFileName,
                // while the loaded name is dropped below.
                putCache(currentFileName, cacheMap);
                
                // getFileStreamPath resolves the name in the app's private files folder. The
                // delete result is not used.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists())
                {
                  new DeleteFileTask(new DeleteFileTask.Listener()
                  {
                    @Override
                    public void onComplete(boolean success)
                    {
                    }
                  }).execute(filePath);
                }
                
                // After this, isNotFound answers true for this name.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && (filename.length() > 0) && 
                    audioCacheMaps != null) {
                  audioCacheMaps.remove(filename);
                }
                // Counts as a change, so the merged map is written under the current name by the
                // next save that checks for changes.
                lastActivityTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          } else {
            // A load that finishes for a name that is no longer current is not applied.
            if (filename.equals(currentFileName))
            {
              // setCurrentFile merges the in-memory map into the registered one when they differ,
              // so items changed while the load ran are carried into it.
              setCurrentFile(filename, true);
              
              if (filename.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
              }
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFileName = "";
            }
          }
        }
        return;
      }

      if ("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        if (((filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME")) != null) && 
                                                                                          ((filename.equals(loadingFileName))))
        {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
        return;
      }

      if ("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME");
        
        // For a merge source, a missing file is only recorded, and no error is broadcast.
        if (intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, filename);
        }
        else if (filename != null && filename.equals(loadingFileName))
        {
          broadcastError();
          loadingFileName = "";
        }
        return;
      }
      if ("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME");
        // Errors while loading a merge source are not reported.
        if (!intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.MERGE_AND_DELETE", false))
        {
          if ((filename != null) && (filename.equals(loadingFileName)))
          {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Reports the outcome of deletions done by the map: DELETED with the key and path, or an error
   * that names the path.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDeleteFinished(String key, String path, boolean did_delete)
    {
      if (did_delete)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Must stay after mapListener, because field initializers run in text order and this one needs
   * it set. itemListener is declared later, so onCreate attaches it instead.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Every status change of the current map passes through here. The timestamp marks the map as
   * unsaved, then a STATUS_CHANGE broadcast and the optional listener follow.
   */
  private AudioCache.StatusListener itemListener = new AudioCache.StatusListener()
  {
    @Override
    public void onStatusChanged(String filename, CacheItem.Status status)
    {
      lastActivityTime = System.currentTimeMillis();
      broadcastStatus(filename, status);
      if (listener != null)
        listener.onStatusChanged(filename, status);
    }
  };

  public final boolean isCached(String key)
  {
    if (cacheMap != null)
      return cacheMap.isCached(key);
    return false;
  }

  /**
   * Returns CacheItem.empty() rather than null when no map is held.
   */
  public final CacheItem getItem(String key)
  {
    if (cacheMap != null)
      return cacheMap.getItem(key);
    return CacheItem.empty();
  }

  /**
   * Deletes a cached item's file. Returns false unless there is a map, a non-empty key, available
   * storage and a cached key. True means the delete was begun or nothing was left to delete, not
   * that it succeeded.
   */
  public final boolean removeFromCache(String key)
  {
    if (cacheMap != null && (key != null && (key.length() > 0)) && 
        StorageUtils.isAvailable() && 
        cacheMap.isCached(key))
    {
      final String path = cacheMap.getPath(key);
      if (path != null && (path.length() > 0))
      {
        // When the file exists, the map changes only after the background delete succeeds, and the
        // callback uses whichever map is current when it runs.
        if (new File(path).exists())
        {
          new DeleteFileTask(new DeleteFileTask.Listener()
          {
            @Override
            public void onComplete(boolean deleted)
            {
              if (deleted)
              {
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastDeleted(key, path);
              }
              else
              {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
          return true;
        }
        // When the file is already gone, the item is reset at once and no DELETED broadcast is
        // sent. An empty path returns true with no change.
        cacheMap.setCached(key, false);
        cacheMap.setStatus(key, CacheItem.Status.READY);
      }
      return true;
    }
    return false;
  }
  
  /**
   * A plain request, with no forced download and no autoplay.
   */
  public final boolean requestDownload(String key)
  {
    return download(key, false, false, null);
  }

  /**
   * Handles AudioCacheUpdater results for downloads routed to another cache file; there, KEY holds
   * the downloaded URI. Only keys still pending give back a download count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dravonex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.dravonex.songs.lasthits.extra.KEY");

        if (filename != null && filename.length() > 0) {
          String to_path = intent.getStringExtra("com.dravonex.songs.lasthits.extra.PATH");

          // Autoplay runs whether or not the key is pending.
          if (intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY", false)) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          if (isPending(filename)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(filename);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(filename, to_path);

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // Listeners hear DOWNLOADED in both branches; only the count handling differs.
            broadcastDownloaded(filename, to_path);
          }
        }
        return;
      }
      // Cancel and error results are not re-broadcast. They only give back the count of a pending
      // key.
      if ("com.dravonex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.dravonex.songs.lasthits.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }
      if ("com.dravonex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.dravonex.songs.lasthits.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;
  
  /**
   * Starts a FileDownloader job for from_uri. Returns true if a job starts, the key is already
   * pending, or the cached file exists. Returns false for no map, a null or empty key, or
   * unavailable storage. A permanent value of true skips the cached check.
   */
  public final boolean download(final String from_uri, boolean permanent, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A pending key takes no second count, so its single end broadcast balances the first one.
    if (isPending(from_uri))
    {
      return true;
    }

    // The text is cleared because the shared builder may still show the last file name.
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
    
    // The count and the foreground state are taken before the checks below. DOWNLOADED, CANCELLED
    // and ERROR for the current file or a pending key each give one back; an early return, which
    // starts no download, gives its own back through releaseDownload.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
    
   
    if (cacheMap != null && from_uri != null && (from_uri.length() > 0))
    {
      // A cached entry whose file is gone falls through to a fresh download.
      if (!permanent && cacheMap.isCached(from_uri))
      {
        String cachedPath = cacheMap.getPath(from_uri);
        if (new File(cachedPath).exists())
        {
          cacheMap.setStatus(from_uri, CacheItem.Status.READY);
          Intent cachedIntent = new Intent();
          cachedIntent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
          cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          cachedIntent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", from_uri);
          cachedIntent.putExtra("com.dravonex.songs.lasthits.extra.TO_PATH", cachedPath);
          broadcastManager.sendBroadcast(cachedIntent);
          // Nothing to download, so a requested play starts at once.
          if (autoplay && autoplayIntent != null)
            try {
              autoplayIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
            }
          releaseDownload();
          return true;
        }
      }
      if (StorageUtils.isAvailable())
      {
        // QUEUED goes out through itemListener before the downloader starts. The folder is created
        // if needed, and the generated name is stored so that getPath below returns the target
        // path.
        cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
        File cacheFolder = new File(cacheMap.getFolder());
        cacheFolder.mkdirs();
        String cacheFileName = cacheMap.makeFileName(from_uri);
        cacheMap.setFileName(from_uri, cacheFileName);
        
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", from_uri);
        intent.putExtra("com.dravonex.songs.lasthits.extra.TO_PATH", cacheMap.getPath(from_uri));
        intent.putExtra("com.dravonex.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY", autoplay);
        // This name ties the download to its map. If currentFileName changes before DOWNLOADED
        // arrives, the receiver sends the result to AudioCacheUpdater for this name.
        intent.putExtra("com.dravonex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.dravonex.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                          
        if (autoplayIntent != null) {
          intent.putExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.dravonex.songs.lasthits.extra.OVERWRITE", false);
        ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
        unacceptable_mime_types.add("text/html");
        intent.putStringArrayListExtra("com.dravonex.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

        startService(intent);
        // Added after startService. The DOWNLOADING broadcast adds the same key again, which the
        // set ignores.
        addPendingDownload(from_uri);
        return true;
      }
    }
    // Reached for no map, an empty key or unavailable storage.
    releaseDownload();
    return false;
  }

  /**
   * Gives back the count taken by a download() call that started nothing, and leaves the
   * foreground when no download is left.
   */
  private void releaseDownload()
  {
    --activeDownloads;
    // Unlike the receivers, this does not save when the count reaches zero.
    if (activeDownloads <= 0)
    {
      activeDownloads = 0;
      stopForeground(true);
    }
  }

  /**
   * False for a null key or while no download is pending.
   */
  final boolean isPending (String key)
  {
    return ((pendingDownloads != null) && 
            (key != null) && 
            (pendingDownloads.contains(key)));
  }
  
  public final String getFilePath(String key)
  {
    if (cacheMap != null)
      return cacheMap.getPath(key);
    return "";
  }

  /**
   * Uses contains, so it is true for any key the map holds, whatever its cached flag.
   */
  public final boolean isDownloaded(String key)
  {
    if (cacheMap != null)
      return cacheMap.contains(key);
    return false;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new binder that wraps this service.
    return new ServiceBinder<>(this);
  }
  
  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind, not onBind, when a client binds again after
    // all clients have unbound.
    return true;
  }
  
  /**
   * Makes fileName the current file. With no registered map, an empty one is registered, a load is
   * started and migrateItems has no effect. When LOADED arrives, the receiver calls this again
   * with migrateItems true, which merges that placeholder into the map then registered if it is a
   * different object. With a registered map, the listeners are reattached and, if asked, the old
   * map's items are merged in.
   */
  final void setCurrentFile(String fileName, boolean migrateItems)
  {
    AudioCacheMap new_map = getCacheMap(fileName);
    if (new_map == null)
    {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = itemListener;
      putCache(fileName, cacheMap);
      loadFile(fileName);
    }
    else
    {
      new_map.deleteListener = mapListener;
      new_map.statusListener = itemListener;
      if (migrateItems && cacheMap != null && new_map != cacheMap)
      {
        new_map.merge(cacheMap);
      }
      cacheMap = new_map;
    }
    // Set last, after cacheMap changes, so that both refer to the same file again.
    currentFileName = fileName;
  }

  /**
   * Saves the current map under any given name, which need not be currentFileName.
   */
  final void saveFile(String fileName)
  {
    saveCacheFile(fileName, cacheMap);
  }

  /**
   * Drops the file's map from the registry. While that file is being saved the map stays, since
   * the saver looks it up there: a save followed at once by an unload still writes it.
   */
  final void unloadCacheFile(String fileName)
  {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(savingFileName))
      putCache(fileName, null);
  }
  
  /**
   * Starts AudioCacheLoader for the name unless it is empty or already loading. The result comes
   * back through AudioCacheLoaderReceiver.
   */
  final void loadFile(String fileName)
  {
    if (fileName != null && (fileName.length() > 0) && 
                                                               ((!fileName.equals(loadingFileName))))
    {
      Intent load_intent = new Intent(this, AudioCacheLoader.class);
      load_intent.putExtra("com.dravonex.songs.lasthits.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(load_intent);
      // Loading the queued name directly removes it from the queue.
      if (fileName.equals(queuedLoadFileName))
        queuedLoadFileName = "";
    }
  }

  /**
   * These helpers send local broadcasts through LocalBroadcastManager with CATEGORY_DEFAULT, so
   * only receivers in this process see them.
   */
  private void broadcastSaved (String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
    
  final void broadcastLoaded (String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
    
  private void broadcastDownloading (String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", key);
    intent.putExtra("com.dravonex.songs.lasthits.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastDownloaded (String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", key);
    intent.putExtra("com.dravonex.songs.lasthits.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
    
  /**
   * FILE is empty, so this error names no item or file.
   */
  final void broadcastError ()
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }
    
  /**
   * Carries the key or file in FILE and the text in ERROR_MESSAGE.
   */
  final void broadcastErrorMessage (String file, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FROM_URI", key);
    intent.putExtra("com.dravonex.songs.lasthits.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastCancelled (String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dravonex.songs.lasthits.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastStatus (String from_uri, CacheItem.Status status)
  {
    Intent intent = new Intent();
    intent.setAction("com.dravonex.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status travels as its enum name, and the key travels as FILE.
    intent.putExtra("com.dravonex.songs.lasthits.extra.STATUS", status.name());
    intent.putExtra("com.dravonex.songs.lasthits.extra.FILE", from_uri);
    broadcastManager.sendBroadcast(intent);
  }
  
  
  /**
   * Sets up broadcasting, the notification channel, the current map and the four receivers.
   * broadcastManager is set first because the receivers and every broadcast use it.
   */
  @Override
   public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
      
    notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

    // Notification channels exist from Android 8.0, and the id "audio_cache" must match
    // getNotificationBuilder. Low importance with lights, vibration and badge off keeps the
    // download notice quiet, and it is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      String channel_name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channel_name,
                            NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    
    // A null or shared EMPTY map is replaced by a fresh one. itemListener is attached here because
    // its initializer runs after the one for cacheMap.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
    {
      cacheMap = new AudioCacheMap(mapListener);
    }
    cacheMap.statusListener = itemListener;
    
    // Each receiver is registered once. The saver and loader names are reset at registration, so a
    // stale name cannot block a new save or load.
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dravonex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.dravonex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.dravonex.songs.lasthits.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.dravonex.songs.lasthits.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.dravonex.songs.lasthits.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
     
    if (saverReceiver == null)
    {
      IntentFilter filter2 = new IntentFilter("com.dravonex.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
      filter2.addAction("com.dravonex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
      filter2.addAction("com.dravonex.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
      filter2.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, filter2);
        savingFileName = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter3 = new IntentFilter("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
      filter3.addAction("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter3.addAction("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
      filter3.addAction("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
      filter3.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter3);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter4 = new IntentFilter("com.dravonex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
      filter4.addAction("com.dravonex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
      filter4.addAction("com.dravonex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
      filter4.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, filter4);
    }
  }

  @Override
  public void onDestroy()
  {
    // The receivers are removed first, so results that arrive later are lost, including the reply
    // to the final save below.
    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Cleared before saveIfChanged below, so a save still running for the same name does not
      // block the final one.
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // The listeners are detached because the map can outlive the service in the static registry.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }
    
  @Override
  public void onTaskRemoved (Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }


  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // With START_NOT_STICKY the system does not restart a killed service with a null intent, but
    // each start intent must carry an action.
    final String intent_action = intent.getAction();
    
    // START and SET_ITEM do nothing beyond starting the service.
    if (intent_action.equals("com.dravonex.songs.lasthits.AudioCache.action.START"))
    {
    }
    else if (intent_action.equals("com.dravonex.songs.lasthits.AudioCache.action.SAVE_CACHE"))
    {
      final String fileName = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME");
      // Falls back to the current file name. When both are empty the name is "", which
      // saveCacheFile ignores.
      final String key = (fileName != null && fileName.length() > 0) ? fileName : ((currentFileName != null && (currentFileName.length() > 0)) ? currentFileName : "");
      boolean only_if_changed = intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save started.
      if (!only_if_changed || hasUnsavedChanges())
        saveFile(key);
    }
    else if (intent_action.equals("com.dravonex.songs.lasthits.AudioCache.action.LOAD_CACHE"))
    {
      final String fileName = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FILENAME");
      final String key = (fileName != null && fileName.length() > 0) ? fileName : ((currentFileName != null && (currentFileName.length() > 0)) ? currentFileName : "");
      loadFile(key);
    }
    else if (intent_action.equals("com.dravonex.songs.lasthits.AudioCache.action.SET_ITEM"))
    {
    }
    else if (intent_action.equals("com.dravonex.songs.lasthits.AudioCache.action.DOWNLOAD"))
    {
      final String from_uri = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FROM_URI");

      // OVERWRITE is passed as permanent, which forces a new download even for a cached key.
      download(from_uri, intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.OVERWRITE", false),
               intent.getBooleanExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY", false),
               intent.getParcelableExtra("com.dravonex.songs.lasthits.extra.AUTOPLAY_INTENT"));
    }
    else if (intent_action.equals("com.dravonex.songs.lasthits.AudioCache.action.DELETE"))
    {
      final String from_uri = intent.getStringExtra("com.dravonex.songs.lasthits.extra.FROM_URI");

      removeFromCache(from_uri);
    }
    return Service.START_NOT_STICKY;
  }
}
