/*
 * Shows the conversation with one opponent as date sections of messages in a sectioned ListView,
 * loading older pages of 20 in the background. Section 0 is a loader header: binding it starts a
 * LoadTask for the next page number, and the result is merged into mSectionedMessages by date, the
 * list refreshed and the scroll moved so the rows already visible stay in place. Sections 1 and up
 * map to mSectionedMessages at index minus one, each drawn as a date header and then message rows
 * whose layout and tint depend on sent or received. mLoadTask being non-null marks a load in
 * flight, and mHasMoreData stops further loads once a page adds too few messages. Resend, product
 * and video taps go out through the two listener interfaces.
 */
package com.app.intelligent.snapsell.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.DataSourceHelper;
import com.app.intelligent.snapsell.misc.SectionedIndex;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ChatMessage;
import com.app.intelligent.snapsell.model.ChatMessageStatusType;
import com.app.intelligent.snapsell.model.ChatMessageUserType;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ChatMessageAdapter extends SectionedListAdapter {
    private Context mContext;
    private OnResendClickListener mOnResendClickListener;
    private OnProductClickListener mProductClickListener;

    private String mOpponentUserID;

    /**
     * Set by fetchData and cleared when a page arrives or comes back null; while set, the loader
     * header starts no new load.
     */
    private LoadTask mLoadTask = null;
    /**
     * Used only to restore the scroll position after older messages are put above the visible
     * rows.
     */
    private ListView mListView;

    /**
     * Each loaded page's new dates are inserted ahead of the sections already held, and messages
     * for a date already held go at the top of its list.
     */
    private List<Map.Entry<Date, List<ChatMessage>>> mSectionedMessages;
    /**
     * Set false when a loaded page does not raise the message count to a new multiple of 20.
     */
    private Boolean mHasMoreData;


    public ChatMessageAdapter(Context context, ListView listView, String opponentUserID) {
        mContext = context;
        mOpponentUserID = opponentUserID;
        mListView = listView;
        mSectionedMessages = new ArrayList<Entry<Date, List<ChatMessage>>>();
        mHasMoreData = true;
    }

    public void setOnResendClickListener(OnResendClickListener listener) {
        mOnResendClickListener = listener;
    }

    public void setOnProductItemClickListener(OnProductClickListener listener) {
        mProductClickListener = listener;
    }

    @Override
    public int getSectionCount() {
        // One extra section for the loader header at index 0.
        return mSectionedMessages.size() + 1;
    }

    @Override
    public int getChildCount(int sectionIndex) {
        // The loader section has no message rows; other sections are offset by one into
        // mSectionedMessages.
        return sectionIndex == 0 ? 0 : mSectionedMessages.get(sectionIndex - 1).getValue().size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getSectionView(int sectionIndex, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Section 0 is the header that triggers loading of the next (older) page
            if (sectionIndex == 0) {
                // Pages hold 20 messages, so with 45 loaded this asks for page 2.
                int page = getMessageCount()/20;
                // Starts a load only when none is running and more data may exist; otherwise a
                // blank View keeps the header empty.
                if (mLoadTask == null && mHasMoreData) {
                    fetchData(page);
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_view_layout, parent, false);
                } else {
                    convertView = new View(parent.getContext());
                }
                return convertView;
            }else {
                // Date header rows cache their holder in the view's tag.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_box_section_item_layout, parent, false);
                convertView.setTag(new ViewHolderSection(convertView));
            }
        }

        ViewHolderSection vh = (ViewHolderSection) convertView.getTag();
        Date date = mSectionedMessages.get(sectionIndex-1).getKey();
        // Headers use day resolution, with a relative phrase for dates within a week and the date
        // itself after that.
        String dateString = getRelativeDateTimeString(mContext, date.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString();
        vh.sectionText.setText(dateString);
        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int sectionIndex, int childIndex, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Layout and bubble tint are fixed when the row is created, chosen by the message's
            // sender type.
            if (getItemViewType(new SectionedIndex(sectionIndex, childIndex)) == ChatMessageUserType.SEND.id) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_box_send_item_layout, parent, false);
                convertView.setTag(new ViewHolderChild(convertView, mContext.getResources().getColor(R.color.navy)));
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_box_receive_item_layout, parent, false);
                convertView.setTag(new ViewHolderChild(convertView, mContext.getResources().getColor(R.color.white)));
            }
        }

        final ChatMessage item = mSectionedMessages.get(sectionIndex-1).getValue().get(childIndex);
        // Message times use second resolution, with a relative phrase within an hour and a clock
        // time after that.
        String timeString = getRelativeDateTimeString(mContext, item.createdDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME).toString();
        final ViewHolderChild vh = (ViewHolderChild) convertView.getTag();

        // All four content views are hidden first, since the row may have shown a message of
        // another type.
        vh.messageText.setVisibility(View.GONE);
        vh.messageImage.setVisibility(View.GONE);
        vh.productLayout.setVisibility(View.GONE);
        vh.videoLayout.setVisibility(View.GONE);

        switch (item.type) {
            case MESSAGE:
                vh.messageText.setText(item.message);
                vh.messageText.setVisibility(View.VISIBLE);
                break;
            case IMAGE:
                // A pending outgoing image may still point at a local path or content URI instead
                // of an uploaded http URL.
                if (item.status == ChatMessageStatusType.NOT_DELIVERED || item.status == ChatMessageStatusType.SENDING) {
                    if (item.attachmentURL.startsWith("http")) {
                        Glide.with(mContext).load(item.attachmentURL).dontAnimate().into(vh.messageImage);
                    } else {
                        try {

                            // decodeFile gives null for something it cannot read as a file path,
                            // such as a content URI string, so it is retried through the content
                            // resolver.
                            Bitmap oriBitmap = BitmapFactory.decodeFile(item.attachmentURL);

                            if (oriBitmap == null){
                                oriBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(item.attachmentURL));
                            }

                            int width, height;

                            height = oriBitmap.getHeight();
                            width = oriBitmap.getWidth();

                            // Example: 1280 wide and 960 tall gives ratio 0.75, so 640 wide and
                            // 480 tall; 960 wide and 1280 tall gives ratio 1.33, so 480 wide and
                            // 640 tall.
                            float ratio = (float) height / width;

                            // Scale the longer side down to 640 px, keeping the aspect ratio
                            if (Math.max(height, width) > 640) {
                                height = ratio > 1 ? 640 : (int) (640 * ratio);
                                width = ratio > 1 ? (int) (640 / ratio) : 640;
                            }

                            // extractThumbnail scales and centre-crops to the given size; because
                            // the aspect ratio was kept, little beyond rounding is cropped.
                            Bitmap bm = ThumbnailUtils.extractThumbnail(oriBitmap, width, height);
                            vh.messageImage.setImageBitmap(bm);

                        } catch (IOException e) {
                            e.printStackTrace();
                            // No picture rather than the one a recycled row showed.
                            vh.messageImage.setImageBitmap(null);
                        }
                    }
                }else {
                    Glide.with(mContext).load(item.attachmentURL).dontAnimate().into(vh.messageImage);
                }
                vh.messageImage.setVisibility(View.VISIBLE);
                break;

            case PRODUCT:
                // The first product photo serves as the thumbnail.
                Glide.with(mContext).load(item.productItem.photoURLArray.get(0)).dontAnimate().into(vh.productImage);

                vh.productText.setText(item.productItem.title);
                vh.productLayout.setVisibility(View.VISIBLE);
                vh.productLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mProductClickListener != null) {
                            mProductClickListener.onProductItemClicked(item.productItem);
                        }
                    }
                });
                break;
            case VIDEO:
                vh.videoLayout.setVisibility(View.VISIBLE);
                // Shows the thumbnail from attachmentDic, while a tap passes attachmentURL to the
                // listener.
                Glide.with(mContext).load(item.attachmentDic.thumbnailURL).dontAnimate().into(vh.videoThumbnail);
                vh.videoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mProductClickListener != null) {
                            mProductClickListener.onVideoClicked(item.attachmentURL);
                        }
                    }
                });
                break;
        }

        // Received rows show the message's own avatar and time; sent rows show the current user's
        // avatar plus the time and the status label.
        if (item.userType == ChatMessageUserType.RECEIVE) {
            Glide.with(mContext).load(item.avatarURL).dontAnimate().into(vh.profilePicture);
            vh.statusText.setText(timeString);
        }

        if (item.userType == ChatMessageUserType.SEND) {
            SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
            if (user != null) {
                Glide.with(mContext).load(user.avatarURL).dontAnimate().into(vh.profilePicture);
            }
            vh.statusText.setText(String.format("%s %s", timeString, mContext.getString(item.status.stringResId)));
        }

        // The resend link appears only for undelivered messages; otherwise its listener is cleared
        // so a recycled row cannot resend another message.
        if (item.status == ChatMessageStatusType.NOT_DELIVERED) {
            vh.resendText.setVisibility(View.VISIBLE);
            vh.resendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message is marked sending and redrawn before the listener is called, so
                    // the row shows the new status and the resend link goes away at once.
                    item.status = ChatMessageStatusType.SENDING;
                    notifyDataSetChanged();

                    if (mOnResendClickListener != null) {
                        mOnResendClickListener.onResendClicked(item);
                    }
                }
            });
        } else {
            vh.resendText.setVisibility(View.INVISIBLE);
            vh.resendText.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Anything under a minute old, including future times whose duration is negative, reads as
     * just now. Within transitionResolution it gives a relative span at minResolution using flags.
     * Past that, the absolute format depends only on transitionResolution: a week or more shows
     * the date with year and short weekday, an hour or more the time, anything less an abbreviated
     * form. Example: a header 3 days old gets a relative phrase, while one 10 days old gets the
     * full date.
     */
    public CharSequence getRelativeDateTimeString(Context c, long time, long minResolution, long transitionResolution, int flags) {

        long now = System.currentTimeMillis();
        CharSequence relativeClause;
        long duration = now - time;
        String string;

        if (duration < DateUtils.MINUTE_IN_MILLIS) {
            string = mContext.getString(R.string.time_just_now);
        } else if (Math.abs(duration) < transitionResolution) {
            relativeClause = DateUtils.getRelativeTimeSpanString(time, now, minResolution, flags);
            string = relativeClause.toString();
        } else {
            if (transitionResolution >= DateUtils.WEEK_IN_MILLIS) {
                relativeClause = DateUtils.formatDateRange(c, time, time, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY);
                string = relativeClause.toString();
            } else if (transitionResolution >= DateUtils.HOUR_IN_MILLIS) {
                relativeClause = DateUtils.formatDateRange(c, time, time, DateUtils.FORMAT_SHOW_TIME);
                string = relativeClause.toString();
            } else {
                relativeClause = DateUtils.formatDateRange(c, time, time, DateUtils.FORMAT_ABBREV_ALL);
                string = relativeClause.toString();
            }
        }
        return string;
    }


    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(SectionedIndex si) {

        int viewType;

        if (si.section == 0) {
            viewType = -200;
        } else if (si.index == -1) {
            viewType = -100;
        } else {
            ChatMessage chatMessage = mSectionedMessages.get(si.section - 1).getValue().get(si.index);
            viewType = chatMessage.userType.id;
        }

        return viewType;
    }

    /**
     * Merges one loaded page into the sections held.
     */
    private void addDataSet(List<Entry<Date, List<ChatMessage>>> itemList) {
        Map<Date, List<ChatMessage>> mapMessages = new LinkedHashMap<Date, List<ChatMessage>>();
        List<Map.Entry<Date, List<ChatMessage>>> newSections = new ArrayList<Entry<Date, List<ChatMessage>>>();

        for (Map.Entry<Date, List<ChatMessage>> item : mSectionedMessages) {
            // The map shares its lists with mSectionedMessages, so adding to them below changes
            // those sections in place.
            mapMessages.put(item.getKey(), item.getValue());
        }

        for (Map.Entry<Date, List<ChatMessage>> item : itemList) {
            if (!mapMessages.containsKey(item.getKey())) {
                newSections.add(new AbstractMap.SimpleImmutableEntry<Date, List<ChatMessage>>(item.getKey(), item.getValue()));
            }else {
                // Older messages for a date already held go at the top of that date's list.
                mapMessages.get(item.getKey()).addAll(0, item.getValue());
            }
        }

        // Only dates not yet held become new sections, put ahead of the existing ones in the order
        // they came.
        mSectionedMessages.addAll(0, newSections);
    }

    /**
     * Total messages across all sections, used to work out page numbers.
     */
    private int getMessageCount() {
        int count = 0;
        for (Map.Entry<Date, List<ChatMessage>> item : mSectionedMessages) {
            count += item.getValue().size();
        }

        return count;
    }

    private void onDataReady(){
        // Clearing the in-flight marker before the refresh lets the next loader header bind start
        // another load.
        mLoadTask = null;
        notifyDataSetChanged();

    }

    /**
     * Does not check for a running task itself; getSectionView checks mLoadTask first and
     * refreshAdapter cancels first.
     */
    public void fetchData(int page){
        mLoadTask = new LoadTask(mOpponentUserID);
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
    }

    public void cancelTask(){
        if (mLoadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its page is
            // never merged.
            mLoadTask.cancel(true);
        }
    }

    public void refreshAdapter(){
        // Clears everything and reloads page 0; a task still running for the old list is cancelled.
        cancelTask();
        mSectionedMessages = new ArrayList<Entry<Date, List<ChatMessage>>>();
        mHasMoreData = true;
        fetchData(0);
    }

    /**
     * Runs the data source query on the thread pool and merges the result on the UI thread.
     */
    protected class LoadTask extends AsyncTask<Integer, Void, List<Entry<Date, List<ChatMessage>>>> {

        private String mOpponentUserID;

        public LoadTask(String opponentUserID){
            mOpponentUserID = opponentUserID;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Entry<Date, List<ChatMessage>>> doInBackground(Integer... page) {
            // page[0] is the page number passed to executeOnExecutor by fetchData.
            return DataSourceHelper.getInstance().getChatMessageGroupByDateWithOpponentUserID(mOpponentUserID, page[0]);
        }

        @Override
        protected void onPostExecute(List<Entry<Date, List<ChatMessage>>> datas) {
            if (datas != null) {
                int oldPageSize = getMessageCount()/20;
                addDataSet(datas);
                int newPageSize = getMessageCount()/20;

                // Example: 20 held and 20 more loaded gives 1 then 2, so more may follow; 20 held
                // and 5 loaded gives 1 then 1, so loading stops. A first load of 15 also gives 0
                // then 0.
                mHasMoreData = !(oldPageSize == newPageSize);
                onDataReady();

                // Keep the previously visible row in place after prepending older messages
                int index = mListView.getFirstVisiblePosition() + getTotalRowsCount(datas);
                // The first child below any list headers gives the pixel offset to keep, or 0 when
                // the list shows nothing.
                View v = mListView.getChildAt(mListView.getHeaderViewsCount());
                int i = (v == null) ? 0 : v.getTop();

                mListView.setSelectionFromTop(index, i);
            } else {
                // No page came back: the load is over, so a later bind may ask again.
                mLoadTask = null;
            }
        }

        /**
         * Counts the returned messages plus one header row for each returned date section.
         */
        private int getTotalRowsCount(List<Entry<Date, List<ChatMessage>>> datas) {
            int count = 0;
            for (Map.Entry<Date, List<ChatMessage>> item : datas) {
                count += item.getValue().size();
            }
            return count + datas.size();
        }
    }

    /**
     * Holder for a message row; color tints the bubble backgrounds, navy for sent and white for
     * received.
     */
    private class ViewHolderChild {
        public final ImageView profilePicture;
        public final ImageView messageImage;
        public final ImageView productImage, videoThumbnail;
        public final TextView messageText;
        public final TextView statusText;
        public final TextView resendText;
        public final TextView productText;
        public final LinearLayout productLayout;
        public final FrameLayout  videoLayout;

        public ViewHolderChild(View v, int color) {
            profilePicture = (ImageView) v.findViewById(R.id.profile_picture);
            messageImage = (ImageView) v.findViewById(R.id.message_image);
            productImage = (ImageView) v.findViewById(R.id.ivProdcutImage);
            messageText = (TextView) v.findViewById(R.id.message_text);
            statusText = (TextView) v.findViewById(R.id.status_text);
            resendText = (TextView) v.findViewById(R.id.resend_text);
            productText = (TextView) v.findViewById(R.id.tvProductTitle);
            productLayout = (LinearLayout) v.findViewById(R.id.llProductLayout);
            videoLayout = (FrameLayout) v.findViewById(R.id.flVideoLayout);
            videoThumbnail = (ImageView) v.findViewById(R.id.ivVideoThumbnail);

            // Product image and title are capped at a third of the screen width.
            int maxWidth = Utils.getScreenSize(mContext).x/3;

            // SRC_ATOP tints only the opaque pixels of the background shape, keeping its outline.
            messageImage.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            productImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            productImage.setMaxWidth(maxWidth);
            productText.setMaxWidth(maxWidth);

            messageText.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            productLayout.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            videoLayout.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Holder for a date header row.
     */
    private class ViewHolderSection {
        public final TextView sectionText;

        public ViewHolderSection(View v) {
            sectionText = (TextView) v.findViewById(R.id.section_text);
        }
    }

    /**
     * Receives the message after it has been marked SENDING.
     */
    public interface OnResendClickListener {
        public void onResendClicked(ChatMessage chatMessage);
    }

    /**
     * Product taps pass the message's ProductItem, and video taps pass the message's attachment
     * URL.
     */
    public interface OnProductClickListener{
        public void onProductItemClicked(ProductItem productItem);
        public void onVideoClicked(String url);
    }

}
