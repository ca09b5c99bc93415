/*
 * Binds voucher cards in a RecyclerView. The list mode and availability type are fixed at
 * construction and decide how bind fills every card. setVouchers replaces the list and refreshes
 * all rows. bind first fills the name, description and price by voucher type (cash or shop), then
 * the mode switch overrides the name, status, redeem button, icon and background. In REDEEM mode a
 * redeem click updates the row and the voucher object before calling the listener.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.model.VoucherAvailableType;
import com.app.intelligent.snapsell.model.VoucherListViewType;
import com.app.intelligent.snapsell.model.VoucherType;

import java.util.ArrayList;
import java.util.List;

public class VouchersAdapter extends RecyclerView.Adapter<VouchersAdapter.VoucherViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 before setVouchers is called.
     */
    private List<Voucher> mVouchers = new ArrayList<>();
    private Context mContext;
    private VoucherAvailableType mAvailableType;
    private VoucherListViewType mVoucherListViewType;
    private VoucherAdapterListener mListener;

    /**
     * Defaults to the MY_VOUCHER mode with no listener, so no click callbacks fire.
     */
    public VouchersAdapter(Context context, VoucherAvailableType availableType) {
        this(context, availableType, VoucherListViewType.MY_VOUCHER, null);
    }

    public VouchersAdapter(Context context,
                           VoucherAvailableType availableType,
                           VoucherListViewType voucherListViewType,
                           VoucherAdapterListener listener) {
        mContext = context;
        mAvailableType = availableType;
        mVoucherListViewType = voucherListViewType;
        mListener = listener;
    }

    @Override
    public VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent, so the root layout params from the XML apply.
        View root = LayoutInflater.from(mContext).inflate(R.layout.voucher_item_layout, parent, false);
        VoucherViewHolder viewHolder = new VoucherViewHolder(root);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VoucherViewHolder holder, int position) {
        // The holder is not reset between binds; because the mode and type are fixed per adapter,
        // every row gets the same set of view changes.
        holder.bind(mVouchers.get(position));
    }

    @Override
    public int getItemCount() {
        return mVouchers.size();
    }

    public void setVouchers(List<Voucher> vouchers) {
        // Stores the caller's list reference and redraws every row.
        mVouchers = vouchers;
        notifyDataSetChanged();
    }

    public interface VoucherAdapterListener {
        /**
         * Called with the voucher id after the row has already updated itself.
         */
        public void onRedeemClicked(String voucherId);

        public void onVoucherClicked(Voucher voucher);
    }

    public class VoucherViewHolder extends RecyclerView.ViewHolder {
        private View mRoot;
        private TextView mSellerName;
        private TextView mVoucherDesc;
        private TextView mVoucherValidity;
        private TextView mVoucherStatus;
        private TextView mPrice;
        private TextView mCurrency;
        private LinearLayout mVoucherLayout;
        private Button mRedeem;
        private ImageView mShopIcon;

        public VoucherViewHolder(View itemView) {
            super(itemView);
            mRoot = itemView;
            mSellerName = (TextView) itemView.findViewById(R.id.tvName);
            mVoucherDesc = (TextView) itemView.findViewById(R.id.tvVoucherDesc);
            mVoucherValidity = (TextView) itemView.findViewById(R.id.tvVoucherValid);
            mVoucherStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            mPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            mCurrency = (TextView) itemView.findViewById(R.id.tvCurrency);
            mVoucherLayout = (LinearLayout) itemView.findViewById(R.id.llVouchers);
            mRedeem = (Button) itemView.findViewById(R.id.btnRedeem);
            mShopIcon = (ImageView) itemView.findViewById(R.id.ivShopIcon);
        }

        public void bind(final Voucher voucher) {

            // Card clicks are wired only for a shop's available vouchers when a listener exists.
            if (mVoucherListViewType.equals(VoucherListViewType.MY_SHOP_VOUCHER) && mAvailableType.equals(VoucherAvailableType.AVAILABLE) && mListener != null) {
                mRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onVoucherClicked(voucher);
                    }
                });
            }

            if (voucher.voucherType.equals(VoucherType.CASH)) {
                mSellerName.setText(R.string.vouchers_list_cash_voucher);
                mVoucherDesc.setText(R.string.vouchers_list_cash_voucher_desc);
                // "%.0f" rounds to a whole number, e.g. 12.6 shows "13".
                mPrice.setText(String.format("%.0f", voucher.value));
            } else {
                mSellerName.setText(voucher.shopName);
                // The shop description formats minimumSpent into the localized string.
                String voucherDesc = String.format(
                        mContext.getString(R.string.vouchers_list_shop_voucher_desc),
                        voucher.minimumSpent
                );
                mVoucherDesc.setText(voucherDesc);
                mPrice.setText(String.format("%.0f", voucher.discountRate));
            }

            String validity;
            // For REDEEM and MY_SHOP_VOUCHER the seller-name view is reused for the
            // remaining-quantity text set above it.
            switch (mVoucherListViewType) {
                case REDEEM:
                    mVoucherStatus.setVisibility(View.GONE);
                    mShopIcon.setImageResource(R.drawable.new_quantity_icon);
                    mSellerName.setText(
                            String.format(
                                    mContext.getString(R.string.vouchers_list_remaining),
                                    voucher.quantity
                            )
                    );
                    // The redeem button is active only while the user has not redeemed this
                    // voucher.
                    if (!voucher.userRedeemed) {
                        mRedeem.setText(R.string.vouchers_list_redeem);
                        mRedeem.setEnabled(true);
                        mRedeem.setBackgroundResource(R.drawable.dark_button_background);
                        mRedeem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With no listener the click does nothing, not even the visual
                                // change.
                                if (mListener != null) {
                                    mRedeem.setBackgroundResource(R.drawable.disabled_button_background);
                                    mRedeem.setText(R.string.vouchers_list_redeemed);
                                    mRedeem.setEnabled(false);
                                    // Kept on the voucher, so a rebound row stays redeemed.
                                    voucher.userRedeemed = true;
                                    // Only the local count changes, e.g. 5 remaining shows 4 right
                                    // away.
                                    voucher.quantity--;
                                    mSellerName.setText(
                                            String.format(
                                                    mContext.getString(R.string.vouchers_list_remaining),
                                                    voucher.quantity
                                            )
                                    );
                                    mListener.onRedeemClicked(voucher.id);
                                }
                            }
                        });
                    } else {
                        mRedeem.setBackgroundResource(R.drawable.disabled_button_background);
                        mRedeem.setText(R.string.vouchers_list_redeemed);
                        mRedeem.setEnabled(false);
                    }
                    validity = String.format("%s-%s",
                            Utils.formatDate(voucher.startDate), Utils.formatDate(voucher.endDate));
                    mVoucherValidity.setText(validity);
                    break;
                case MY_SHOP_VOUCHER:
                    // Shop owners see the redeemed count instead of a redeem button.
                    mRedeem.setVisibility(View.GONE);
                    mVoucherStatus.setText(
                            String.format(
                                    mContext.getString(R.string.vouchers_list_number_redeeemed),
                                    voucher.redeemed));
                    // Only expired shop vouchers get the expired background.
                    if (mAvailableType.equals(VoucherAvailableType.EXPIRED)){
                        mVoucherLayout.setBackgroundResource(R.drawable.voucher_expired);
                    }
                    mShopIcon.setImageResource(R.drawable.new_quantity_icon);
                    mSellerName.setText(String.format(
                            mContext.getString(R.string.vouchers_list_remaining),
                            voucher.quantity
                            )
                    );
                    validity = String.format("%s-%s",
                            Utils.formatDate(voucher.startDate), Utils.formatDate(voucher.endDate));
                    mVoucherValidity.setText(validity);
                    break;
                case MY_VOUCHER:
                    mRedeem.setVisibility(View.GONE);
                    // USED and EXPIRED share the expired background and differ only in status
                    // text; AVAILABLE keeps the default background.
                    switch (mAvailableType) {
                        case USED:
                            mVoucherStatus.setText(R.string.vouchers_list_used);
                            mVoucherLayout.setBackgroundResource(R.drawable.voucher_expired);
                            validity = String.format("%s-%s",
                                    Utils.formatDate(voucher.startDate), Utils.formatDate(voucher.endDate));
                            mVoucherValidity.setText(validity);
                            break;
                        case EXPIRED:
                            mVoucherStatus.setText(R.string.vouchers_list_expired);
                            mVoucherLayout.setBackgroundResource(R.drawable.voucher_expired);
                            validity = String.format("%s-%s",
                                    Utils.formatDate(voucher.startDate), Utils.formatDate(voucher.endDate));
                            mVoucherValidity.setText(validity);
                            break;
                        case AVAILABLE:
                            mVoucherStatus.setText(R.string.vouchers_list_available);
                            validity = String.format("%s-%s",
                                    Utils.formatDate(voucher.startDate), Utils.formatDate(voucher.endDate));
                            mVoucherValidity.setText(validity);
                            break;
                        default:
                            validity = String.format("%s-%s",
                                    Utils.formatDate(voucher.startDate), Utils.formatDate(voucher.endDate));
                            mVoucherValidity.setText(validity);
                            break;
                    }
                    break;
                // Any other mode sets only the validity range.
                default:
                    validity = String.format("%s-%s",
                            Utils.formatDate(voucher.startDate), Utils.formatDate(voucher.endDate));
                    mVoucherValidity.setText(validity);
                    break;
            }

        }
    }
}
