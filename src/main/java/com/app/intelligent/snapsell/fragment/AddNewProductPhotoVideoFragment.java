/*
 * Lets the user build a list of product photos and videos, shown as a three-column grid of
 * thumbnails, and returns the final list to the hosting activity as its result. The grid starts
 * from any list passed in the fragment arguments. The add button offers a camera, a multi-select
 * photo picker and a multi-select video picker. Their results arrive in onActivityResult, where
 * camera shots and videos are added directly and picked photos are first downscaled and copied by
 * a background task. A private adapter owns the list and a thumbnail cache, which is filled only
 * once the grid's first layout gives a column width. Long-pressing starts a multi-choice action
 * mode whose delete action removes the checked items.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.ImageHelper;
import com.app.intelligent.snapsell.misc.MediaHelper;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.MediaInfoHolder;
import com.app.intelligent.snapsell.view.NetworkImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddNewProductPhotoVideoFragment extends BaseFragment implements
        AbsListView.MultiChoiceModeListener {
    /**
     * The same key is used for the input argument and the result extra, so a caller can pass a
     * returned list straight back in.
     */
    public static final String ARG_MEDIA_INFO_LIST = "ARG_MEDIA_INFO_LIST";
    /**
     * These request codes let onActivityResult tell the three pickers apart, so each must stay
     * distinct.
     */
    private static final int REQ_CODE_SELECT_IMAGE = 100;
    private static final int REQ_CODE_TAKE_PHOTO = 101;
    private static final int REQ_CODE_SELECT_VIDEO = 200;
    /**
     * Picked gallery photos are decoded to fit within 800 by 800 pixels before being copied.
     */
    private static final int IMAGE_MAX_WIDTH_HEIGHT = 800;
    private GalleryVideoAdapter mAdapter;
    private GridView mGridView;
    /**
     * Target file for the camera shot: set before the camera is launched, read back when it
     * returns, and cleared after a successful shot is added.
     */
    private Uri mSelectedPhotoUri;
    /**
     * Requires fragment arguments to be set; a null list leaves the grid empty. Items from the
     * list are added in order, and their thumbnails are built later, once the grid width is known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The camera's target outlives an activity recreated while the camera is in front.
        if (savedInstanceState != null) {
            mSelectedPhotoUri = savedInstanceState.getParcelable("selected_photo_uri");
        }
        mAdapter = new GalleryVideoAdapter();
        Bundle args = getArguments();
        ArrayList<MediaInfoHolder> list = args.getParcelableArrayList(ARG_MEDIA_INFO_LIST);
        if (list != null) {
            int cnt = list.size();
            for (int i = 0; i < cnt; i++) {
                MediaInfoHolder item = list.get(i);
                mAdapter.addUri(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_new_photo_video, container, false);
        setTitle(R.string.add_new_product_photos_videos_title);
        final GridView grid = (GridView) v.findViewById(R.id.gridView);
        grid.setAdapter(mAdapter);
        grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        grid.setMultiChoiceModeListener(this);
        // Thumbnails are square and a third of the grid's width, so a 900-pixel grid gives 300 by
        // 300. The listener stays registered and fires on every layout pass, but the adapter
        // rebuilds its cache only when the size actually changes. mGridView is assigned below,
        // before any layout can run.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int tWidth = mGridView.getWidth() / 3;
                int tHeight = tWidth;
                mAdapter.setThumbnailDimension(tWidth, tHeight);
            }
        });
        ImageButton addButton = (ImageButton) v.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String items[] = {getString(R.string.action_take_photo), getString(R.string.action_add_photos), getString(R.string.action_add_videos)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The which index follows the order of the items array: 0 is the camera, 1 is
                // photos and 2 is videos.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {  //Take photo
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes straight into this file. Its Uri is kept in a
                            // field, and saved with the instance state, because the result intent
                            // is not used to find the image.
                            File destination = Utils.createTemporaryFile("photo_", ".jpg");
                            mSelectedPhotoUri = Uri.fromFile(destination);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedPhotoUri);
                            startActivityForResult(intent, REQ_CODE_TAKE_PHOTO);
                        } else if (which == 1) {   //Add photos
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // With multiple selection, the picker can return several items through
                            // ClipData rather than a single data Uri; the copy task and
                            // onActivityResult handle both forms.
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, REQ_CODE_SELECT_IMAGE);
                        } else if (which == 2) { //add videos
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, REQ_CODE_SELECT_VIDEO);
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        // Read later by the layout listener and by the action mode callbacks.
        mGridView = grid;
        return v;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; a null Uri is stored as-is when no shot is pending.
        outState.putParcelable("selected_photo_uri", mSelectedPhotoUri);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_photo_video, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hands the adapter's own list back to the activity and closes it; any other menu item
        // falls through to the default handling.
        if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(ARG_MEDIA_INFO_LIST, mAdapter.getMediaInfoList());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Decodes each picked photo at reduced size off the UI thread and saves it as a new file in
     * the app's storage, then adds the saved copies to the grid. The list therefore holds
     * app-owned files rather than the gallery's Uris.
     */
    private class CopyImageAsyncTask extends AsyncTask<Void, Void, List<Uri>> {
        private ProgressDialog mDialog;
        private Intent mIntent;

        public CopyImageAsyncTask(Intent intent) {
            super();
            mIntent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts; because it cannot be
            // cancelled, it blocks interaction while the copies are made.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.loading));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected List<Uri> doInBackground(Void... voids) {
            // ClipData is checked first because a multi-select result can also set getData;
            // handling both would add items twice. The copies are collected here and handed to
            // the adapter on the UI thread; an image that could not be saved is left out.
            List<Uri> copies = new ArrayList<>();
            ClipData clipData = mIntent.getClipData();
            Uri uri = mIntent.getData();
            if (clipData != null) {
                int count = clipData.getItemCount();
                for (int i = 0; i < count; i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri copiedUri = item.getUri();
                    //load image
                    Bitmap bitmap = ImageHelper.getBitmapFromUri(SnapSellApplication.instance(), copiedUri, IMAGE_MAX_WIDTH_HEIGHT, IMAGE_MAX_WIDTH_HEIGHT);
                    //save it in app dir
                    Uri appPhotoUri = MediaHelper.getOutputImageFile(bitmap);
                    if (appPhotoUri != null) {
                        copies.add(appPhotoUri);
                    }
                }
            } else if (uri != null) {
                Bitmap bitmap = ImageHelper.getBitmapFromUri(SnapSellApplication.instance(), uri, IMAGE_MAX_WIDTH_HEIGHT, IMAGE_MAX_WIDTH_HEIGHT);
                //save it in app dir
                Uri appPhotoUri = MediaHelper.getOutputImageFile(bitmap);
                if (appPhotoUri != null) {
                    copies.add(appPhotoUri);
                }
            }
            return copies;
        }

        @Override
        protected void onPostExecute(List<Uri> copies) {
            super.onPostExecute(copies);
            // The dialog cannot be cancelled, so it stays up until every image has been copied.
            // Once the fragment has left its activity, that activity's dialog is gone with it.
            if (!isAdded()) {
                return;
            }
            mDialog.dismiss();
            // Copies are added in the order the picker returned them; each addUri also builds its
            // thumbnail if the grid size is already known.
            for (Uri copy : copies) {
                mAdapter.addUri(new MediaInfoHolder("", copy, true, true));
            }
            mAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_TAKE_PHOTO) {
                // Relies on the Uri set when the camera was launched, or restored in onCreate,
                // rather than on returnedIntent.
                if (mSelectedPhotoUri != null) {
                    mAdapter.addUri(new MediaInfoHolder("", mSelectedPhotoUri, true, true));
                    mAdapter.notifyDataSetChanged();
                    mSelectedPhotoUri = null;
                }
            } else if (requestCode == REQ_CODE_SELECT_IMAGE) {
                CopyImageAsyncTask task = new CopyImageAsyncTask(returnedIntent);
                task.execute();
            } else if (requestCode == REQ_CODE_SELECT_VIDEO) {
                // Videos are not copied: their content Uris go into the list exactly as returned,
                // with false as the third argument where photos pass true.
                ClipData clipData = returnedIntent.getClipData();
                Uri uri = returnedIntent.getData();
                if (clipData != null) {
                    int count = clipData.getItemCount();
                    for (int i = 0; i < count; i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri itemUri = item.getUri();
                        mAdapter.addUri(new MediaInfoHolder("", itemUri, false, true));
                    }
                } else if (uri != null) {
                    mAdapter.addUri(new MediaInfoHolder("", uri, false, true));
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * No per-item work is needed here; the grid keeps the checked positions itself, and they are
     * read when delete is pressed.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean checked) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_new_photo_video_selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_delete) {
            ArrayList<Integer> checkedPositions = new ArrayList<>();
            // Keys are grid positions in ascending order, which deleteThumbnailUri reverses before
            // removing.
            SparseBooleanArray array = mGridView.getCheckedItemPositions();
            int cnt = array.size();
            for (int i = 0; i < cnt; i++) {
                // positions that were checked and then unchecked stay in the array with a false value
                if (array.valueAt(i)) {
                    int key = array.keyAt(i);
                    checkedPositions.add(key);
                }
            }
            // The grid is notified after the removal so its positions match the shortened list.
            // Finishing the mode then triggers onDestroyActionMode, which clears the choices.
            mAdapter.deleteThumbnailUri(checkedPositions);
            mAdapter.notifyDataSetChanged();
            actionMode.finish();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clears the checked positions so a later selection does not start with indexes that may
        // now point at different items.
        mGridView.clearChoices();
    }
    /**
     * Keeps the media list in grid order, plus a cache of thumbnails for local items keyed by Uri.
     * Items not marked local are never cached and are fetched by URL each time they are shown.
     */
    private class GalleryVideoAdapter extends BaseAdapter {
        private ArrayList<MediaInfoHolder> mMediaInfoList;
        private Map<Uri, Bitmap> mBitmapCache;
        /**
         * Zero until the first layout; while either dimension is zero, no thumbnails are made.
         */
        private int mWidth;
        private int mHeight;

        GalleryVideoAdapter() {
            super();
            mMediaInfoList = new ArrayList<>();
            mBitmapCache = new HashMap<>();
            mWidth = 0;
            mHeight = 0;
        }

        /**
         * Rebuilds every cached thumbnail at the new size and redraws the grid. A call with the
         * current size does nothing, which matters because the layout listener fires repeatedly.
         */
        public void setThumbnailDimension(int width, int height) {
            if (width != mWidth || height != mHeight) {
                mWidth = width;
                mHeight = height;
                mBitmapCache.clear();
                int cnt = mMediaInfoList.size();
                for (int i = 0; i < cnt; i++) {
                    MediaInfoHolder mediaInfoHolder = mMediaInfoList.get(i);
                    updateBitmapCache(mediaInfoHolder);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Only local items get a cache entry, and the stored bitmap may be null. Photos are
         * decoded to fit the thumbnail size, while videos go through the video thumbnail helper.
         * Because the cache is keyed by Uri, items that share a Uri share one entry.
         */
        private void updateBitmapCache(MediaInfoHolder item) {
            if (mWidth > 0 && mHeight > 0 && item.isLocal) {
                Bitmap bitmap = null;
                if (item.isImage) {
                    bitmap = ImageHelper.getBitmapFromUri(getActivity(), item.mediaUri, mWidth, mHeight);
                } else {
                    bitmap = Utils.getVideoThumbnail(getActivity().getContentResolver(), item.mediaUri, mWidth, mHeight);
                }
                mBitmapCache.put(item.mediaUri, bitmap);
            }
        }

        /**
         * Appends at the end, so the new item appears last in the grid; callers must call
         * notifyDataSetChanged themselves.
         */
        public void addUri(MediaInfoHolder item) {
            mMediaInfoList.add(item);
            updateBitmapCache(item);
        }

        /**
         * Returns the live list, not a copy.
         */
        public ArrayList<MediaInfoHolder> getMediaInfoList() {
            return mMediaInfoList;
        }

        /**
         * Deletes from the highest position down. For example, checked positions [1, 3] become [3,
         * 1], so item 3 goes first; had item 1 gone first, get(3) would then return what was item
         * 4. The caller's list is reversed in place.
         */
        public void deleteThumbnailUri(List<Integer> positions) {
            Collections.reverse(positions);
            for (Integer position : positions) {
                MediaInfoHolder item = mMediaInfoList.get(position);
                mBitmapCache.remove(item.mediaUri);
                mMediaInfoList.remove(item);
            }
        }

        @Override
        public int getCount() {
            return mMediaInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return mMediaInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_video_thumbnail_item, viewGroup, false);
            }
            MediaInfoHolder mediaInfoHolder = mMediaInfoList.get(position);
            NetworkImageView imageView = (NetworkImageView) convertView.findViewById(R.id.thumbnail_imageview);
            // Set on every call because a recycled view may be reused for any item.
            imageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.getImageView().setAdjustViewBounds(true);
            if (mediaInfoHolder.isLocal) {
                // An empty cache means the size is not known yet, so local items stay blank until
                // setThumbnailDimension fills the cache.
                if (mBitmapCache.size() != 0) {
                    imageView.setImageBitmap(mBitmapCache.get(mediaInfoHolder.mediaUri));
                }
            } else {
                // Non-local items load their Uri as a URL, with the download queued on the shared
                // download manager.
                imageView.setImageURL(mediaInfoHolder.mediaUri.toString());
                DownloadManager.getInstance().addDownloadTaskToAndStartExecute(imageView.getDownloadTask());
            }
            return convertView;
        }
    }
}
