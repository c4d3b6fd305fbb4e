/*
 * Runs HTTP downloads one by one on IntentService's worker thread, while onStartCommand on the
 * main thread stamps each request's arrival time and records cancels at once. A request first
 * passes isCancelled, then download checks the status and content type before copy streams the
 * body to the file. Every reply copies the request's extras under an action naming the step.
 */
package com.dravonex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local broadcast
 * that carries the request's extras back. CANCEL is handled on the main thread as it arrives, so
 * it stops the running download and any queued request for the same URI made before it.
 */
public class FileDownloader
  extends IntentService
{

  /**
   * Action for a cancel by FROM_URI; an optional TIMESTAMP extra sets the cancel time, otherwise
   * its arrival time is used.
   */
  static final String ACTION_CANCEL = "com.dravonex.songs.lasthits.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.dravonex.songs.lasthits.FileDownloader.broadcast.";
  private static final String EXTRA = "com.dravonex.songs.lasthits.extra.";
  private static final long PROGRESS_INTERVAL_MS = 250;

  /**
   * URI of the running download, null between downloads.
   */
  private volatile String currentUri;
  /**
   * Set on the main thread when CANCEL names currentUri; checked by the copy loop.
   */
  private volatile boolean cancelRequested;
  /**
   * Time of the last CANCEL by URI. A request made at or before it is cancelled when its turn
   * comes.
   */
  private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  /**
   * Runs on the main thread before the intent joins the worker's queue, so a cancel takes effect
   * at once rather than waiting behind queued downloads.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          // Requests for this URI stamped at or before this value are skipped when their turn
          // comes.
          cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
          if (uri.equals(currentUri))
            cancelRequested = true;
        }
      }
      else if (!intent.hasExtra(EXTRA + "TIMESTAMP"))
      {
        // Stamping on arrival orders requests against cancels: a request stamped 1000 is dropped
        // by a cancel stamped 1200 but not by one stamped 900; a TIMESTAMP set by the caller is
        // kept.
        intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
      }
    }
    // CANCEL is queued too and ignored there, so the service still stops after its last intent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request)
  {
    if (request == null || ACTION_CANCEL.equals(request.getAction()))
      return;
    String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
    String toPath = request.getStringExtra(EXTRA + "TO_PATH");
    if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
    {
      sendError(request, "Missing FROM_URI or TO_PATH");
      return;
    }
    // The flag is cleared before currentUri is set, so a CANCEL arriving in between is kept.
    cancelRequested = false;
    currentUri = fromUri;
    try
    {
      // A request cancelled while it waited in the queue ends here without opening a connection.
      if (isCancelled(fromUri, request))
        send(reply(request, "CANCELLED"));
      else
        download(request, fromUri, new File(toPath));
    }
    finally
    {
      // Cleared in finally so a CANCEL arriving between downloads only records a time and never
      // sets the flag.
      currentUri = null;
    }
  }

  /**
   * A request without TIMESTAMP counts as stamped 0, so any cancel recorded for its URI cancels
   * it.
   */
  private boolean isCancelled(String uri, Intent request)
  {
    if (cancelRequested)
      return true;
    Long cancelTime = cancelTimes.get(uri);
    return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
  }

  private void download(Intent request, String fromUri, File target)
  {
    send(reply(request, "DOWNLOADING"));
    HttpURLConnection connection = null;
    // started means this request opened the target for writing; done is true only after copy read
    // the whole body.
    boolean started = false;
    boolean done = false;
    String error = null;
    try
    {
      connection = (HttpURLConnection)new URL(fromUri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null && accept.length() > 0)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      String type = mimeType(connection.getContentType());
      // Only 2xx is accepted; a 404 reports an error and leaves any existing target file as it
      // was.
      if (code < 200 || code > 299)
        error = "HTTP error " + code + " for " + fromUri;
      else if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES")))
        error = "Unacceptable content type " + type;
      else if (!isCancelled(fromUri, request))
      {
        File folder = target.getParentFile();
        if (folder != null)
          folder.mkdirs();
        // Set before copy so a copy that throws or is cancelled still has its partial file deleted
        // below.
        started = true;
        done = copy(request, fromUri, connection, target);
      }
    }
    catch (IOException | RuntimeException e)
    {
      // RuntimeException covers a URI that is not http(s) (ClassCastException) and the like.
      error = (e.getMessage() != null) ? e.getMessage() : e.toString();
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
    if (done)
    {
      send(reply(request, "DOWNLOADED"));
      return;
    }
    // Only a file this request began writing is removed; an earlier copy is left alone.
    if (started)
      target.delete();
    // An error takes precedence in the reply; with none, the copy or the post-header check saw a
    // cancel.
    if (error != null)
      sendError(request, error);
    else
      send(reply(request, "CANCELLED"));
  }

  /**
   * Copies the body to the target. False when cancelled.
   */
  private boolean copy(Intent request, String fromUri, HttpURLConnection connection, File target)
    throws IOException
  {
    // A missing length (-1) becomes 0 for unknown, which also skips the short-body check below.
    long total = Math.max(0, connection.getContentLength());
    long bytes = 0;
    long lastProgressTime = -PROGRESS_INTERVAL_MS;
    byte[] buffer = new byte[16384];
    InputStream in = connection.getInputStream();
    try
    {
      OutputStream out = new FileOutputStream(target);
      try
      {
        while (true)
        {
          // Checked before each read, so a cancel stops the copy once the current read returns.
          if (isCancelled(fromUri, request))
            return false;
          long now = SystemClock.elapsedRealtime();
          if (now - lastProgressTime >= PROGRESS_INTERVAL_MS)
          {
            sendProgress(request, bytes, total);
            lastProgressTime = now;
          }
          int count = in.read(buffer);
          if (count < 0)
            break;
          out.write(buffer, 0, count);
          bytes += count;
        }
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
    // A body shorter than Content-Length, e.g. 700 of 1000 bytes, is an error, so download deletes
    // the partial file.
    if (total > 0 && bytes < total)
      throw new IOException("Download ended after " + bytes + " of " + total + " bytes");
    // With an unknown length both values are the byte count, e.g. 4096 of 4096, so the last
    // PROGRESS still reads as complete.
    sendProgress(request, bytes, (total > 0) ? total : bytes);
    return true;
  }

  /**
   * The media type without parameters, in lower case: "text/html; charset=utf-8" gives
   * "text/html". "" when the server sent none.
   */
  private static String mimeType(String contentType)
  {
    if (contentType == null)
      return "";
    int semicolon = contentType.indexOf(';');
    if (semicolon >= 0)
      contentType = contentType.substring(0, semicolon);
    return contentType.trim().toLowerCase(Locale.US);
  }

  /**
   * True when the type matches an entry exactly or a "type/*" entry by its type.
   */
  private static boolean isUnacceptable(String type, List<String> unacceptable)
  {
    if (unacceptable == null || type.length() == 0)
      return false;
    for (String entry : unacceptable)
    {
      if (entry == null)
        continue;
      String pattern = entry.trim().toLowerCase(Locale.US);
      if (pattern.equals(type))
        return true;
      if (pattern.endsWith("/*") && type.startsWith(pattern.substring(0, pattern.length() - 1)))
        return true;
    }
    return false;
  }

  private Intent reply(Intent request, String name)
  {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (request.getExtras() != null)
      intent.putExtras(request.getExtras());
    return intent;
  }

  private void sendProgress(Intent request, long bytes, long total)
  {
    Intent intent = reply(request, "PROGRESS");
    intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
    intent.putExtra(EXTRA + "TOTAL_BYTES", total);
    send(intent);
  }

  private void sendError(Intent request, String message)
  {
    Intent intent = reply(request, "ERROR");
    intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
    send(intent);
  }

  private void send(Intent intent)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
