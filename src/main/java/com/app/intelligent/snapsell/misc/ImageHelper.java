/*
 * Decodes a user-chosen picture in two passes, first reading only its size, then decoding at a
 * power-of-two reduction, and finally scaling the result to fit the bounds exactly.
 */
package com.app.intelligent.snapsell.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

/**
 * Reads pictures chosen by the user.
 */
public class ImageHelper {

    /**
     * Decodes the image at uri, scaled down (never up) to fit maxWidth x maxHeight with its
     * proportions kept; null when it can't be read.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, bounds);
            input.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while the halved image would still cover both bounds:
            // 4000x3000 with bounds 1000x1000 stops at 2, since 4 would give height 750, so the
            // decode is 2000x1500.
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            // Reopened because the bounds pass consumed the first stream.
            input = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            if (bitmap == null) {
                return null;
            }
            // Continuing the example, scale is min(1, 0.5, 0.667) = 0.5, giving 1000x750; Math.max
            // keeps each side at least 1 pixel.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            return bitmap;
        } catch (Exception e) {
            Log.w("ImageHelper", uri + ": " + e);
            return null;
        }
    }
}
