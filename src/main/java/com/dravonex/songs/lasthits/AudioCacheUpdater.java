/*
 * Follows the same IntentService pattern as AudioCacheSaver: enter the foreground on each start,
 * handle intents one at a time on the worker thread, reply by local broadcast, and drop the
 * notification in onDestroy. A registered map is changed in place, so AudioCacheService's map in
 * memory sees the download too.
 */
package com.dravonex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one.
 * SET_DOWNLOADED marks KEY cached and DOWNLOADED with PATH's file name in AUDIO_CACHE_FILENAME:
 * in the map registered under that name if there is one, else in the file as read (or a new map
 * when there is none), and writes the map back. It answers SAVED, CANCELLED (another action or
 * something missing) or ERROR with the request's extras, KEY and PATH among them. Started with
 * startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater
  extends IntentService
{

  static final String ACTION_SET_DOWNLOADED = "com.dravonex.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final int NOTIFICATION_ID = 0x4ac6;
  private static final String EXTRA = "com.dravonex.songs.lasthits.extra.";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent gets no reply.
    if (intent == null)
      return;
    String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String path = intent.getStringExtra(EXTRA + "PATH");
    String result;
    if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || isEmpty(fileName) || isEmpty(key) || isEmpty(path))
      result = "CANCELLED";
    else
    {
      try
      {
        // A registered map is the live one, so setStatus calls its status listener from this
        // worker thread.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null)
        {
          try
          {
            map = AudioCacheMap.load(this, fileName);
          }
          catch (FileNotFoundException e)
          {
            // A missing file is not an error: the download is recorded in a fresh map, and save
            // then creates the file.
            map = new AudioCacheMap(null);
          }
        }
        // Only the file name is kept, because getPath adds the cache folder back;
        // "/sdcard/x/abc_song.mp3" stores "abc_song.mp3".
        map.setFileName(key, new File(path).getName());
        map.setCached(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(this, fileName);
        result = "SAVED";
      }
      catch (IOException | RuntimeException e)
      {
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.dravonex.songs.lasthits.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // All request extras are copied, so the reply carries AUDIO_CACHE_FILENAME, KEY and PATH back
    // even when CANCELLED.
    if (intent.getExtras() != null)
      reply.putExtras(intent.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy()
  {
    stopForeground(true);
    super.onDestroy();
  }

  private static boolean isEmpty(String text)
  {
    return text == null || text.length() == 0;
  }
}
