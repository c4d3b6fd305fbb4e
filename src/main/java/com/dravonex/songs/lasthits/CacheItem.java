/*
 * Plain per-track record of cache and playback state; empty() hands out a fresh default item and
 * copy() duplicates every field.
 */
package com.dravonex.songs.lasthits;

/**
 * The cache state of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem
{

  public enum Status
  {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * True while a downloaded copy is recorded for the track.
   */
  public boolean cached;
  public Status status = Status.NONE;
  /**
   * Name of the copy inside the cache folder, "" when none.
   */
  public String fileName = "";
  /**
   * Playback position in milliseconds.
   */
  public int progress;

  /**
   * A fresh item each time, so a caller that changes it changes no other item.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }

  /**
   * All fields are primitives, an enum or an immutable String, so the duplicate shares nothing
   * whose change could reach the original.
   */
  CacheItem copy()
  {
    CacheItem item = new CacheItem();
    item.cached = cached;
    item.status = status;
    item.fileName = fileName;
    item.progress = progress;
    return item;
  }
}
