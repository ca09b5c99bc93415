/*
 * Lists the buyer's orders as a flat run of shop orders drawn from a list of transactions, mapping
 * each row position back to its transaction and shop order by walking the transactions in order.
 * The state parsed from the shop order's status text picks the row's label, its button text and
 * what a click does. Payment acts on the whole transaction, while tracking and review open for one
 * shop order; those screens are pushed onto the host fragment's back stack, and chat opens in its
 * own activity.
 */
package com.app.intelligent.snapsell.view;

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
import com.app.intelligent.snapsell.fragment.BuyAwaitingFragment;
import com.app.intelligent.snapsell.fragment.ChatBoxFragment;
import com.app.intelligent.snapsell.fragment.ReviewItemsFragment;
import com.app.intelligent.snapsell.fragment.ShippingInfoFragment;
import com.app.intelligent.snapsell.fragment.TransactionBuyPaymentFundBalanceFragment;
import com.app.intelligent.snapsell.fragment.TransactionBuyPaymentScanReceiptFragment;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.model.OrderType;
import com.app.intelligent.snapsell.model.PaymentMethodType;
import com.app.intelligent.snapsell.model.ShopOrderItem;
import com.app.intelligent.snapsell.model.TransactionItem;
import com.bumptech.glide.Glide;
import com.welrenex.molpaylib.WelreNexActivity;

import java.util.List;

/**
 * The buyer's mirror of SellOrderStatusAdapter: one row per shop order, with the seller, the
 * items and the action the shop order's own state allows: paying an unpaid order by its payment method,
 * tracking a shipped one, reviewing a received one. Payments start from the host fragment, so
 * their results reach BuyAwaitingFragment.onActivityResult.
 */
public class BuyOrderStatusAdapter extends BaseAdapter {

    /**
     * Not copied, so getCount and the position lookups follow changes made to the caller's list
     * once the adapter is notified.
     */
    private final List<TransactionItem> mItems;
    /**
     * The host fragment: its id and fragment manager place pushed screens, and every payment is
     * started from it.
     */
    private final Fragment mFragment;

    public BuyOrderStatusAdapter(List<TransactionItem> items, Fragment fragment) {
        mItems = items;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        // Counts shop orders, not transactions: two transactions with 2 and 3 shop orders give 5
        // rows.
        int size = 0;
        for (TransactionItem item : mItems) {
            size += item.shopOrderItems.size();
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return shopOrderAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Subtracts each transaction's shop-order count until the position falls inside one: with
     * sizes 2 and 3, position 3 becomes 1 in the second transaction. Null past the end.
     */
    private TransactionItem transactionAt(int position) {
        for (TransactionItem item : mItems) {
            if (position < item.shopOrderItems.size()) {
                return item;
            }
            position -= item.shopOrderItems.size();
        }
        return null;
    }

    /**
     * Same walk as transactionAt, returning the shop order at the remaining index; the two must
     * stay in step.
     */
    private ShopOrderItem shopOrderAt(int position) {
        for (TransactionItem item : mItems) {
            if (position < item.shopOrderItems.size()) {
                return item.shopOrderItems.get(position);
            }
            position -= item.shopOrderItems.size();
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows reuse recycled views, so every field, button and listener below is reset for each
        // row instead of assumed blank.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.awaiting_common_item_layout, parent, false);
        }
        Context context = parent.getContext();
        TransactionItem item = transactionAt(position);
        ShopOrderItem shopOrder = shopOrderAt(position);

        TextView statusText = (TextView) convertView.findViewById(R.id.awaiting_status_text);
        View buttonContainer = convertView.findViewById(R.id.button_container);
        Button rightButton = (Button) convertView.findViewById(R.id.right_button);
        // The left button is never used here, and the container is made visible again because a
        // recycled row may have hidden it.
        convertView.findViewById(R.id.left_button).setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);
        OrderType state = stateOf(shopOrder);
        // Set before the branches so a recycled button never keeps the previous row's listener;
        // states without a button simply hide it.
        rightButton.setOnClickListener(getButtonOnClickListener(item, shopOrder, state));

        if (state == OrderType.AWAITING_PAYMENT) {
            statusText.setText(R.string.buy_awaiting_payment);
            rightButton.setText(R.string.buy_pay_now);
        } else if (state == OrderType.AWAITING_SHIP_OUT) {
            statusText.setText(R.string.buy_awaiting_seller_shipout);
            buttonContainer.setVisibility(View.GONE);
        } else if (state == OrderType.AWAITING_RECEIVE) {
            statusText.setText(R.string.buy_awaiting_shipment);
            rightButton.setText(R.string.sell_shipment_tracking);
        } else if (state == OrderType.AWAITING_REVIEW) {
            statusText.setText(R.string.buy_awaiting_review);
            rightButton.setText(R.string.buy_review_items_title);
        } else {
            // Any other state clears the label and hides the buttons.
            statusText.setText("");
            buttonContainer.setVisibility(View.GONE);
        }

        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.cart_item_container);
        addShopOrderToContainer(container, shopOrder);

        ((TextView) convertView.findViewById(R.id.total_price_text)).setText(String.format("%s %.2f",
                context.getString(R.string.currency_label), shopOrder.totalShopAmount));
        ((TextView) convertView.findViewById(R.id.voucher_used_text)).setText(String.format("%d %s",
                item.totalVoucherUsed, context.getString(R.string.buy_vouchers_used)));
        return convertView;
    }

    /**
     * The state is captured when the row is bound; AWAITING_SHIP_OUT and any other state do
     * nothing on click, and their button is hidden anyway.
     */
    private View.OnClickListener getButtonOnClickListener(final TransactionItem item, final ShopOrderItem shopOrder,
            final OrderType state) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == OrderType.AWAITING_PAYMENT) {
                    payNow(item);
                } else if (state == OrderType.AWAITING_RECEIVE) {
                    show(new ShippingInfoFragment(shopOrder));
                } else if (state == OrderType.AWAITING_REVIEW) {
                    show(new ReviewItemsFragment(shopOrder));
                }
            }
        };
    }

    /** The shop order's own state: in the All list, the shops of one order can be at different steps. */
    private static OrderType stateOf(ShopOrderItem shopOrder) {
        // A status that is missing or not a number falls back to the id of OrderType.UNKNOWN.
        return OrderType.newInstance(Utils.parseInteger(shopOrder.orderStatus, OrderType.UNKNOWN.id));
    }

    /** Starts paying the whole transaction by the method chosen when the order was placed. */
    private void payNow(TransactionItem item) {
        // Fund balance and manual transfer open in FragmentContainerActivity for a result; every
        // other method goes to the external payment activity with the method's channel code.
        PaymentMethodType method = item.paymentMethod;
        Bundle bundle = new Bundle();
        if (method == PaymentMethodType.FUND_BALANCE) {
            // The transaction id is sent as the payment id, together with the whole bill amount
            // rather than the shop order's amount.
            bundle.putString(TransactionBuyPaymentFundBalanceFragment.EXTRA_ORDER_PAYMENT_ID, item.id);
            bundle.putString(TransactionBuyPaymentFundBalanceFragment.EXTRA_ORDER_CURRENCY_LABEL,
                    mFragment.getString(R.string.currency_label));
            bundle.putDouble(TransactionBuyPaymentFundBalanceFragment.EXTRA_ORDER_AMOUNT, item.totalBillAmount);
            FragmentContainerActivity.launchForResult(mFragment, TransactionBuyPaymentFundBalanceFragment.class,
                    bundle, BuyAwaitingFragment.REQ_PAY_NOW_FUND_BALANCE);
        } else if (method == PaymentMethodType.MANUAL_TRANSFER) {
            bundle.putString(TransactionBuyPaymentScanReceiptFragment.EXTRA_ORDER_PAYMENT_ID, item.id);
            FragmentContainerActivity.launchForResult(mFragment, TransactionBuyPaymentScanReceiptFragment.class,
                    bundle, BuyAwaitingFragment.REQ_PAY_NOW_MANUAL);
        } else {
            Intent intent = new Intent(mFragment.getActivity(), WelreNexActivity.class);
            intent.putExtra("OrderId", item.id);
            // The external activity receives the amount as a float.
            intent.putExtra("Amount", (float) item.totalBillAmount);
            intent.putExtra("Currency", "MYR");
            intent.putExtra("Channel", method.channelCode);
            mFragment.startActivityForResult(intent, BuyAwaitingFragment.REQ_PAY_NOW_BANK);
        }
    }

    /** Opens the screen over the host fragment, in its container, as SellOrderStatusAdapter does. */
    private void show(Fragment fragment) {
        // Adding over the host in its own container and hiding it, with the transaction on the
        // back stack, lets Back pop the new screen and show the host again.
        FragmentTransaction transaction = mFragment.getFragmentManager().beginTransaction();
        transaction.add(mFragment.getId(), fragment);
        transaction.addToBackStack(null);
        transaction.hide(mFragment);
        transaction.commit();
    }

    private void addShopOrderToContainer(LinearLayout container, final ShopOrderItem shopOrder) {
        // Cleared first because a recycled row still holds the previous shop order's header and
        // items.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());

        View header = inflater.inflate(R.layout.awaiting_common_sell_section_item_layout, container, false);
        // Without a shop the freshly inflated header keeps its layout's default name and picture.
        if (shopOrder.shopItem != null) {
            ((TextView) header.findViewById(R.id.buyer_name_text)).setText(shopOrder.shopItem.username);
            Glide.with(mFragment.getActivity()).load(shopOrder.shopItem.avatarURL).dontAnimate()
                    .into((ImageView) header.findViewById(R.id.profile_picture));
        }
        header.findViewById(R.id.chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Chat is keyed by the shop's id, which ChatBoxFragment receives as the opponent
                // id.
                bundle.putString("opponent_user_id", shopOrder.shopID);
                bundle.putString("opponent_username", shopOrder.shopItem == null ? "" : shopOrder.shopItem.username);
                FragmentContainerActivity.launch(mFragment.getActivity(), ChatBoxFragment.class, null, bundle);
            }
        });
        container.addView(header);

        for (CartItem item : shopOrder.cartItems) {
            container.addView(getCartItemView(inflater, container, item));
        }
    }

    /** One ordered item, as a row of confirm_order_cart_item_layout. */
    public static View getCartItemView(LayoutInflater inflater, ViewGroup parent, CartItem item) {
        Context context = parent.getContext();
        View v = inflater.inflate(R.layout.confirm_order_cart_item_layout, parent, false);
        // Shows only the first photo URL, so each product needs at least one.
        Glide.with(context).load(item.productItem.photoURLArray.get(0)).dontAnimate()
                .into((ImageView) v.findViewById(R.id.product_image));
        ((TextView) v.findViewById(R.id.product_title_text)).setText(item.productItem.title);
        ((TextView) v.findViewById(R.id.color_text)).setText(
                Utils.isStringEmpty(item.color) ? context.getString(R.string.not_available) : item.color);
        ((TextView) v.findViewById(R.id.size_text)).setText(
                Utils.isStringEmpty(item.size) ? context.getString(R.string.not_available) : item.size);
        ((TextView) v.findViewById(R.id.price_text)).setText(String.format("%s %.2f",
                item.productItem.currencyLabel, item.productItem.actualPrice));
        ((TextView) v.findViewById(R.id.quantity_text)).setText("" + item.quantity);
        return v;
    }
}
