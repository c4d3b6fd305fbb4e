package com.dravonex.songs.lasthits;

/**
 * What a client may ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCache
{

  interface StatusListener
  {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  boolean isCached(String key);

  CacheItem getItem(String key);

  /**
   * Absolute path of the cached copy, "" when none.
   */
  String getFilePath(String key);

  boolean requestDownload(String key);

  boolean removeFromCache(String key);
}
