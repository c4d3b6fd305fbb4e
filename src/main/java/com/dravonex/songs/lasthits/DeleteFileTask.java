/*
 * Deletes a batch of paths on an AsyncTask worker and folds the results into one flag for the
 * listener.
 */
package com.dravonex.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The listener hears on the main thread whether every named
 * file is gone; a file that was already missing counts as gone.
 */
public class DeleteFileTask
  extends AsyncTask<String, Void, Boolean>
{

  public interface Listener
  {
    void onComplete(boolean success);
  }

  private final Listener listener;

  public DeleteFileTask(Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean success = true;
    for (String path : paths)
    {
      // Null or empty paths are skipped and leave success unchanged, so an empty batch reports
      // true.
      if (path == null || path.length() == 0)
        continue;
      File file = new File(path);
      // Only a failed delete of an existing file turns success false.
      if (file.exists() && !file.delete())
        success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    if (listener != null)
      listener.onComplete(success);
  }
}
