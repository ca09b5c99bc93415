/*
 * Fills three text views from the order handed to the constructor. The tracking link is built by
 * appending the code to the courier's link prefix, so prefix P and code ABC123 show as PABC123.
 */
package com.app.intelligent.snapsell.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.ShopOrderItem;

/**
 * Shows where a shipped order is: the courier, the tracking code and the courier's tracking
 * link. The order comes through the constructor, like ReviewItemsFragment's.
 */
@SuppressLint("ValidFragment")
public class ShippingInfoFragment extends BaseFragment {

    private ShopOrderItem mItem;

    /**
     * The order lives only in this field, not in arguments, so the fragment must be built through
     * this constructor.
     */
    public ShippingInfoFragment(ShopOrderItem shopOrderItem) {
        mItem = shopOrderItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.shipping_info_title);
        // The courier name is set from its string resource id; the code and link are set as plain
        // text.
        View v = inflater.inflate(R.layout.fragment_shipping_info, container, false);
        ((TextView) v.findViewById(R.id.shipping_company_text)).setText(mItem.shippingCompanyType.nameId);
        ((TextView) v.findViewById(R.id.shipping_code_text)).setText(mItem.shippingCode);
        ((TextView) v.findViewById(R.id.tracking_link_text)).setText(mItem.shippingCompanyType.linkPrefix + mItem.shippingCode);
        return v;
    }
}
