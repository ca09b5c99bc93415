/*
 * Fetches one URL on a background thread, streams the body into a uniquely named file in the
 * download cache, and passes that file, or null for a non-2xx answer or any error, to the optional
 * listener once back on the UI thread.
 */
package com.app.intelligent.snapsell.misc;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a new file of the download cache and hands the file, or null on
 * failure, to the listener on the UI thread.
 */
public class DownloadTask extends AsyncTask<Void, Void, File> {
    private static final String TAG = "DownloadTask";

    public interface OnFinishListener {
        void onFinished(File downloadedFile);
    }

    private final String mUrl;
    private final OnFinishListener mListener;

    public DownloadTask(String url, OnFinishListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected File doInBackground(Void... params) {
        File file = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try {
                // Integer division tests the status class: 200 to 299 give 2; anything else
                // returns before a file is created.
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                file = File.createTempFile("download_", ".tmp", Utils.getStorageRootDir());
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                } finally {
                    // Closed in finally so neither stream stays open when a read or write fails
                    // midway.
                    output.close();
                    input.close();
                }
                return file;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, mUrl + " failed: " + e);
            // A failure after createTempFile would leave a partial file in the cache, so it is
            // removed before returning null.
            if (file != null) {
                file.delete();
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (mListener != null) {
            mListener.onFinished(file);
        }
    }
}
