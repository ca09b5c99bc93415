/*
 * Lays out one section per shop cart, each with its items, a shop-voucher picker and a note field.
 * A summary of recipient, cash voucher, payment method and total is rewritten by updateSummary
 * after every choice. The recipient comes back from ContactsFragment through onActivityResult;
 * vouchers and the payment method come back through dialog listeners. Placing the order copies
 * each note into its cart, then PlaceOrderTask posts everything. On success it replaces this
 * screen and the one beneath it with the awaiting-payment list.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.AwaitingType;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.model.ContactItem;
import com.app.intelligent.snapsell.model.PaymentMethodType;
import com.app.intelligent.snapsell.model.ShoppingCart;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.model.VoucherType;
import com.app.intelligent.snapsell.view.BuyOrderStatusAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checkout: the buyer picks the recipient, a voucher per shop and a cash voucher, and the payment
 * method, then places the order. The placed order opens in the awaiting-payment list, where it is
 * paid by the chosen method.
 */
public class TransactionBuyConfirmOrderFragment extends BaseFragment {

    /**
     * Request code that onActivityResult matches for the recipient chosen in ContactsFragment.
     */
    private static final int REQ_RECIPIENT = 100;

    /**
     * Each cart's selectedVoucher and noteToSeller are written into these objects, and
     * PlaceOrderTask serializes them from here.
     */
    private List<ShoppingCart> mCarts;
    private List<Voucher> mCashVouchers;
    /**
     * Null means no cash voucher; getTotal and the posted form both treat null that way.
     */
    private Voucher mCashVoucher;
    /**
     * Required before an order can be placed; only onActivityResult sets it.
     */
    private ContactItem mRecipient;
    private PaymentMethodType mPaymentMethod;

    private TextView mRecipientText;
    private TextView mCashVoucherText;
    private TextView mPaymentMethodText;
    private TextView mTotalText;
    /**
     * getShopView appends one note field per cart, in cart order, and the place-order click pairs
     * index i with mCarts.get(i).
     */
    private final List<EditText> mNoteTexts = new ArrayList<EditText>();

    /**
     * Like SelectVoucherDialogFragment, the carts and vouchers are kept only in fields, not
     * arguments.
     */
    public static TransactionBuyConfirmOrderFragment newInstance(List<ShoppingCart> carts, List<Voucher> cashVouchers) {
        TransactionBuyConfirmOrderFragment fragment = new TransactionBuyConfirmOrderFragment();
        fragment.mCarts = carts;
        fragment.mCashVouchers = cashVouchers;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.confirm_order_title);
        View v = inflater.inflate(R.layout.fragment_confirm_order, container, false);
        mRecipientText = (TextView) v.findViewById(R.id.recipient_text);
        mCashVoucherText = (TextView) v.findViewById(R.id.cash_voucher_text);
        mPaymentMethodText = (TextView) v.findViewById(R.id.payment_method_text);
        mTotalText = (TextView) v.findViewById(R.id.total_price_text);

        v.findViewById(R.id.recipient_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ContactsFragment opens in its own activity, and its result arrives in
                // onActivityResult under REQ_RECIPIENT.
                FragmentContainerActivity.launchForResult(TransactionBuyConfirmOrderFragment.this,
                        ContactsFragment.class, null, REQ_RECIPIENT);
            }
        });
        v.findViewById(R.id.cash_voucher_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cash vouchers are offered as given, with no minimum-spend filter like the one
                // shop vouchers get.
                SelectVoucherDialogFragment dialog = SelectVoucherDialogFragment.newInstance(mCashVouchers, VoucherType.CASH);
                dialog.setSelectVoucherDialogListener(new SelectVoucherDialogFragment.SelectVoucherDialogListener() {
                    @Override
                    public void onDismissed(Voucher voucher, int pos) {
                        // The empty voucher the cart appends (value 0) means no cash voucher.
                        mCashVoucher = voucher.value < 1.00 ? null : voucher;
                        updateSummary();
                    }
                });
                dialog.show(getFragmentManager(), "SelectVoucherDialogFragment");
            }
        });
        v.findViewById(R.id.payment_method_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentMethodDialogFragment dialog = new PaymentMethodDialogFragment();
                dialog.setOnDismissListener(new FillScreenDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismissed(boolean cancel, Bundle bundleData) {
                        // A cancelled payment-method dialog keeps the earlier choice unchanged.
                        if (!cancel) {
                            mPaymentMethod = (PaymentMethodType) bundleData.getSerializable(PaymentMethodDialogFragment.ARG_PAYMENT_METHOD_TYPE);
                            updateSummary();
                        }
                    }
                });
                dialog.show(getFragmentManager(), "PaymentMethodDialogFragment");
            }
        });
        v.findViewById(R.id.place_order_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                // Checks run in this order, so a missing recipient is reported before a missing
                // payment method. With no signed-in user the click does nothing.
                if (mRecipient == null) {
                    Toast.makeText(getActivity(), R.string.confirm_order_verify_recipient, Toast.LENGTH_SHORT).show();
                } else if (mPaymentMethod == null) {
                    Toast.makeText(getActivity(), R.string.confirm_order_verify_payment_method, Toast.LENGTH_SHORT).show();
                } else if (user != null) {
                    // Notes are copied into the carts only at this point, so every edit made
                    // before the tap is included.
                    for (int i = 0; i < mCarts.size(); i++) {
                        mCarts.get(i).noteToSeller = mNoteTexts.get(i).getText().toString();
                    }
                    new PlaceOrderTask(user.id).execute();
                }
            }
        });

        LinearLayout cartContainer = (LinearLayout) v.findViewById(R.id.cart_container);
        // One shop section per cart; each call also appends that cart's note field to mNoteTexts.
        for (ShoppingCart cart : mCarts) {
            cartContainer.addView(getShopView(inflater, cartContainer, cart));
        }
        // Fills the summary once with the unselected state, showing the prompt strings and the
        // undiscounted total.
        updateSummary();
        return v;
    }

    private View getShopView(LayoutInflater inflater, ViewGroup parent, final ShoppingCart cart) {
        View v = inflater.inflate(R.layout.confirm_order_shop_layout, parent, false);
        ((TextView) v.findViewById(R.id.shop_name_text)).setText(cart.username);
        LinearLayout items = (LinearLayout) v.findViewById(R.id.shop_item_container);
        for (CartItem item : cart.cartItems) {
            items.addView(BuyOrderStatusAdapter.getCartItemView(inflater, items, item));
        }
        final TextView voucherText = (TextView) v.findViewById(R.id.shop_voucher_text);
        v.findViewById(R.id.shop_voucher_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shop vouchers are filtered each time the picker opens, against the cart's
                // current item total. A voucher is offered only when that total is at least its
                // minimum spend; for example, a total of 80 excludes a voucher needing 100.
                final List<Voucher> usable = new ArrayList<Voucher>();
                double total = ShoppingCart.getCartTotalPrice(cart.cartItems);
                if (cart.createdVoucherArray != null) {
                    for (Voucher voucher : cart.createdVoucherArray) {
                        if (voucher.minimumSpent <= total) {
                            usable.add(voucher);
                        }
                    }
                }
                SelectVoucherDialogFragment dialog = SelectVoucherDialogFragment.newInstance(usable, VoucherType.SHOP);
                dialog.setSelectVoucherDialogListener(new SelectVoucherDialogFragment.SelectVoucherDialogListener() {
                    @Override
                    public void onDismissed(Voucher voucher, int pos) {
                        cart.selectedVoucher = voucher;
                        // Shows the chosen discount rate in this shop's section; updateSummary
                        // then recomputes the total with it.
                        voucherText.setText(String.format(getString(R.string.select_voucher_shop_voucher), voucher.discountRate));
                        updateSummary();
                    }
                });
                dialog.show(getFragmentManager(), "SelectVoucherDialogFragment");
            }
        });
        mNoteTexts.add((EditText) v.findViewById(R.id.note_text));
        return v;
    }

    /** The carts' total, less each shop voucher's discount and the cash voucher. */
    private double getTotal() {
        double total = 0;
        for (ShoppingCart cart : mCarts) {
            double cartTotal = ShoppingCart.getCartTotalPrice(cart.cartItems);
            if (cart.selectedVoucher != null) {
                // The discount rate is a percentage of this cart alone. For example, a 10 rate on
                // a 200 cart takes off 20, leaving 180.
                cartTotal -= cartTotal * cart.selectedVoucher.discountRate / 100.0;
            }
            total += cartTotal;
        }
        // The cash voucher is taken off the sum of all carts after the shop discounts. For
        // example, 180 plus a plain 50 cart is 230, and a 20 cash voucher brings it to 210.
        if (mCashVoucher != null) {
            total -= mCashVoucher.value;
        }
        // Clamps at zero, so a cash voucher larger than the discounted total gives 0 rather than a
        // negative amount.
        return Math.max(0, total);
    }

    private void updateSummary() {
        // Each summary line shows a prompt string until its choice has been made.
        mRecipientText.setText(mRecipient == null ? getString(R.string.confirm_order_choose_recipient)
                : mRecipient.name + "\n" + mRecipient.getFullAddress());
        mCashVoucherText.setText(mCashVoucher == null ? getString(R.string.select_voucher_no_not_use)
                : String.format(getString(R.string.select_voucher_cash_voucher), mCashVoucher.value));
        mPaymentMethodText.setText(mPaymentMethod == null ? getString(R.string.confirm_order_choose_payment_method)
                : getString(mPaymentMethod.stringID));
        // Two decimals after the currency label, so 210 shows as the label followed by 210.00.
        mTotalText.setText(String.format("%s %.2f", getString(R.string.currency_label), getTotal()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores a cancelled or empty result, so any earlier recipient stays.
        if (requestCode == REQ_RECIPIENT && resultCode == Activity.RESULT_OK && data != null) {
            mRecipient = data.getParcelableExtra(ContactsFragment.EXTRA_CONTACT_ITEM);
            updateSummary();
        }
    }

    /**
     * Posts the order: the carts as ShoppingCart.toJson writes them, the cash voucher, the
     * recipient and the payment method's label (the form TransactionItem reads back).
     */
    private class PlaceOrderTask extends AsyncTask<Void, Void, Boolean> {
        private final String mUserID;
        private ProgressDialog mDialog;

        PlaceOrderTask(String userID) {
            mUserID = userID;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable progress dialog shown while posting; onPostExecute dismisses it.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.confirm_order_placing_order));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONArray carts = new JSONArray();
            for (ShoppingCart cart : mCarts) {
                carts.put(cart.toJson());
            }
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
            nameValuePairs.add(new BasicNameValuePair("cart", carts.toString()));
            // An empty string is posted when no cash voucher is chosen.
            nameValuePairs.add(new BasicNameValuePair("cashVoucherDic",
                    mCashVoucher == null ? "" : mCashVoucher.toCashVoucherJson().toString()));
            nameValuePairs.add(new BasicNameValuePair("shippingAddressDic", mRecipient.toJson().toString()));
            nameValuePairs.add(new BasicNameValuePair("paymentMethod", getString(mPaymentMethod.stringID)));
            // The total is computed again here from the current fields, so it matches what the
            // summary shows.
            nameValuePairs.add(new BasicNameValuePair("totalAmount", Double.toString(getTotal())));
            HttpPost httpMethod = new HttpPost();
            try {
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            String url = String.format("%s%s", "https://www.marketplace.example/api/", "orderCreate.php");
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            // Only a JSON status of 1 counts as placed. A null body, malformed JSON or an encoding
            // failure all return false and show the failure toast.
            try {
                return responseBody != null && new JSONObject(responseBody).getInt("status") == 1;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean placed) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Once the fragment is detached, neither the navigation nor the toast runs.
            if (isAdded()) {
                if (placed) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(BuyAwaitingFragment.ARG_AWAITING_TYPE, AwaitingType.PAYMENT);
                    BuyAwaitingFragment awaiting = new BuyAwaitingFragment();
                    awaiting.setArguments(bundle);
                    // This screen and the cart it came from are done with. The list opens over the
                    // screen the cart was opened from, on the back stack as the Transactions tab
                    // opens it, so the list's pop after a payment goes back there.
                    FragmentManager fragmentManager = getFragmentManager();
                    // Read before popping, while this fragment still sits in its container.
                    int containerID = getId();
                    // Each pop undoes one back-stack transaction, so this relies on this screen
                    // and the cart screen each having been added by exactly one.
                    fragmentManager.popBackStackImmediate();
                    fragmentManager.popBackStackImmediate();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(containerID, awaiting);
                    transaction.addToBackStack(null);
                    // Hides whichever fragment occupies the container after the pops, so the list
                    // shows over it while that screen stays for the back press.
                    transaction.hide(fragmentManager.findFragmentById(containerID));
                    transaction.commit();
                } else {
                    Toast.makeText(getActivity(), R.string.confirm_order_place_order_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
