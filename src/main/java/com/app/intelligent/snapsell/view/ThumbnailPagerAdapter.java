/*
 * Builds one pager page per media entry and returns the inflated page view itself as the page key,
 * so isViewFromObject compares identity and destroyItem removes that same view. Local images are
 * decoded through the content resolver and cropped to the container's size. Local videos get a
 * preview frame from Utils.getVideoThumbnail. Remote media are loaded by URL through the image
 * view's download task, queued on DownloadManager.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.MediaInfoHolder;

import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailPagerAdapter extends PagerAdapter {

    /**
     * Shared with the caller through getMediaLists; the page count follows this list, and nothing
     * here notifies the pager when it changes.
     */
    private ArrayList<MediaInfoHolder> mMediaLists;

    private Context mContext;

    public ThumbnailPagerAdapter(Context context, ArrayList<MediaInfoHolder> mediaHolderList) {
        this.mMediaLists = mediaHolderList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return this.mMediaLists.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.product_item_photo_layout, container, false);
        NetworkImageView imageView = (NetworkImageView) v.findViewById(R.id.product_imageview);

        // Stays null if decoding the image throws, and the image view is then given null.
        Bitmap b = null;
        MediaInfoHolder infoHolder = this.mMediaLists.get(position);

        if (infoHolder.isLocal) {
            if (infoHolder.isImage) {

                try {
                    Bitmap oriBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), infoHolder.mediaUri);
                    // Uses the container's current size; before layout it is zero, and the whole
                    // image is shown.
                    b = container.getWidth() <= 0 || container.getHeight() <= 0 ? oriBitmap
                            : ThumbnailUtils.extractThumbnail(oriBitmap, container.getWidth(), container.getHeight());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // get video preview image
                b = Utils.getVideoThumbnail(mContext.getContentResolver(), this.mMediaLists.get(position).mediaUri, container.getWidth(), container.getHeight());
            }

            // Reached by both local branches, images and videos alike.
            imageView.setImageBitmap(b);

        } else {
            // For non-local entries the media URI is used as a download URL.
            imageView.setImageURL(infoHolder.mediaUri.toString());
            DownloadManager.getInstance().addDownloadTaskToAndStartExecute(imageView.getDownloadTask());
        }


        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view returned by instantiateItem for this position.
        container.removeView((ViewGroup) object);
    }

    public ArrayList<MediaInfoHolder> getMediaLists() {
        return this.mMediaLists;
    }
}
