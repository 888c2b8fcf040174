/*
 * Runs the deletes on the AsyncTask background thread, then passes one combined result to the
 * callback in onPostExecute. A failed delete does not stop the rest.
 */
package quavonix.arabic.ws;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports the outcome on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Receives the outcome on the main thread. */
    public interface DeleteCallback {
        /** @param  deleted  _true_ if every file is gone (a file already missing counts as deleted) */
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            // Null or empty paths are skipped without lowering the result, so ["", null] yields
            // true.
            if ((path == null) || (path.length() == 0)) {
                continue;
            }
            File file = new File(path);
            // Checking exists first means a missing file counts as deleted; a failed delete marks
            // the result false but the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback is allowed; the files are still deleted and the result is dropped.
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
