package com.torlelor.whaleorcasounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Listener of the result of the deletion.
     */
    public interface DeleteResultListener {
        /**
         * Called on the main thread when the deletion has finished.
         *
         * @param deleted Whether the file was deleted.
         */
        void onDeleteResult(boolean deleted);
    }

    /**
     * Listener of the result.
     */
    private final DeleteResultListener listener;

    /**
     * @param listener Listener of the result.
     */
    public FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. File.delete gives false when the file is missing or was not
        // removed, and it removes a directory only if it is empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // Runs on the main thread, so the listener can update views directly.
        listener.onDeleteResult(deleted);
    }
}
