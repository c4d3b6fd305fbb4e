/*
 * Holds each track's cache state keyed by its URI and stores it in a small binary file. Setters go
 * through obtain, which creates missing items with putIfAbsent so concurrent setters share one
 * item. Getters go through find and answer empty values for unknown keys. load and save wrap read
 * and write around the app's private files under the static FILE_LOCK.
 */
package com.dravonex.songs.lasthits;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by track URI. The map is shared between the main thread and the cache services'
 * worker threads, so it is a ConcurrentHashMap. Setters create a missing item; EMPTY ignores them.
 */
public class AudioCacheMap
{

  public interface DeleteListener
  {
    void onDeleteFinished(String key, String path, boolean didDelete);
  }

  /**
   * Setters, merge and read all test for this instance, so it stays empty whatever is called on
   * it.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * First int of a cache file, followed by its format version.
   */
  private static final int MAGIC = 0x41434d50;
  private static final int VERSION = 1;
  /**
   * Serializes reads and writes of cache files between the saver, loader and updater threads.
   */
  private static final Object FILE_LOCK = new Object();

  /**
   * ConcurrentHashMap rejects null keys, which is why contains and find test for null before
   * touching it.
   */
  private final Map<String,CacheItem> items = new ConcurrentHashMap<>();
  /**
   * setStatus reads this once into a local, so another thread clearing it cannot null it between
   * the check and the call.
   */
  public AudioCache.StatusListener statusListener;
  public DeleteListener deleteListener;

  public AudioCacheMap(DeleteListener deleteListener)
  {
    this.deleteListener = deleteListener;
  }

  public boolean contains(String key)
  {
    return key != null && items.containsKey(key);
  }

  public boolean isCached(String key)
  {
    CacheItem item = find(key);
    return item != null && item.cached;
  }

  public CacheItem getItem(String key)
  {
    CacheItem item = find(key);
    return (item != null) ? item : CacheItem.empty();
  }

  public CacheItem.Status getStatus(String key)
  {
    CacheItem item = find(key);
    return (item != null) ? item.status : CacheItem.Status.NONE;
  }

  /**
   * Absolute path of the item's file in the cache folder, "" when it has none.
   */
  public String getPath(String key)
  {
    if (key == null || key.length() == 0)
      return "";
    CacheItem item = find(key);
    String fileName = item != null ? item.fileName : null;
    if (fileName == null || fileName.length() == 0)
      return "";
    // Only the name is stored per item; the folder is added on every call, e.g. getFolder() +
    // "/3f2a9c01b7d4e6a8_song.mp3".
    return getFolder() + "/" + fileName;
  }

  public String getFolder()
  {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.dravonex.songs.lasthits/cache/audio").getAbsolutePath();
  }

  /**
   * A file name unique to the URI that is safe on any file system: a hash of the whole URI, then
   * the last path segment with its extension, e.g. "3f2a9c01b7d4e6a8_song.mp3".
   */
  public String makeFileName(String uri)
  {
    String segment = (uri != null) ? uri : "";
    int end = segment.length();
    int query = segment.indexOf('?');
    if (query >= 0)
      end = query;
    int fragment = segment.indexOf('#');
    if (fragment >= 0 && fragment < end)
      end = fragment;
    segment = segment.substring(0, end);
    segment = segment.substring(segment.lastIndexOf('/') + 1);
    segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
    if (segment.length() > 64)
    {
      // Long names lose the end of their base name, not their extension.
      int dot = segment.lastIndexOf('.');
      // An extension counts only if it has at most 10 characters with its dot. A 70-character name
      // ending ".mp3" keeps its first 60 characters plus ".mp3", 64 in all, while a name without a
      // dot is simply cut at 64.
      String extension = (dot >= 0 && segment.length() - dot <= 10) ? segment.substring(dot) : "";
      segment = segment.substring(0, 64 - extension.length()) + extension;
    }
    if (segment.length() == 0 || segment.matches("\\.*"))
      segment = "audio";
    // The hash covers the whole URI with its query, so two URIs that differ only after "?" get
    // different names even though their segments match.
    return hash(uri != null ? uri : "") + "_" + segment;
  }

  public void setFileName(String key, String fileName)
  {
    CacheItem item = obtain(key);
    if (item != null)
      item.fileName = (fileName != null) ? fileName : "";
  }

  public void setCached(String key, boolean cached)
  {
    CacheItem item = obtain(key);
    if (item != null)
      item.cached = cached;
  }

  /**
   * Tells the status listener on every call, on the caller's thread.
   */
  public void setStatus(String key, CacheItem.Status status)
  {
    CacheItem item = obtain(key);
    if (item != null)
    {
      item.status = (status != null) ? status : CacheItem.Status.NONE;
      AudioCache.StatusListener listener = statusListener;
      if (listener != null)
        listener.onStatusChanged(key, item.status);
    }
  }

  public void setProgress(String key, int progress)
  {
    CacheItem item = obtain(key);
    if (item != null)
      item.progress = progress;
  }

  /**
   * Takes over copies of the other map's items; for a key both hold, the other's item wins.
   */
  public void merge(AudioCacheMap other)
  {
    if (other == null || other == this || this == EMPTY)
      return;
    for (Map.Entry<String,CacheItem> entry : other.items.entrySet())
      items.put(entry.getKey(), entry.getValue().copy());
  }

  public int size()
  {
    return items.size();
  }

  public void write(DataOutputStream out)
    throws IOException
  {
    // Layout: MAGIC, VERSION, count, then for each item its key, file name, cached flag, status
    // name and progress. read must consume the same fields in the same order.
    out.writeInt(MAGIC);
    out.writeInt(VERSION);
    // A snapshot, so the count matches the entries even while other threads add items.
    Map<String,CacheItem> snapshot = new HashMap<>(items);
    out.writeInt(snapshot.size());
    for (Map.Entry<String,CacheItem> entry : snapshot.entrySet())
    {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.fileName != null ? item.fileName : "");
      out.writeBoolean(item.cached);
      // Status is stored by its enum name, so a constant renamed later reads back as NONE through
      // the catch in read.
      out.writeUTF(item.status.name());
      out.writeInt(item.progress);
    }
  }

  /**
   * Adds the items written by write(). A download still running when the file was written cannot
   * be running any more, so it is read back as QUEUED.
   */
  public void read(DataInputStream in)
    throws IOException
  {
    if (in.readInt() != MAGIC || in.readInt() != VERSION)
      throw new IOException("Not an audio cache file");
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      item.fileName = in.readUTF();
      item.cached = in.readBoolean();
      String status = in.readUTF();
      item.progress = in.readInt();
      try
      {
        item.status = CacheItem.Status.valueOf(status);
      }
      catch (IllegalArgumentException e)
      {
        // An unknown name costs only that item's status rather than failing the whole file.
        item.status = CacheItem.Status.NONE;
      }
      if (item.status == CacheItem.Status.DOWNLOADING)
        item.status = CacheItem.Status.QUEUED;
      // EMPTY still reads every record, so either way the stream ends up past the last item.
      if (this != EMPTY)
        items.put(key, item);
    }
  }

  /**
   * Reads the cache file of that name in the app's files folder into a new map.
   * @throws java.io.FileNotFoundException when there is no such file
   */
  static AudioCacheMap load(Context context, String fileName)
    throws IOException
  {
    // The lock is static, so it orders file access across all maps. It is held for the whole read,
    // so a save cannot rename the file mid-read.
    synchronized (FILE_LOCK)
    {
      AudioCacheMap map = new AudioCacheMap(null);
      // When the file is missing, openFileInput throws FileNotFoundException before the try;
      // AudioCacheLoader and AudioCacheUpdater catch that case separately.
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
      try
      {
        map.read(in);
      }
      finally
      {
        in.close();
      }
      return map;
    }
  }

  /**
   * Writes this map to the cache file of that name in the app's files folder. It is written to a
   * temporary file first and then renamed, so a failed write leaves the old file whole.
   */
  void save(Context context, String fileName)
    throws IOException
  {
    synchronized (FILE_LOCK)
    {
      String tempName = fileName + ".tmp";
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(tempName, Context.MODE_PRIVATE)));
      try
      {
        write(out);
      }
      finally
      {
        // Closing flushes the buffer. A write that throws still closes the stream, skips the
        // rename and leaves the old file as it was.
        out.close();
      }
      File target = context.getFileStreamPath(fileName);
      // renameTo reports failure by returning false, so the failure is turned into an IOException
      // for callers to answer ERROR.
      if (!context.getFileStreamPath(tempName).renameTo(target))
        throw new IOException("Unable to write " + target);
    }
  }

  private CacheItem find(String key)
  {
    return (key != null) ? items.get(key) : null;
  }

  /**
   * The item for the key, created when missing. Null for a null or empty key, and for EMPTY.
   */
  private CacheItem obtain(String key)
  {
    // Returning null makes every setter a no-op in these cases.
    if (key == null || key.length() == 0 || this == EMPTY)
      return null;
    CacheItem item = items.get(key);
    if (item == null)
    {
      CacheItem created = new CacheItem();
      // If another thread put an item first, putIfAbsent returns that one and the new item is
      // dropped, so both threads update the same item.
      item = items.putIfAbsent(key, created);
      if (item == null)
        item = created;
    }
    return item;
  }

  private static String hash(String text)
  {
    try
    {
      // Only the first 8 of SHA-1's 20 bytes are used, giving 16 hex characters.
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < 8; i++)
        builder.append(String.format("%02x", digest[i]));
      return builder.toString();
    }
    catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
    {
      return String.format("%08x", text.hashCode());
    }
  }
}
