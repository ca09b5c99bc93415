package com.app.intelligent.snapsell.misc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.app.intelligent.snapsell.SnapSellApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app: the one way to call the server, date conversion between
 * the server's clock and the device's, and small file, device and parsing helpers.
 */
public class Utils {
    private static final String TAG = "Utils";

    /** The server writes its timestamps as wall-clock time in this zone. */
    public static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("UTC");
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final int TIMEOUT_MS = 30000;
    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Points the request at url, runs it and returns the body, or null when the URL is bad, the
     * connection fails or the server answers with other than 2xx.
     */
    public static String getStringResponseFromUrl(String url, HttpRequestBase method) {
        try {
            // Callers may escape their query text or leave it raw: keep their escapes as
            // written and quote only what is still illegal in a URI, such as a raw space.
            method.setURI(new URI(quoteIllegal(url)));
            DefaultHttpClient client = new DefaultHttpClient();
            // Both connecting and waiting for data give up after 30 seconds.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
            try {
                HttpResponse response = client.execute(method);
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status check, so the entity is consumed even on an
                // error answer. A 2xx answer with no entity returns "".
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                if (status / 100 != 2) {
                    Log.w(TAG, url + " answered " + status);
                    return null;
                }
                return body;
            } finally {
                // Shuts the client down every time, since each call builds its own.
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            Log.w(TAG, url + " failed: " + e);
            return null;
        }
    }

    private static String quoteIllegal(String url) {
        StringBuilder quoted = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            boolean escape = c == '%' && i + 2 < url.length()
                    && Character.digit(url.charAt(i + 1), 16) >= 0 && Character.digit(url.charAt(i + 2), 16) >= 0;
            if (escape || (c < 128 && c > ' ' && "\"<>[\\]^`{|}%".indexOf(c) < 0)) {
                quoted.append(c);
            } else {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    quoted.append(String.format("%%%02X", b & 0xff));
                }
            }
        }
        return quoted.toString();
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
        // digits and separators in the server's form.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format;
    }

    /**
     * Parses a server timestamp. With toLocal the text is read as the server's wall clock, so
     * the Date is the real moment; without it the text is read as the device's wall clock (the
     * server's reading kept as it is, for convertServerDateToLocalDate later). Null on bad text.
     */
    public static Date parseTimeDateFromString(String text, boolean toLocal) {
        if (text == null) {
            return null;
        }
        try {
            // Falls back to the date-only pattern when there is no time part. Text after a
            // matching prefix is ignored by parse.
            return format(DATE_TIME_PATTERN, toLocal ? SERVER_TIME_ZONE : TimeZone.getDefault()).parse(text);
        } catch (ParseException e) {
            try {
                return format(DATE_PATTERN, toLocal ? SERVER_TIME_ZONE : TimeZone.getDefault()).parse(text);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    public static String formatDate(Date date) {
        return date == null ? "" : format(DATE_PATTERN, TimeZone.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        return date == null ? "" : format(DATE_TIME_PATTERN, TimeZone.getDefault()).format(date);
    }

    /** Gives the Date whose device wall clock reads what the server's clock reads at date. */
    public static Date convertLocalDateToServerDate(Date date) {
        // Example: with the server on UTC and the device on UTC+8, an instant at 10:00 UTC becomes
        // 10:00 device time, which is 02:00 UTC.
        return shift(date, SERVER_TIME_ZONE, TimeZone.getDefault());
    }

    /** The inverse of convertLocalDateToServerDate. */
    public static Date convertServerDateToLocalDate(Date date) {
        return shift(date, TimeZone.getDefault(), SERVER_TIME_ZONE);
    }

    private static Date shift(Date date, TimeZone from, TimeZone to) {
        if (date == null) {
            return null;
        }
        try {
            // Round-trips through the second-resolution text, so milliseconds are dropped. If
            // parsing fails, the date comes back unshifted.
            return format(DATE_TIME_PATTERN, to).parse(format(DATE_TIME_PATTERN, from).format(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static boolean isStringEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static int parseInteger(String text, int defaultValue) {
        try {
            // Null, blank or non-numeric text all give defaultValue.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String sha1Hash(String text) {
        try {
            // Gives 40 lowercase hex characters. The exceptions here do not occur for SHA-1 and
            // UTF-8, so they are rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each character is drawn from 62 letters and digits. A length of 0 or less gives "".
     */
    public static String getRandomAlphaNumeric(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(ALPHA_NUMERIC.charAt(random.nextInt(ALPHA_NUMERIC.length())));
        }
        return result.toString();
    }

    /** The shared cache folder when there is one, the app's own otherwise. */
    private static File cacheDir() {
        Context context = SnapSellApplication.instance();
        // External cache first. On devices without one, the app's internal cache is used.
        return context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
    }

    /** The app's download cache, created when missing. */
    public static File getStorageRootDir() {
        File dir = new File(cacheDir(), "downloads");
        dir.mkdirs();
        return dir;
    }

    /** Deletes the oldest cached downloads until the cache holds at most maxBytes. */
    public static void cleanUpStorage(long maxBytes) {
        // listFiles gives null when the folder can't be read, and then nothing is deleted.
        File[] files = getStorageRootDir().listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Oldest first. For example, three 4 MB files with a 5 MB limit lose the two oldest. A
        // file that won't delete is not subtracted, and the loop moves on to the next one.
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            long size = files[i].length();
            if (files[i].delete()) {
                total -= size;
            }
        }
    }

    /** A new empty file for the camera to write to, or null when none can be made. */
    public static File createTemporaryFile(String prefix, String suffix) {
        try {
            return File.createTempFile(prefix, suffix, cacheDir());
        } catch (IOException e) {
            Log.w(TAG, "no temporary file: " + e);
            return null;
        }
    }

    /** The first frame of the video, scaled to width x height, or null when it can't be read. */
    public static Bitmap getVideoThumbnail(ContentResolver resolver, Uri uri, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
            retriever.setDataSource(descriptor.getFileDescriptor());
            Bitmap frame = retriever.getFrameAtTime();
            descriptor.close();
            // A width or height of 0 or less returns the frame at its own size.
            return frame == null || width <= 0 || height <= 0 ? frame : ThumbnailUtils.extractThumbnail(frame, width, height);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path. A failure to release is only logged.
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "retriever: " + e);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /** The top of child measured from the top of ancestor, which must contain it. */
    public static int getRelativeTop(View child, View ancestor) {
        int top = 0;
        View view = child;
        // Adds each view's top up to, but not including, ancestor. If ancestor is not above child,
        // the sum runs to the root.
        while (view != null && view != ancestor) {
            top += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return top;
    }

    public static float convertDpToPixel(int dp) {
        // Uses the screen density. For example, density 2 turns 16 dp into 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is treated as impossible.
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getAppVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }
}
