/*
 * Binds a list of FAQ entries to a ListView, one row per entry, with questions and answers drawn
 * from two different row layouts. The list passed in is used directly for counts and lookups. Each
 * row shows the entry's avatar, user name, date and message through a ViewHolder kept in the row's
 * tag.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.ProductFaqItem;
import com.bumptech.glide.Glide;

import java.util.List;

public class FaqAdapter extends BaseAdapter {
    private List<ProductFaqItem> mFaqs;
    private Context mContext;

    public FaqAdapter(Context context, List<ProductFaqItem> faqs) {
        mFaqs = faqs;
        mContext = context;
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts exist, matching the 0 and 1 returned by getItemViewType; the framework
        // keeps a separate recycle pool for each.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ProductFaqItem item = mFaqs.get(position);
        // Questions map to type 0 and everything else to 1, so a convertView handed to getView
        // came from the same layout as the item now being bound.
        return item.type == ProductFaqItem.Type.QUESTION? 0 : 1;
    }

    @Override
    public int getCount() {
        return mFaqs.size();
    }

    @Override
    public Object getItem(int position) {
        return mFaqs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductFaqItem item = mFaqs.get(position);
        // A new row is inflated only when nothing can be reused; its views are looked up once and
        // stored in the tag, so later binds skip findViewById.
        if (convertView == null) {
            if (item.type == ProductFaqItem.Type.QUESTION) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item_question_layout, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item_answer_layout, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
        }

        ViewHolder vh = (ViewHolder)convertView.getTag();

        Glide.with(mContext).load(item.avatarUrl).dontAnimate().into(vh.profilePicture);
        vh.usernameTextView.setText(item.username);
        // Passing the same time as both start and end makes formatDateRange show a single moment,
        // with month and weekday names abbreviated.
        vh.dateTextView.setText(DateUtils.formatDateRange(mContext, item.date.getTime(), item.date.getTime(), DateUtils.FORMAT_ABBREV_ALL));
        vh.contentTextView.setText(item.message);


        return convertView;
    }

    private class ViewHolder {

        public final ImageView profilePicture;
        public final TextView usernameTextView;
        public final TextView dateTextView;
        public final TextView contentTextView;

        public ViewHolder(View v) {
            profilePicture = (ImageView)v.findViewById(R.id.profile_picture);
            usernameTextView = (TextView)v.findViewById(R.id.user_name_text);
            dateTextView = (TextView)v.findViewById(R.id.post_date_text);
            contentTextView = (TextView)v.findViewById(R.id.post_content_text);
        }
    }
}
