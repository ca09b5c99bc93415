/*
 * Shows a remote image inside a two-child ViewSwitcher, where child 0 is an indeterminate spinner
 * and child 1 the image. Setting a URL switches to the spinner; getDownloadTask then either
 * decodes a copy already saved in Utils.getStorageRootDir() under the name Utils.sha1Hash gives
 * for the URL, or returns a DownloadTask whose finish callback decodes the file, shows it,
 * notifies the listener and moves the file to that name. Display changes go through
 * setImageViewBitmap and setLoadingMode, which act directly on the main thread or post there from
 * others.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.app.intelligent.snapsell.misc.DownloadTask;
import com.app.intelligent.snapsell.misc.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@Deprecated
public class NetworkImageView extends ViewSwitcher {
    private ImageView mImageView;
    private String mImageURL;
    private ProgressBar mLoadingSpinner;
    private boolean mHasBackground;
    private OnImageDownloadedListener listener;
    private int width, height;

    /**
     * Constructors
     */
    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageURL = null;
        mImageView = null;
        mLoadingSpinner = null;
        listener = null;

        width = height = -1;

        initialize(context);
    }

    public NetworkImageView(Context context) {
        super(context);
        mImageURL = null;
        mImageView = null;
        mLoadingSpinner = null;
        listener = null;

        width = height = -1;

        initialize(context);
    }

    /**
     * Only this constructor sets a target size; the others leave both at -1, which means bitmaps
     * are shown unscaled.
     */
    public NetworkImageView(Context context, int width, int height) {
        super(context);
        mImageURL = null;
        mImageView = null;
        mLoadingSpinner = null;
        listener = null;

        this.width = width;
        this.height = height;

        initialize(context);
    }

    /**
     * Initialize the widget. It basically initialize two Views and add them to
     * the ViewSwitcher.
     */
    private void initialize(Context context) {
        // Create views for mLoadingSpinner image
        mLoadingSpinner = new ProgressBar(context);
        mLoadingSpinner.setIndeterminate(true);

        // Create view for mImageView
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Record whether a background is defined for this view
        mHasBackground = getBackground() != null;

        // Add views to this ViewSwitcher
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                mLoadingSpinner.getIndeterminateDrawable()
                        .getIntrinsicWidth(), mLoadingSpinner
                .getIndeterminateDrawable().getIntrinsicHeight());
        frameParams.gravity = Gravity.CENTER;
        // The spinner is sized to its indeterminate drawable's intrinsic size and centred, and
        // must stay at index 0 because setLoadingMode and isLoaded switch by index.
        addView(mLoadingSpinner, 0, frameParams);
        frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mImageView, 1, frameParams);
        // Starts on the image child, so the view is blank rather than spinning until a URL is set.
        setLoadingMode(false);
    }

    /**
     * Set a ImageView
     */
    public void setImageView(ImageView imageView) {
        // The replacement goes back in at index 1 so the spinner keeps index 0; it gets
        // match-parent size but keeps whatever scale type the caller gave it.
        removeView(mImageView);
        mImageView = imageView;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mImageView, 1, frameParams);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * Set current image mImageURL
     */
    public void setImageURL(String imageUrl) {
        // A null URL is ignored and leaves the current URL and displayed child as they are.
        if (imageUrl != null) {
            mImageURL = imageUrl;
            setLoadingMode(true);
        }
    }

    /**
     * Set image from a bitmap.
     */
    public void setImageBitmap(Bitmap b) {
        mImageView.setImageBitmap(b);
        setLoadingMode(false);
    }

    /**
     * Set image from a Drawable resource.
     */
    public void setImageResource(int resId) {
        // Unlike setImageBitmap, this does not switch the displayed child, so the spinner stays up
        // if loading mode was on.
        mImageView.setImageResource(resId);
    }

    /**
     * Show the cached image if there is one, otherwise return a task that downloads it.
     */
    public DownloadTask getDownloadTask() {
        // Stays null when there is no URL or when the saved copy was used, so the caller only gets
        // a task when a download is needed.
        DownloadTask downloadTask = null;
        if (mImageURL != null) {
            final File hashedPath = new File(Utils.getStorageRootDir(), Utils.sha1Hash(mImageURL));
            // A saved copy is decoded on the calling thread; if it does not decode, a null bitmap
            // is shown and loading mode still ends.
            if (hashedPath.exists()) {
                FileInputStream input = null;
                try {
                    input = new FileInputStream(hashedPath);
                    Bitmap image = BitmapFactory.decodeStream(input);
                    setImageViewBitmap(image);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // A null file is taken as a failed download; a decoded image reaches the screen
                // through setImageViewBitmap, which works from any thread.
                downloadTask = new DownloadTask(mImageURL, new DownloadTask.OnFinishListener() {
                    @Override
                    public void onFinished(File downloadedFile) {
                        if (downloadedFile != null) {
                            FileInputStream input = null;
                            try {
                                input = new FileInputStream(downloadedFile);
                                Bitmap image = BitmapFactory.decodeStream(input);
                                setImageViewBitmap(image);

                                // Finally, when update image is finished, send out a image downloaded signal
                                if (listener != null)
                                    listener.onImageDownloaded();

                                // If there is no file already saved, keep the downloaded file under the hashed name,
                                // when it is an image.
                                if (image != null && hashedPath != null && !hashedPath.exists()) {
                                    // The hashed path is checked again just before renaming so an
                                    // existing saved copy is never replaced; if renameTo fails,
                                    // the next call finds no file and returns a new task.
                                    downloadedFile.renameTo(hashedPath);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } else {
                            setLoadingMode(false);
                            // A failed download ends loading mode without touching the image, so
                            // whatever the image child held before stays visible.
                            Log.d("Debugging", mImageURL + " Download Failed!");
                        }
                    }
                });
            }
        }
        return downloadTask;
    }

    /**
     * Show the bitmap on the main thread, scaled when a size was given.
     */
    private void setImageViewBitmap(final Bitmap image) {
        // View methods must run on the main thread, so from any other thread the same work is
        // posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // A file that does not decode gives no bitmap, which is shown as no image.
            if (this.width != -1 && this.height != -1 && image != null) {
                // createScaledBitmap stretches to the exact size with filtering on, ignoring
                // aspect ratio: a 1200x800 bitmap with a 300x300 target becomes 300x300.
                Bitmap imageResized = Bitmap.createScaledBitmap(image, this.width, this.height, true);
                mImageView.setImageBitmap(imageResized);
            } else {
                mImageView.setImageBitmap(image);
            }
            setLoadingMode(false);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (NetworkImageView.this.width != -1 && NetworkImageView.this.height != -1 && image != null) {
                        Bitmap imageResized = Bitmap.createScaledBitmap(image, NetworkImageView.this.width,
                                NetworkImageView.this.height, true);
                        mImageView.setImageBitmap(imageResized);
                    } else {
                        mImageView.setImageBitmap(image);
                    }
                    setLoadingMode(false);
                }
            });
        }
    }

    /**
     * Set mLoadingSpinner mode (true for mLoadingSpinner, false for normal mode)
     */
    private void setLoadingMode(final boolean isLoadingMode) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!mHasBackground) {
                if (isLoadingMode) {
                    // Without a background of its own, the view is tinted translucent grey while
                    // loading and made fully transparent afterwards; a background present when
                    // initialize ran is left alone.
                    setBackgroundColor(Color.argb(200, 200, 200, 200));
                } else {
                    setBackgroundColor(Color.argb(0, 255, 255, 255));
                }
            }
            setDisplayedChild(isLoadingMode ? 0 : 1);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mHasBackground) {
                        if (isLoadingMode) {
                            setBackgroundColor(Color.argb(200, 200, 200, 200));
                        } else {
                            setBackgroundColor(Color.argb(0, 255, 255, 255));
                        }
                    }
                    setDisplayedChild(isLoadingMode ? 0 : 1);
                }
            });
        }


    }

    public boolean isLoaded() {
        // True whenever the image child is shown, which also holds before any URL is set and after
        // a failed download; a loading-mode change posted from another thread shows here only once
        // the post has run.
        return getDisplayedChild() == 1;
    }

    public void setOnImageDownloadedListener(OnImageDownloadedListener onImageDownloadedListener) {
        listener = onImageDownloadedListener;
    }

    /**
     * Called after a downloaded image is decoded and passed on for display, not when a saved copy
     * is shown.
     */
    public interface OnImageDownloadedListener {
        void onImageDownloaded();
    }


}
