/*
 * Declares only StatusListener, which AudioCacheMap.setStatus calls with the key and its new
 * status.
 */
package com.dravonex.songs.lasthits;

/**
 * The audio cache; AudioCacheService implements it.
 */
public interface AudioCache
{

  interface StatusListener
  {
    void onStatusChanged(String key, CacheItem.Status status);
  }
}
