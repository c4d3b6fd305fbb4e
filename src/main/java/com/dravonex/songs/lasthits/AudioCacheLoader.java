/*
 * As an IntentService, it handles requests one at a time on its worker thread. Every intent except
 * a null one gets exactly one reply broadcast, and the reply's action ends with the result word.
 */
package com.dravonex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it under
 * that name (AudioCacheService.putCache) and answers LOADED, FILE_NOT_FOUND, CANCELLED (no name)
 * or ERROR with FILENAME and MERGE_AND_DELETE echoed. AudioCacheService adopts or merges the map.
 */
public class AudioCacheLoader
  extends IntentService
{

  private static final String EXTRA_FILENAME = "com.dravonex.songs.lasthits.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.dravonex.songs.lasthits.extra.MERGE_AND_DELETE";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent gets no reply at all.
    if (intent == null)
      return;
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String result;
    if (fileName == null || fileName.length() == 0)
      result = "CANCELLED";
    else
    {
      try
      {
        // The map is registered before the reply goes out, so a receiver of LOADED can fetch it by
        // name.
        AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
        result = "LOADED";
      }
      catch (FileNotFoundException e)
      {
        result = "FILE_NOT_FOUND";
      }
      catch (IOException | RuntimeException e)
      {
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.dravonex.songs.lasthits.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA_FILENAME, fileName);
    // When the request has no MERGE_AND_DELETE, the reply echoes it as false.
    reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
