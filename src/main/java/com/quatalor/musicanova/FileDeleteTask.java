/*
 * Deletes the file at the first path given to execute on a background thread and passes the result
 * of File.delete to the callback in onPostExecute. False also covers a file that did not exist.
 */
package com.quatalor.musicanova;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onResult(result);
    }
}
