/*
 * Each start first enters the foreground, then IntentService hands the intent to onHandleIntent on
 * its worker thread, one at a time. The named map is written under AudioCacheMap's file lock, and
 * the result goes out as a local broadcast whose action ends with the result word. onDestroy
 * removes the notification once the queue is empty. AudioCacheUpdater shares startInForeground.
 */
package com.dravonex.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in the app's
 * files folder and answers SAVED, CANCELLED (no name or no map) or ERROR with FILENAME. It is
 * started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver
  extends IntentService
{

  private static final int NOTIFICATION_ID = 0x4ac5;
  private static final String EXTRA_FILENAME = "com.dravonex.songs.lasthits.extra.FILENAME";

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * Puts the service in the foreground with a quiet notification on the "audio_cache" channel,
   * creating the channel when AudioCacheService has not.
   */
  static void startInForeground(Service service, int id)
  {
    // A missing manager only skips the channel step; startForeground still runs.
    NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
    String title = service.getString(R.string.audio_manager_notification_channel);
    // Notification channels exist only from Android O on; both services post on this one channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel("audio_cache") == null)
      manager.createNotificationChannel(new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
    Notification notification = new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(title)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
    // Every start uses the same id, so repeated starts update a single notification.
    service.startForeground(id, notification);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread for each start, before super queues the intent, which meets the
    // rule that a service started with startForegroundService must call startForeground promptly.
    startInForeground(this, NOTIFICATION_ID);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result;
    if (map == null)
      result = "CANCELLED";
    else
    {
      try
      {
        // save writes a temporary file and renames it, so an ERROR leaves the previous file in
        // place.
        map.save(this, fileName);
        result = "SAVED";
      }
      catch (IOException | RuntimeException e)
      {
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.dravonex.songs.lasthits.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy()
  {
    stopForeground(true);
    super.onDestroy();
  }
}
