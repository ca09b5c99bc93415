/*
 * BaseAdapter for a seller's order list. It shows one row per shop order, taking the shop orders
 * of each TransactionItem in mItems in turn. getSectionIndex maps a row to its transaction and to
 * the shop order inside it. getView then fills a shared layout with a status header and action
 * button, the buyer with a chat button, one line per cart item, and the totals. The action button
 * either opens ShippingDetailsFragment for a result or pushes ShippingInfoFragment over the host.
 * onActivityResult writes the returned shipping details into the matching shop order and redraws.
 */
package com.app.intelligent.snapsell.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.fragment.ChatBoxFragment;
import com.app.intelligent.snapsell.fragment.FacebookLoginFragment;
import com.app.intelligent.snapsell.fragment.SellAwaitingFragment;
import com.app.intelligent.snapsell.fragment.SellOrderDetailsFragment;
import com.app.intelligent.snapsell.fragment.ShippingDetailsFragment;
import com.app.intelligent.snapsell.fragment.ShippingInfoFragment;
import com.app.intelligent.snapsell.misc.SectionedIndex;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.model.OrderType;
import com.app.intelligent.snapsell.model.ShippingCompanyType;
import com.app.intelligent.snapsell.model.ShopOrderItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.TransactionItem;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.List;

public class SellOrderStatusAdapter extends BaseAdapter implements
		SellAwaitingFragment.OnActivityResultListener {

	/**
	 * Links the shipping-details launch to the result handled in onActivityResult.
	 */
	private static final int REQ_CODE = 100;
	/**
	 * onActivityResult edits these objects in place.
	 */
	private List<TransactionItem> mItems;
	/**
	 * Host fragment: launch target, activity for Glide and new screens, and the fragment hidden
	 * while shipping info is shown.
	 */
	private Fragment mFragment;

	public SellOrderStatusAdapter(List<TransactionItem> items, Fragment fragment) {
		mItems = items;
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		// Rows are shop orders, not transactions: transactions with 2 and 3 shop orders give 5
		// rows, and a transaction with none adds no row.
		int size = 0;
		int ei = mItems.size();
		for (int i = 0; i < ei; ++i) {
			TransactionItem item = mItems.get(i);
			size += item.shopOrderItems.size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		// The row's transaction, through the same row mapping as getView.
		return mItems.get(getSectionIndex(position).section);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so everything below is set again on each call, not only when the row
		// is first inflated.
		if (convertView == null) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.awaiting_common_item_layout, parent, false);
			convertView = v;
		}

		Context context = parent.getContext();

		TextView totalPriceText = (TextView) convertView
				.findViewById(R.id.total_price_text);
		TextView voucherUsedText = (TextView) convertView
				.findViewById(R.id.voucher_used_text);
		LinearLayout cartItemsContainer = (LinearLayout) convertView
				.findViewById(R.id.cart_item_container);
		SectionedIndex sectionedIndex = getSectionIndex(position);
		TransactionItem item = mItems.get(sectionedIndex.section);
		ShopOrderItem shopItem = item.shopOrderItems.get(sectionedIndex.index);
		// The header uses the transaction's order type, but the totals below show this shop
		// order's amount beside the whole transaction's voucher count.
		setHeaderValues(convertView, item, sectionedIndex.index);
		addShopOrderItemToContainer(cartItemsContainer, shopItem,
				item.orderType);

		totalPriceText.setText(String.format("%s %.2f",
				context.getString(R.string.currency_label),
				shopItem.totalShopAmount));
		voucherUsedText.setText(String.format("%d %s", item.totalVoucherUsed,
				context.getString(R.string.buy_vouchers_used)));

		return convertView;
	}

	/**
	 * Sets the container and button visibility first on every call, because a recycled row may
	 * still hold another order type's state.
	 */
	private void setHeaderValues(View v, TransactionItem item,
			int shopOrderIndex) {
		TextView orderStatusTextView = (TextView) v
				.findViewById(R.id.awaiting_status_text);
		ViewGroup buttonContainer = (ViewGroup) v
				.findViewById(R.id.button_container);
		Button leftButton = (Button) v.findViewById(R.id.left_button);
		Button rightButton = (Button) v.findViewById(R.id.right_button);

		buttonContainer.setVisibility(View.VISIBLE);

		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		rightButton
				.setOnClickListener(getButtonOnClickListener(item, shopOrderIndex));
		// The seller has no action while payment is awaited, so the whole button container is
		// hidden even though the listener was set above.
		if (item.orderType == OrderType.AWAITING_PAYMENT) {
			orderStatusTextView.setText(R.string.sell_awaiting_payment);
			buttonContainer.setVisibility(View.GONE);
		} else if (item.orderType == OrderType.AWAITING_SHIP_OUT) {
			orderStatusTextView.setText(R.string.sell_awaiting_shipout);
			rightButton
					.setText(R.string.sell_enter_shipment_info);

		} else if (item.orderType == OrderType.AWAITING_RECEIVE) {
			orderStatusTextView
					.setText(R.string.sell_awaiting_receipt_confirm);
			rightButton
					.setText(R.string.sell_shipment_tracking);

		} else if (item.orderType == OrderType.AWAITING_REVIEW) {
			orderStatusTextView
					.setText(R.string.sell_awaiting_review);
			rightButton
					.setText(R.string.sell_shipment_tracking);

		} else {
			// Any other order type shows no status text and no buttons.
			orderStatusTextView.setText("");
			buttonContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Keeps a running total of shop orders, and the first transaction whose total passes the
	 * position holds the row. With 2 and 3 shop orders, position 3 stops at i = 1 with total 5 and
	 * nPrevIndex 2, giving section 1, index 1. At or past getCount() the result stays null.
	 */
	private SectionedIndex getSectionIndex(int position) {
		int nPrevIndex = 0;
		int nIndex = 0;
		SectionedIndex index = null;

		int ei = mItems.size();
		for (int i = 0; i < ei; ++i) {
			TransactionItem item = mItems.get(i);
			nIndex = nIndex + item.shopOrderItems.size(); // running count of
															// ShopOrderItems

			if (nIndex > position) {
				index = new SectionedIndex(i, position - nPrevIndex);
				break;
			}
			nPrevIndex = nIndex;

		}

		return index;
	}

	private View.OnClickListener getButtonOnClickListener(final TransactionItem item,
			final int shopOrderIndex) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a host fragment, clicks do nothing.
				if (mFragment != null) {
					Fragment fragment = null;

					// Ship-out opens a separate screen for a result so the entered courier and
					// code can come back. The shop order's current values are sent along.
					if (item.orderType == OrderType.AWAITING_SHIP_OUT) {
						
						ShopOrderItem shopOrderItem = item.shopOrderItems
								.get(shopOrderIndex);
						Bundle bundle = new Bundle();
						bundle.putString("order_shop_id", shopOrderItem.id);
						bundle.putSerializable("shipping_company_type",
								shopOrderItem.shippingCompanyType);
						bundle.putString("shipping_code",
								shopOrderItem.shippingCode);

						FragmentContainerActivity.launchForResult(mFragment,
								ShippingDetailsFragment.class, bundle, REQ_CODE);
					} else {

						// Awaiting receipt and awaiting review open the same shipping info screen.
						// Other types leave fragment null, so the click does nothing.
						if (item.orderType == OrderType.AWAITING_RECEIVE) {
							fragment = new ShippingInfoFragment(
									item.shopOrderItems.get(shopOrderIndex));
						}
						else if (item.orderType == OrderType.AWAITING_REVIEW) {
							fragment = new ShippingInfoFragment(
									item.shopOrderItems.get(shopOrderIndex));
						}

						if (fragment != null) {
							FragmentTransaction transaction = mFragment
									.getFragmentManager().beginTransaction();

							// Adds the info screen into the host's container and hides the host
							// instead of replacing it; the back stack entry lets Back remove the
							// screen and show the host again.
							transaction.add(mFragment.getId(), fragment);
							transaction.addToBackStack(null);
							transaction.hide(mFragment);
							transaction.commit();
						}

					}

				}
			}
		};
	}

	private void addShopOrderItemToContainer(LinearLayout container,
			final ShopOrderItem shopOrderItem, final OrderType orderType) {
		// Cleared first because a recycled row still holds the views added for an earlier shop
		// order.
		container.removeAllViews();

		View v = LayoutInflater.from(container.getContext()).inflate(
				R.layout.awaiting_common_sell_section_item_layout, container,
				false);

		TextView buyerNameText = (TextView) v
				.findViewById(R.id.buyer_name_text);
		ImageView imageView = (ImageView) v.findViewById(R.id.profile_picture);
		Button chatButton = (Button) v.findViewById(R.id.chat_button);

		Glide.with(mFragment.getActivity()).load(shopOrderItem.buyer.avatarURL)
				.dontAnimate().into(imageView);
		buyerNameText.setText(shopOrderItem.buyer.username);
		chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Chat needs a signed-in user; without one the login screen opens instead.
				SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
				if (user == null) {
					FacebookLoginFragment.LaunchActivity(mFragment.getActivity());
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("opponent_user_id",
							shopOrderItem.buyer.id);
					bundle.putString("opponent_username",
							shopOrderItem.buyer.username);
					FragmentContainerActivity.launch(mFragment.getActivity(),
							ChatBoxFragment.class, null, bundle);
				}
				
			}
		});

		container.addView(v);

		addCartOrderItemsToContainer(container, shopOrderItem, orderType);
	}

	private void addCartOrderItemsToContainer(LinearLayout container,
			final ShopOrderItem shopOrderItem, final OrderType orderType) {
		List<CartItem> cartItems = shopOrderItem.cartItems;
		Context context = container.getContext();
		// One inflated line per cart item; an empty list leaves only the buyer header.
		for (CartItem item : cartItems) {

			View v = LayoutInflater.from(container.getContext()).inflate(
					R.layout.confirm_order_cart_item_layout, container, false);

			TextView titleTextView = (TextView) v
					.findViewById(R.id.product_title_text);
			ImageView productPicture = (ImageView) v
					.findViewById(R.id.product_image);
			TextView colorTextView = (TextView) v
					.findViewById(R.id.color_text);
			TextView priceTextView = (TextView) v
					.findViewById(R.id.price_text);
			TextView sizeTextView = (TextView) v
					.findViewById(R.id.size_text);
			TextView quantityTextView = (TextView) v
					.findViewById(R.id.quantity_text);

			// Uses the product's first photo, so each product needs at least one URL.
			Glide.with(mFragment.getActivity())
					.load(item.productItem.photoURLArray.get(0)).dontAnimate()
					.into(productPicture);

			titleTextView.setText(item.productItem.title);
			// A color or size that Utils.isStringEmpty rejects shows the not_available string
			// instead.
			colorTextView.setText(Utils.isStringEmpty(item.color) ? context
					.getString(R.string.not_available) : item.color);
			priceTextView.setText(String.format("%s %.2f",
					item.productItem.currencyLabel, item.productItem.actualPrice));
			sizeTextView.setText(Utils.isStringEmpty(item.size) ? context
					.getString(R.string.not_available) : item.size);
			quantityTextView.setText("" + item.quantity);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("ARG_ORDER_TYPE", orderType);
					// The whole shop order is sent to the details screen as a Gson JSON string,
					// with the order type beside it.
					bundle.putString("ARG_SHOP_ORDER_ITEM_JSON",
							new Gson().toJson(shopOrderItem));
					FragmentContainerActivity.launch(mFragment.getActivity(),
							SellOrderDetailsFragment.class, null, bundle);
				}
			});
			container.addView(v);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		// Callback of SellAwaitingFragment.OnActivityResultListener; only REQ_CODE with RESULT_OK
		// changes anything.
		switch (requestCode) {
		case REQ_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String orderShopId = returnedIntent
						.getStringExtra("order_shop_id");
				ShippingCompanyType companyType = (ShippingCompanyType) returnedIntent
						.getSerializableExtra("shipping_company_type");
				String shippingCode = returnedIntent
						.getStringExtra("shipping_code");

				// Update adapter: set shipping info
				for (TransactionItem tItem : mItems) {
					for (ShopOrderItem sItem : tItem.shopOrderItems) {
						// Only the first shop order with a matching id is updated, then the list
						// redraws and the method returns. With no match, nothing changes and no
						// redraw happens.
						if (sItem.id.equals(orderShopId)) {
							sItem.shippingCompanyType = companyType;
							sItem.shippingCode = shippingCode;

							notifyDataSetChanged();
							return;
						}
					}
				}

			}
			break;

		default:
			break;
		}

	}

}
