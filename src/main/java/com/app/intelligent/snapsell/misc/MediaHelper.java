package com.app.intelligent.snapsell.misc;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates files for camera output in the public Pictures/Snapsell folder.
 */
public class MediaHelper {

    public static enum MediaType {
            Image,
            Video
    }

    public static Uri getOutputMediaFileUri(MediaType type) {
        File f = getOutputMediaFile(type);
        return f == null ? null : Uri.fromFile(f);
    }

    /**
     * Create a File for saving an image or video
     */
    public static File getOutputMediaFile(MediaType type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Snapsell");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null instead of throwing, so callers must check for null.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type.equals(MediaType.Image)) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        else if (type.equals(MediaType.Video)) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
        else {
            // Cannot be reached with the two current enum values. A new value would return null.
            return null;
        }

        Log.d("picture location", mediaFile.getPath());

        return mediaFile;
    }

    /** Returns null when the image could not be saved. */
    public static Uri getOutputImageFile(Bitmap bm) {
        File f = getOutputMediaFile(MediaType.Image);
        return MediaHelper.saveImage(bm, f) ? Uri.fromFile(f) : null;
    }

    public static boolean replaceFile(Bitmap bm, String fileName) {
        File f = new File(fileName);
        return saveImage(bm, f);
    }

    public static boolean saveImage(Bitmap bm, File file) {
        // Returns false when compress fails or on any exception, including a null file or bitmap.
        boolean ret = true;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // JPEG, as the .jpg names that getOutputMediaFile gives say.
            ret = bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
            Log.e("MediaHelper", String.valueOf(e.getMessage()));
        }
        finally {
            // Closing in finally releases the stream even when compress throws. Errors on close
            // are only printed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

}
