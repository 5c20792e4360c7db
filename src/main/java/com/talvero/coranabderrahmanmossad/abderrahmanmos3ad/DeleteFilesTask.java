package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute() off the main thread, then tells its callback on the main
 * thread whether every file was deleted.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
