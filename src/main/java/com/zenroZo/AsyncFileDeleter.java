/*
 * AsyncTask that deletes the file at the first path passed to execute on a background thread and
 * reports the outcome to its DeleteCallback from onPostExecute.
 */
package com.zenroZo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether it is
 * gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Told whether the file given to the deleter is gone.
     */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // This is true when delete succeeds or the file was already missing. It is false only
        // while the path still exists, for example a directory that is not empty.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
