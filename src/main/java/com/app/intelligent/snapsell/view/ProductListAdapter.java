/*
 * Abstract RecyclerView adapter that renders ProductItem entries in one of two layouts: a list row
 * with a swipeable photo pager, or a compact card. The layout is fixed by the view type given at
 * construction. The base NetworkFetchableRecyclerAdapter calls CreateItemViewHolder and
 * onBindViewHolder, and subclasses supply getData, as ProductSellingListAdapter does.
 * mProductViewType picks both the holder class that is built and the class cast to when binding,
 * so it must not change during the adapter's life. A tap in either layout opens
 * ProductDetailFragment for a result through the hosting fragment, passing the product and the
 * photo index to start on.
 */
package com.app.intelligent.snapsell.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.fragment.ProductDetailFragment;
import com.app.intelligent.snapsell.model.ProductItem;
import com.bumptech.glide.Glide;

public abstract class ProductListAdapter extends
		NetworkFetchableRecyclerAdapter<ProductItem> {

	public class ViewHolder extends RecyclerView.ViewHolder {

		private final TextView titleTextView;
		private final TextView priceTextView;
		private final TextView currencyTextView;
		private final TextView likeTextView;
		private final TextView stockQuantityTextView;
		private final ViewPager productPhotoViewPager;
		private GestureDetector mTapGestureDetector;


		public ViewHolder(View v) {
			super(v);
			titleTextView = (TextView) v.findViewById(R.id.title_textview);
			priceTextView = (TextView) v.findViewById(R.id.price_textview);
			currencyTextView = (TextView) v
					.findViewById(R.id.currency_textview);
			likeTextView = (TextView) v.findViewById(R.id.like_textview);
			stockQuantityTextView = (TextView) v
					.findViewById(R.id.stock_count_textview);
			productPhotoViewPager = (ViewPager) v
					.findViewById(R.id.product_photo_viewpager);
            // Leaves parent views free to intercept touches, and the page margin puts a 5 pixel
            // gap between photo pages.
            productPhotoViewPager.requestDisallowInterceptTouchEvent(false);
            productPhotoViewPager.setPageMargin(5);
            // Tap detection runs beside the pager's own swipe handling; onSingleTapUp fires only
            // for a tap, so swiping through photos does not open the detail screen.
            mTapGestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // a header row shifts adapter positions by one
                    int index = getPosition() - (useHeader() ? 1 : 0);
                    // The visible page is passed on so the detail screen can start on the same
                    // photo, e.g. tapping while the third photo shows sends image_index 2.
                    int currentImageIndex = productPhotoViewPager.getCurrentItem();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("product_item", getItem(index));
                    bundle.putInt("image_index", currentImageIndex);
                    FragmentContainerActivity.launchForResult(mFragment, ProductDetailFragment.class, bundle, 1234);

                    return false;
                }
            });
            productPhotoViewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false after feeding the detector leaves the event unconsumed, so
                    // the pager still pages normally.
                    mTapGestureDetector.onTouchEvent(event);
                    return false;
                }
            });

		}

		/**
		 * Sets every view from one product on each bind, so a recycled row keeps nothing from its
		 * previous product.
		 */
		public void bind(final ProductItem data) {

			getTitleTextView().setText(data.title);
			getPriceTextView().setText(
					String.format("%.2f", data.actualPrice));
			getLikeTextView().setText("" + data.productLike);
			getStockQuantityTextView().setText(
					"" + (data.quantity - data.quantitySold));
			getCurrencyTextView().setText(data.currencyLabel);
			// A new pager adapter per bind replaces the previous product's photos on a recycled
			// row.
			getProductPhotoViewPager().setAdapter(
					new NetworkPhotoPagerAdapter(data.photoURLArray));

		}

		public TextView getTitleTextView() {
			return titleTextView;
		}

		public TextView getPriceTextView() {
			return priceTextView;
		}

		public TextView getCurrencyTextView() {
			return currencyTextView;
		}

		public TextView getLikeTextView() {
			return likeTextView;
		}

		public TextView getStockQuantityTextView() {
			return stockQuantityTextView;
		}

		public ViewPager getProductPhotoViewPager() {
			return productPhotoViewPager;
		}

	}

	/**
	 * Card holder; it shows only the first photo and opens the detail screen from a click anywhere
	 * on the card frame.
	 */
	public class CardViewHolder extends RecyclerView.ViewHolder {

		private ImageView mItemImage;
		private TextView mItemName;
		private TextView mViewCount;
		private TextView mPrice;
        private FrameLayout mFrameLayout;

		

		public CardViewHolder(View itemView) {
			super(itemView);

			mItemImage = (ImageView) itemView.findViewById(R.id.ivItemImage);
			mItemName = (TextView) itemView.findViewById(R.id.tvItemName);
			mViewCount = (TextView) itemView.findViewById(R.id.tvViewCount);
			mPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            mFrameLayout = (FrameLayout) itemView.findViewById(R.id.flItem);

		}

		public void bind(final ProductItem data) {
            // The listener is replaced on each bind so it captures this bind's product, not one
            // from an earlier use of the recycled card.
            mFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("product_item", data);
                    // Cards show only the first photo, so the detail screen starts at index 0.
                    bundle.putInt("image_index", 0);
                    FragmentContainerActivity.launchForResult(mFragment, ProductDetailFragment.class, bundle, 1234);
                }
            });
			// Loads the first photo URL without animation and shows btn_pay if loading fails;
			// photoURLArray needs at least one entry because get(0) is called.
			Glide.with(mContext).load(data.photoURLArray.get(0)).dontAnimate().error(R.drawable.btn_pay).into(mItemImage);
			mItemName.setText(data.title);
			mViewCount.setText(String.valueOf(data.viewCounts));
			// Label and price share one field, e.g. label L with 12.5 gives "L 12.50".
			mPrice.setText(String.format("%s %.2f", data.currencyLabel,
					data.actualPrice));
		}

	}

	public static final int LIST_VIEW_TYPE = 1;
	public static final int CARD_VIEW_TYPE = 2;

	/**
	 * Defaults to list rows; the one-argument constructor keeps this.
	 */
	private int mProductViewType = LIST_VIEW_TYPE;

	/**
	 * Launch target for the detail screen; its activity is also the context given to the base
	 * class.
	 */
	private Fragment mFragment;
	
	public ProductListAdapter(Fragment fragment) {
		super(fragment.getActivity());
		mFragment = fragment;
	}

	public ProductListAdapter(Fragment fragment, int productViewType) {
		super(fragment.getActivity());
		mProductViewType = productViewType;
		mFragment = fragment;
	}

	@Override
	protected RecyclerView.ViewHolder CreateItemViewHolder(ViewGroup parent) {

		RecyclerView.ViewHolder holder = null;

		switch (mProductViewType) {
		case LIST_VIEW_TYPE:
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.product_item_layout, parent, false);
			holder = new ViewHolder(v);
			break;

		case CARD_VIEW_TYPE:
			View c = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.product_item_card_layout, parent, false);
			holder = new CardViewHolder(c);
			break;

		default:
			holder = null;
			break;
		}

		return holder;
	}

	/**
	 * Empties the current items before calling fetchData(0), so the reload does not append to old
	 * rows.
	 */
	public void refetchData() {
		clear();
		fetchData(0);

	}

	@Override
	protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			ProductItem data, int position) {
		// Any type other than LIST_VIEW_TYPE is bound as a card.
		if (mProductViewType == LIST_VIEW_TYPE) {

			ViewHolder holder = (ViewHolder) viewHolder;
			holder.bind(data);
		} else {

			CardViewHolder cardViewHolder = (CardViewHolder) viewHolder;
			cardViewHolder.bind(data);

		}

	}

	@Override
	protected RecyclerView.ViewHolder CreatePendingViewHolder(ViewGroup parent) {
		RecyclerView.ViewHolder holder = null;

		switch (mProductViewType) {
		case LIST_VIEW_TYPE:
			holder = super.CreatePendingViewHolder(parent);
			break;

		case CARD_VIEW_TYPE:
			// Card mode uses an anonymous holder around a content-less View as its pending row,
			// while list mode keeps the base class's pending row.
			holder = new RecyclerView.ViewHolder(new View(mContext)) {};
			break;

		default:
			holder = null;
			break;
		}

		return holder;
	}
}
