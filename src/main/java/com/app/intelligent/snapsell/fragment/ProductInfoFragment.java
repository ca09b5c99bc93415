/*
 * Shows one product passed in through the fragment arguments. A header holds the photo pager,
 * title, price, likes, stock and seller link, and a seven-row list below it shows the remaining
 * attributes. onCreate reads the ProductItem. onCreateView builds the list, adds the header, fills
 * it through setDetails and installs a scroll listener. As the list scrolls, the listener moves
 * the photo pager at half speed for a parallax effect. It also reports the placeholder view's
 * offset to an optional OnStickyPlaceHolderMoveListener. Every view, including the adapter rows,
 * reads from the single mProductItem.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.view.NetworkPhotoPagerAdapter;
import com.bumptech.glide.Glide;

public class ProductInfoFragment extends BaseFragment {
    /**
     * Arguments key under which the product is stored as a Parcelable; onCreate reads it back.
     */
    public static final String EXTRA_PRODUCT_ITEM = "product_item";

    /**
     * Optional; without it, scrolling only drives the parallax effect.
     */
    private OnStickyPlaceHolderMoveListener mListener;
    private View mFloatingContainer;
    /**
     * Same object as the photo pager, translated on every scroll callback.
     */
    private View mParallaxView;
    /**
     * The offset of this view inside the header is what the sticky listener receives.
     */
    private View mPlaceHolderView;

    private ProductItem mProductItem;

    public interface OnStickyPlaceHolderMoveListener {
        void onStickyPlaceHolderMoved(int translateY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present and hold the item, since the header and every row read
        // from mProductItem.
        mProductItem = getArguments().getParcelable(EXTRA_PRODUCT_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_info, container, false);
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // Inflated without a parent so it can become a list header. Because the header scrolls
        // with the list, its getTop reflects the scroll position.
        mFloatingContainer = inflater.inflate(R.layout.product_info_header_layout, null, false);
        listView.addHeaderView(mFloatingContainer);
        listView.setAdapter(new ProductInfoAdapter());
        ViewPager photoViewPager = (ViewPager) mFloatingContainer.findViewById(R.id.product_photo_viewpager);
        // Gap of 5 pixels between neighbouring photo pages.
        photoViewPager.setPageMargin(5);
        mParallaxView = photoViewPager;
        mPlaceHolderView = mFloatingContainer.findViewById(R.id.placeholder);

        setDetails(mFloatingContainer);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header's top goes negative as the list scrolls up, for example -200 after
                // 200 pixels of scroll.
                int translateY = mFloatingContainer.getTop();
                // Shifting the pager by minus half that value (+100 for a top of -200) makes the
                // photos appear to move at half the list's speed.
                mParallaxView.setTranslationY(-translateY * 0.5f);

                if (mListener != null) {
                    // Adds the placeholder's top relative to the header, giving its position in
                    // the list viewport. A header top of -200 with the placeholder 300 pixels down
                    // gives 100.
                    translateY += Utils.getRelativeTop(mPlaceHolderView, mFloatingContainer);
                    // Once the header is no longer the first visible row, 0 is reported instead of
                    // an offset taken from the header's top.
                    if (firstVisibleItem != 0)
                        translateY = 0;

                    mListener.onStickyPlaceHolderMoved(translateY);
                }
            }
        });

        return v;
    }

    private void setDetails(View parent) {
        ViewPager photoViewPager = (ViewPager) parent.findViewById(R.id.product_photo_viewpager);
        TextView titleTextView = (TextView) parent.findViewById(R.id.title_textview);
        TextView priceTextView = (TextView) parent.findViewById(R.id.price_textview);
        TextView currencyTextView = (TextView) parent.findViewById(R.id.currency_textview);
        TextView likeTextView = (TextView) parent.findViewById(R.id.like_textview);
        TextView stockCountTextView = (TextView) parent.findViewById(R.id.stock_count_textview);
        TextView sellerName = (TextView) parent.findViewById(R.id.seller_name);
        ImageView sellerProfilePicture = (ImageView) parent.findViewById(R.id.seller_profile_picture);

        photoViewPager.setAdapter(new NetworkPhotoPagerAdapter(mProductItem.photoURLArray));
        titleTextView.setText(mProductItem.title);
        // Two decimals with the default locale, so 12.5 becomes "12.50".
        priceTextView.setText(String.format("%.2f", Double.valueOf(mProductItem.actualPrice)));
        currencyTextView.setText(mProductItem.currencyLabel);
        likeTextView.setText("" + mProductItem.productLike);
        // Remaining stock is quantity minus quantitySold, so 10 and 3 show 7.
        stockCountTextView.setText("" + (mProductItem.quantity - mProductItem.quantitySold));
        sellerName.setText(mProductItem.sellerName);

        View sellerProfileBtn = parent.findViewById(R.id.seller_profile_btn);
        sellerProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The seller's ID is passed under the "user_id" key to the profile screen launched
                // below.
                bundle.putString("user_id", mProductItem.sellerID);
                FragmentContainerActivity.launch(getActivity(), UserProfileFragment.class, null, bundle);
            }
        });

        // Glide ties the avatar load to the activity; dontAnimate drops the fade so the image
        // appears directly.
        Glide.with(getActivity())
                .load(mProductItem.sellerAvatarURL)
                .dontAnimate()
                .into(sellerProfilePicture);
    }

    public void setOnStickyHolderMoveListener(OnStickyPlaceHolderMoveListener listener) {
        mListener = listener;
    }

    /**
     * Fixed-length adapter whose rows are chosen by position, not by backing data.
     */
    private class ProductInfoAdapter extends BaseAdapter {
        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return 7; // Description, Color, Dealing method, Shipping, Condition, Location, Warranty
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // Rows have no item objects, since getView reads mProductItem directly.
            return null;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so each call inflates a fresh row. Position 0 gets the
            // description layout and the rest get the generic layout, and both must contain
            // primary_text and secondary_text.
            View v;
            if (position == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_info_description_item_layout, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_info_item_layout, parent, false);
            }

            TextView primaryTextView = (TextView) v.findViewById(R.id.primary_text);
            TextView secondaryTextView = (TextView) v.findViewById(R.id.secondary_text);
            // These stay empty for any position outside 0–6.
            String primaryString = "";
            String secondaryString = "";

            if (position == 0) {
                primaryString = getString(R.string.product_description);
                secondaryString = mProductItem.description;
            } else if (position == 1) {
                primaryString = getString(R.string.product_color);
                secondaryString = mProductItem.color;
            } else if (position == 2) {
                primaryString = getString(R.string.product_dealing_method);
                secondaryString = getString(mProductItem.productDealingMethodType.stringID);
            } else if (position == 3) {
                primaryString = getString(R.string.product_shipping);
                // The currency label, a space, then the fee with two decimals, so a fee of 5 shows
                // as the label followed by "5.00".
                secondaryString = String.format("%1$s %2$s", mProductItem.currencyLabel, String.format("%.2f", Double.valueOf(mProductItem.shippingFee)));
            } else if (position == 4) {
                primaryString = getString(R.string.product_condition);
                secondaryString = getString(mProductItem.productConditionType.stringID);
            } else if (position == 5) {
                primaryString = getString(R.string.product_location);
                secondaryString = mProductItem.location;
            } else if (position == 6) {
                primaryString = getString(R.string.product_warranty);
                secondaryString = mProductItem.warranty;
            }

            primaryTextView.setText(primaryString);
            secondaryTextView.setText(secondaryString);

            return v;
        }
    }
}
