/*
 * Lists every cart item of one shop order and opens a review screen for the tapped item. The order
 * arrives through the constructor, and the adapter reads its cartItems for both the row count and
 * each row's contents. onItemClick packs the chosen CartItem and the order's id into the argument
 * keys that ReviewItemFragment reads in onCreate.
 */
package com.app.intelligent.snapsell.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.model.ShopOrderItem;
import com.bumptech.glide.Glide;

/**
 * The order is passed through a constructor instead of through arguments, which is what the
 * suppressed lint check flags.
 */
@SuppressLint("ValidFragment")
public class ReviewItemsFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    private ShopOrderItem mItem;
    private ListView mListView;

    public ReviewItemsFragment(ShopOrderItem shopOrderItem) {
        mItem = shopOrderItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_listview_empty, container, false);

        mListView = (ListView)v.findViewById(android.R.id.list);
        mListView.setEmptyView(v.findViewById(android.R.id.empty));

        // When cartItems is empty, the empty view set above is shown instead of rows.
        mListView.setAdapter(new ReviewItemsAdapter());
        mListView.setOnItemClickListener(this);

        setTitle(R.string.buy_review_items_title);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null, so the tapped item is taken from cartItems by position, the same
        // index getView used to draw the row.
        final CartItem item = mItem.cartItems.get(position);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(ReviewItemFragment.EXTRA_CART_ITEM, item);
        // mItem.id is the order-shop ID that SubmitReviewTask later posts as orderShopID.
        bundle.putString(ReviewItemFragment.EXTRA_ORDER_SHOP_ID, mItem.id);
        FragmentContainerActivity.launch(getActivity(), ReviewItemFragment.class, null, bundle);
    }

    private class ReviewItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItem.cartItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, since rows have no separate key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CartItem item = mItem.cartItems.get(position);

            // Rows are recycled, and every field below is rebound on each call, so a reused row
            // never keeps the previous item's text or picture.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.confirm_order_cart_item_layout, parent, false);
            }

            TextView titleTextView = (TextView)convertView.findViewById(R.id.product_title_text);
            ImageView productPicture = (ImageView)convertView.findViewById(R.id.product_image);
            TextView colorTextView = (TextView) convertView.findViewById(R.id.color_text);
            TextView priceTextView = (TextView)convertView.findViewById(R.id.price_text);
            TextView sizeTextView = (TextView)convertView.findViewById(R.id.size_text);
            TextView quantityTextView = (TextView) convertView.findViewById(R.id.quantity_text);

            titleTextView.setText(item.productItem.title);
            colorTextView.setText(item.color);
            priceTextView.setText(String.format("%s %.2f", item.productItem.currencyLabel, item.productItem.actualPrice));
            sizeTextView.setText(item.size);
            quantityTextView.setText(item.quantity + "");

            // Glide loads the first photo into the row; a new load into a reused ImageView
            // replaces any earlier pending one, and dontAnimate skips the fade so recycled rows do
            // not flash.
            Glide.with(getActivity())
                .load(item.productItem.photoURLArray.get(0))
                .dontAnimate()
                .into(productPicture);

            return convertView;
        }
    }
}
