package com.app.intelligent.snapsell.misc;

import android.os.AsyncTask;

/**
 * Runs image downloads in parallel, off the UI thread.
 */
public class DownloadManager {
    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Starts the task; null (the image was already cached) is ignored. */
    public void addDownloadTaskToAndStartExecute(DownloadTask task) {
        if (task != null) {
            // THREAD_POOL_EXECUTOR runs downloads side by side rather than one after another. A
            // task may be started only once.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
