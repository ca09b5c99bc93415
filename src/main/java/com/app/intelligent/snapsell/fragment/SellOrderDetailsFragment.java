/*
 * Shows a seller's view of one shop order, with the layout driven by the order's status. onCreate
 * reads the OrderType and a JSON-encoded ShopOrderItem from the fragment arguments and decodes the
 * order with Gson. onCreateView hands both to the inner sectioned list adapter, then sets up a
 * bottom bar with the order total and an action button. For awaiting-receive and awaiting-review
 * orders the adapter adds an extra buyer-note section. The action button either opens a
 * shipping-details screen for a result, and a RESULT_OK from it finishes the host activity, or it
 * pushes a shipping-info fragment over this one.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.model.OrderType;
import com.app.intelligent.snapsell.model.PaymentMethodType;
import com.app.intelligent.snapsell.model.ShopOrderItem;
import com.app.intelligent.snapsell.model.ShoppingCart;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.SectionedListAdapter;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SellOrderDetailsFragment extends BaseFragment {

    /**
     * Argument keys the creator must fill: ARG_ORDER_TYPE holds a Serializable OrderType, and
     * ARG_SHOP_ORDER_ITEM_JSON holds the order as a Gson-compatible JSON string.
     */
    public static final String ARG_ORDER_TYPE = "ARG_ORDER_TYPE";
    public static final String ARG_SHOP_ORDER_ITEM_JSON = "ARG_SHOP_ORDER_ITEM_JSON";

    /**
     * Request code shared by the launch in the button listener and the check in onActivityResult;
     * the two must stay equal for the result to be handled.
     */
    private static final int REQ_UPDATE_SHIPMENT_INFO_CODE = 100;

    /**
     * Decoded once in onCreate, then read by the bottom bar, the button listener and the adapter;
     * later code dereferences it without null checks, so both arguments are preconditions.
     */
    private ShopOrderItem mShopOrderItem;

    private OrderType mOrderType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        Bundle bundle = getArguments();

        mOrderType = (OrderType) bundle.getSerializable(ARG_ORDER_TYPE);

        String shopOrderItemJson = bundle.getString(ARG_SHOP_ORDER_ITEM_JSON);

        mShopOrderItem = new Gson().fromJson(shopOrderItemJson, ShopOrderItem.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_details_common, container, false);

        View bottomBar = v.findViewById(R.id.bottom_bar);

        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // The adapter gets its own references to the same type and order, so it renders exactly
        // what the bottom bar summarizes.
        listView.setAdapter(new OrderDetailsAdapter(mOrderType, mShopOrderItem));

        setupBottomBar(bottomBar);

        setTitle(R.string.order_details_title);

        return v;
    }

    /**
     * Maps the order status to the bar's visibility, button label and total. Awaiting payment
     * hides the whole bar, which also makes its button unreachable. A status not named here leaves
     * the bar as inflated.
     */
    private void setupBottomBar(View bottomBar) {
        TextView totalSumText = (TextView) bottomBar.findViewById(R.id.total_text);
        Button actionButton = (Button) bottomBar.findViewById(R.id.action_button);
        // The listener is attached before the status branches, so it exists even when the bar ends
        // up hidden.
        actionButton.setOnClickListener(getButtonOnClickListener(mShopOrderItem, mOrderType));

        if (mOrderType == OrderType.AWAITING_PAYMENT) {
            bottomBar.setVisibility(View.GONE);
        }
        else if (mOrderType == OrderType.AWAITING_SHIP_OUT) {
            bottomBar.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.order_details_shipment_info);
            // Two decimals, then the currency label: a totalShopAmount of 125.5 displays as
            // "125.50" followed by the label.
            totalSumText.setText(String.format("%.2f %s", mShopOrderItem.totalShopAmount, getString(R.string.currency_label)));
        }
        else if (mOrderType == OrderType.AWAITING_RECEIVE) {
            bottomBar.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.order_details_tracking);
            totalSumText.setText(String.format("%.2f %s", mShopOrderItem.totalShopAmount, getString(R.string.currency_label)));
        }
        else if (mOrderType == OrderType.AWAITING_REVIEW) {
            bottomBar.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.order_details_tracking);
            totalSumText.setText(String.format("%.2f %s", mShopOrderItem.totalShopAmount, getString(R.string.currency_label)));
        }
    }

    /**
     * The listener captures the order and type it is given, rather than re-reading the fragment
     * fields when clicked.
     */
    private View.OnClickListener getButtonOnClickListener(final ShopOrderItem shopOrderItem, final OrderType orderType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = null;

                // For awaiting-ship-out orders, the order id, carrier type and current shipping
                // code go to ShippingDetailsFragment in a container activity. The reply arrives in
                // onActivityResult under REQ_UPDATE_SHIPMENT_INFO_CODE.
                if (orderType == OrderType.AWAITING_SHIP_OUT) {
                    Bundle bundle = new Bundle();

                    bundle.putString("order_shop_id", shopOrderItem.id);
                    bundle.putSerializable("shipping_company_type", shopOrderItem.shippingCompanyType);
                    bundle.putString("shipping_code", shopOrderItem.shippingCode);

                    FragmentContainerActivity.launchForResult(SellOrderDetailsFragment.this, ShippingDetailsFragment.class, bundle, REQ_UPDATE_SHIPMENT_INFO_CODE);
                }
                else {
                    // Receive and review both show the same ShippingInfoFragment. Any other status
                    // leaves fragment null, so the click does nothing.
                    if (orderType == OrderType.AWAITING_RECEIVE) {
                        fragment = new ShippingInfoFragment(shopOrderItem);
                    }
                    else if (orderType == OrderType.AWAITING_REVIEW) {
                        fragment = new ShippingInfoFragment(shopOrderItem);
                    }

                    if (fragment != null) {
                        FragmentTransaction transaction = SellOrderDetailsFragment.this.getFragmentManager().beginTransaction();

                        // The new fragment goes into the same container id this fragment occupies,
                        // and this fragment is hidden rather than removed. Adding to the back
                        // stack lets Back pop the new fragment and show this one again.
                        transaction.add(SellOrderDetailsFragment.this.getId(), fragment);
                        transaction.addToBackStack(null);
                        transaction.hide(SellOrderDetailsFragment.this);

                        transaction.commit();
                    }
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only the shipment-update request is handled. RESULT_OK finishes the host activity; any
        // other result code leaves the screen open.
        switch (requestCode) {
            case REQ_UPDATE_SHIPMENT_INFO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Each section has one child row. Section 0 holds recipient and payment details. Section 1 has
     * a status header, with the buyer and cart as its row. Section 2 holds the buyer's note for
     * receive/review orders and the additional-info table otherwise. Section 3, which exists only
     * for receive/review, holds the additional-info table.
     */
    private class OrderDetailsAdapter extends SectionedListAdapter {
        /**
         * Shared by every date row and deadline message. The format is day, short month name,
         * year, then a 24-hour time, with month names in the device's default locale.
         */
        private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM yyyy | HH:mm:ss");

        private OrderType mOrderType;
        private ShopOrderItem mShopOrderItem;

        public OrderDetailsAdapter(OrderType orderType, ShopOrderItem shopOrderItem) {
            mOrderType = orderType;
            mShopOrderItem = shopOrderItem;
        }

        @Override
        public int getSectionCount() {
            // An awaiting-receive order gets 4 sections (0–3), while an awaiting-payment order
            // gets 3, so section 3 is never requested for it.
            return ((mOrderType == OrderType.AWAITING_RECEIVE) || (mOrderType == OrderType.AWAITING_REVIEW)) ? 4 : 3;
        }

        @Override
        public int getChildCount(int sectionIndex) {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from mShopOrderItem, so no per-position data object is
            // exposed.
            return null;
        }

        @Override
        public View getSectionView(int sectionIndex, View convertView, ViewGroup parent) {
            View v;

            // Only section 1 gets a status header with a per-status label; the other sections
            // share a generic header layout. convertView is never reused, so each call inflates a
            // fresh view.
            if (sectionIndex == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_details_section_order_status_layout, parent, false);

                TextView statusText = (TextView) v.findViewById(R.id.awaiting_status_text);

                if (mOrderType == OrderType.AWAITING_PAYMENT) {
                    statusText.setText(R.string.order_details_awaiting_payment);
                }
                else if (mOrderType == OrderType.AWAITING_SHIP_OUT) {
                    statusText.setText(R.string.order_details_awaiting_ship_out);
                }
                else if (mOrderType == OrderType.AWAITING_RECEIVE) {
                    statusText.setText(R.string.order_details_awaiting_receive);
                }
                else if (mOrderType == OrderType.AWAITING_REVIEW) {
                    statusText.setText(R.string.order_details_awaiting_review);
                }
            }
            else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_section_layout, parent, false);
            }

            return v;
        }

        @Override
        public View getChildView(int sectionIndex, int childIndex, View convertView, ViewGroup parent) {
            // Every call inflates a new row and discards convertView. This matters because
            // setupAdditionalInfo appends table rows: a reused view would collect duplicate rows.
            if (sectionIndex == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_details_recipient_info_layout, parent, false);
                setupRecipientInfo(v);

                convertView = v;
            }
            else if (sectionIndex == 1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_details_cart_layout, parent, false);
                setupShoppingCart(v);

                convertView = v;
            }
            else if (sectionIndex == 2) {
                // The note section replaces additional info at index 2 only for receive/review
                // orders; for those, the table moves to section 3.
                if ((mOrderType == OrderType.AWAITING_RECEIVE) || (mOrderType == OrderType.AWAITING_REVIEW)) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_details_note_from_buyer_layout, parent, false);

                    TextView textView = (TextView) v.findViewById(R.id.notes_text);
                    textView.setText(mShopOrderItem.noteToSeller);

                    convertView = v;
                }
                else {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_details_additional_info_layout, parent, false);
                    setupAdditionalInfo(v);

                    convertView = v;
                }
            }
            else if (sectionIndex == 3) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_details_additional_info_layout, parent, false);
                setupAdditionalInfo(v);

                convertView = v;
            }

            return convertView;
        }

        /**
         * Fills the recipient block from shippingContact. The voucher always shows "not available"
         * and the disclosure arrow stays invisible. The view-payment button appears only for
         * manual transfers, and the shipment-info row only for receive/review orders.
         */
        private void setupRecipientInfo(View v) {
            TextView nameText = (TextView) v.findViewById(R.id.recipient_name_text);
            TextView contactText = (TextView) v.findViewById(R.id.recipient_contact_text);
            TextView addressText = (TextView) v.findViewById(R.id.recipient_address_text);
            TextView paymentText = (TextView) v.findViewById(R.id.payment_method_text);
            TextView voucherText = (TextView) v.findViewById(R.id.voucher_text);
            final Button viewPaymentButton = (Button) v.findViewById(R.id.view_payment_button);
            View shipmentInfoItem = v.findViewById(R.id.shipment_info_item);
            View recipientInfoItem = v.findViewById(R.id.recipient_info_item);

            ImageView ivPaymentDisclosure = (ImageView) v.findViewById(R.id.ivPaymentDisclosure);
            ivPaymentDisclosure.setVisibility(View.INVISIBLE);

            recipientInfoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The contact is passed as a Parcelable, so RecipientInfoFragment receives it
                    // without re-decoding JSON.
                    bundle.putParcelable("recipientInfo", mShopOrderItem.shippingContact);

                    FragmentContainerActivity.launch(getActivity(), RecipientInfoFragment.class, null, bundle);
                }
            });

            nameText.setText(mShopOrderItem.shippingContact.name);
            contactText.setText(mShopOrderItem.shippingContact.contact);
            addressText.setText(mShopOrderItem.shippingContact.getFullAddress());
            // stringID is a string resource id, so setText resolves the localized payment-method
            // name.
            paymentText.setText(mShopOrderItem.paymentMethod.stringID);
            voucherText.setText(R.string.order_details_not_available);

            if (mShopOrderItem.paymentMethod == PaymentMethodType.MANUAL_TRANSFER) {
                viewPaymentButton.setVisibility(View.VISIBLE);
            }
            else {
                viewPaymentButton.setVisibility(View.GONE);
            }

            if ((mOrderType == OrderType.AWAITING_RECEIVE) || (mOrderType == OrderType.AWAITING_REVIEW)) {
                shipmentInfoItem.setVisibility(View.VISIBLE);
            }
            else {
                shipmentInfoItem.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the buyer-and-cart row. Glide loads the buyer avatar without a fade. The shipping
         * fee always reads "free" and the shop voucher "not available". The total is computed from
         * the cart items with ShoppingCart.getCartTotalPrice, not read from the totalShopAmount
         * the bottom bar shows.
         */
        private void setupShoppingCart(View v) {
            TextView orderStatusMessageText = (TextView) v.findViewById(R.id.order_status_message_text);
            ImageView profileImage = (ImageView) v.findViewById(R.id.profile_picture);
            TextView buyerNameText = (TextView) v.findViewById(R.id.buyer_name_text);
            Button chatButton = (Button) v.findViewById(R.id.buyer_chat_button);
            TextView itemCountText = (TextView) v.findViewById(R.id.item_count_text);
            TextView shipmentText = (TextView) v.findViewById(R.id.shipping_fee_text);
            TextView shopVoucherText = (TextView) v.findViewById(R.id.shop_voucher_text);
            TextView totalPriceText = (TextView) v.findViewById(R.id.total_price_text);
            LinearLayout cartItemsContainer = (LinearLayout) v.findViewById(R.id.cart_item_container);

            View requestReturnItem = v.findViewById(R.id.request_return_item);

            View buyerInfo = v.findViewById(R.id.buyer_info);
            View sellerInfo = v.findViewById(R.id.seller_info);

            Glide.with(getActivity())
                    .load(mShopOrderItem.buyer.avatarURL)
                    .dontAnimate()
                    .into(profileImage);

            buyerNameText.setText(mShopOrderItem.buyer.username);

            // The item count is the number of cart entries, not the sum of their quantities: two
            // entries with quantity 3 each count as 2.
            itemCountText.setText(String.format(getString(R.string.order_details_items), mShopOrderItem.cartItems.size()));
            shipmentText.setText(R.string.order_details_free);
            shopVoucherText.setText(R.string.order_details_not_available);
            totalPriceText.setText(String.format("%s %.2f", getString(R.string.currency_label), ShoppingCart.getCartTotalPrice(mShopOrderItem.cartItems)));

            // On the seller side, the return-request row and the seller block are always hidden,
            // and the buyer block is always shown.
            requestReturnItem.setVisibility(View.GONE);

            orderStatusMessageText.setVisibility(View.VISIBLE);
            sellerInfo.setVisibility(View.GONE);
            buyerInfo.setVisibility(View.VISIBLE);

            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chatting needs a signed-in user. Without one, the Facebook login flow starts
                    // instead; otherwise the chat opens with the buyer's id and username.
                    SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                    if (user == null) {
                        FacebookLoginFragment.LaunchActivity(getActivity());
                    }
                    else {
                        Bundle bundle = new Bundle();
                        bundle.putString("opponent_user_id", mShopOrderItem.buyer.id);
                        bundle.putString("opponent_username", mShopOrderItem.buyer.username);

                        FragmentContainerActivity.launch(getActivity(), ChatBoxFragment.class, null, bundle);
                    }
                }
            });

            // The deadline message adds whole days with Calendar.DATE, which keeps the time of day
            // and rolls across month ends. Awaiting payment uses orderDate + 1 day. Awaiting
            // ship-out uses orderDate + 3 days: an order placed at 09:15 on the 29th of a 30-day
            // month shows a deadline of 09:15 on the 2nd of the next month. Awaiting receive uses
            // orderShipOutDate + 10 days. Any other status hides the message.
            if (mOrderType == OrderType.AWAITING_PAYMENT) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mShopOrderItem.orderDate);
                cal.add(Calendar.DATE, 1);
                String expiredDate = DATE_FORMAT.format(cal.getTime());

                orderStatusMessageText.setText(String.format(getString(R.string.order_details_sell_awaiting_payment_message), expiredDate));
            }
            else if (mOrderType == OrderType.AWAITING_SHIP_OUT) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mShopOrderItem.orderDate);
                cal.add(Calendar.DATE, 3);
                String expiredDate = DATE_FORMAT.format(cal.getTime());

                orderStatusMessageText.setText(String.format(getString(R.string.order_details_sell_awaiting_ship_out_message), expiredDate));
            }
            else if (mOrderType == OrderType.AWAITING_RECEIVE) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mShopOrderItem.orderShipOutDate);
                cal.add(Calendar.DATE, 10);
                String expiredDate = DATE_FORMAT.format(cal.getTime());

                orderStatusMessageText.setText(String.format(getString(R.string.order_details_sell_awaiting_receive_message), expiredDate));
            }
            else {
                orderStatusMessageText.setVisibility(View.GONE);
            }

            // Builds one row per cart item inside this view's container.
            addCartItemsToContainer(cartItemsContainer, mShopOrderItem.cartItems);
        }

        /**
         * Appends the order number and order date rows for every status, then status-specific
         * timestamps. Awaiting receive adds payment, ship-out and an auto-confirm date; that date
         * is orderShipOutDate + 10 days, matching the deadline in the cart message. Awaiting
         * review shows the received date instead.
         */
        private void setupAdditionalInfo(View v) {
            TableLayout table = (TableLayout) v.findViewById(R.id.additional_info_container);

            table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_order_no), mShopOrderItem.id));
            table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_date), DATE_FORMAT.format(mShopOrderItem.orderDate)));

            if (mOrderType == OrderType.AWAITING_PAYMENT) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mShopOrderItem.orderDate);
                cal.add(Calendar.DATE, 1);
                String expiredDate = DATE_FORMAT.format(cal.getTime());

                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_expired), expiredDate));
            }
            else if (mOrderType == OrderType.AWAITING_SHIP_OUT) {
                // paymentSuccessDate must be non-null for ship-out, receive and review orders,
                // since it is formatted without a check.
                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_payment_successful), DATE_FORMAT.format(mShopOrderItem.paymentSuccessDate)));
            }
            else if (mOrderType == OrderType.AWAITING_RECEIVE) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mShopOrderItem.orderShipOutDate);
                cal.add(Calendar.DATE, 10);
                String expiredDate = DATE_FORMAT.format(cal.getTime());

                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_payment_successful), DATE_FORMAT.format(mShopOrderItem.paymentSuccessDate)));
                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_shipped_out), DATE_FORMAT.format(mShopOrderItem.orderShipOutDate)));
                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_auto_confirm_receipt), expiredDate));
            }
            else if (mOrderType == OrderType.AWAITING_REVIEW) {
                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_payment_successful), DATE_FORMAT.format(mShopOrderItem.paymentSuccessDate)));
                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_shipped_out), DATE_FORMAT.format(mShopOrderItem.orderShipOutDate)));
                table.addView(createAdditionalInfoRow(table, getString(R.string.order_details_item_received), DATE_FORMAT.format(mShopOrderItem.orderReceivedDate)));
            }
        }

        /**
         * Inflates against the table for layout parameters, without attaching, because the caller
         * adds the row with table.addView.
         */
        private View createAdditionalInfoRow(TableLayout table, String primary, String secondary) {
            View v = LayoutInflater.from(SellOrderDetailsFragment.this.getActivity()).inflate(R.layout.order_details_additional_info_item_layout, table, false);

            TextView primaryText = (TextView) v.findViewById(R.id.primary_text);
            TextView secondaryText = (TextView) v.findViewById(R.id.secondary_text);

            primaryText.setText(primary);
            secondaryText.setText(secondary);

            return v;
        }

        private void addCartItemsToContainer(LinearLayout container, List<CartItem> cartItems) {
            // Clearing first keeps the container from holding rows left over from any earlier
            // fill.
            container.removeAllViews();

            for (CartItem item : cartItems) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.confirm_order_cart_item_layout, container, false);

                TextView titleTextView = (TextView) v.findViewById(R.id.product_title_text);
                ImageView productPicture = (ImageView) v.findViewById(R.id.product_image);
                TextView colorTextView = (TextView) v.findViewById(R.id.color_text);
                TextView priceTextView = (TextView) v.findViewById(R.id.price_text);
                TextView sizeTextView = (TextView) v.findViewById(R.id.size_text);
                TextView quantityTextView = (TextView) v.findViewById(R.id.quantity_text);

                titleTextView.setText(item.productItem.title);
                // An empty color or size is shown as the "not available" string rather than blank.
                colorTextView.setText(Utils.isStringEmpty(item.color) ? getString(R.string.not_available) : item.color);
                // Each item's price uses its product's own currency label and actualPrice at two
                // decimals, independent of the fragment's currency label.
                priceTextView.setText(String.format("%s %.2f", item.productItem.currencyLabel, item.productItem.actualPrice));
                sizeTextView.setText(Utils.isStringEmpty(item.size) ? getString(R.string.not_available) : item.size);
                quantityTextView.setText("" + item.quantity);

                // Only the first photo URL is loaded, so each product's photoURLArray must contain
                // at least one entry.
                Glide.with(getActivity())
                        .load(item.productItem.photoURLArray.get(0))
                        .dontAnimate()
                        .into(productPicture);

                container.addView(v);
            }
        }
    }
}
