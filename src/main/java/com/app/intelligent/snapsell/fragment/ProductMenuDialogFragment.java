/*
 * Builds a one-item list dialog for a product passed in as a Parcelable argument. Tapping the item
 * opens ReportItemFragment in FragmentContainerActivity, with the product's id and the current
 * user's id. Create it through newInstance so the argument exists when onCreateDialog reads it.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;

/**
 * The product's "more" menu; its one entry reports the product.
 */
public class ProductMenuDialogFragment extends DialogFragment {

    private static final String ARG_PRODUCT_ITEM = "product_item";

    public static ProductMenuDialogFragment newInstance(ProductItem item) {
        ProductMenuDialogFragment fragment = new ProductMenuDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PRODUCT_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments rather than kept in a field, so the product is still there when
        // the framework recreates the dialog.
        final ProductItem item = getArguments().getParcelable(ARG_PRODUCT_ITEM);
        return new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{getString(R.string.report_item_title)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                        Bundle bundle = new Bundle();
                        bundle.putString(ReportItemFragment.ARG_PRODUCT_ITEM_ID, item.id);
                        // When nobody is signed in, a null user id is passed on instead of failing
                        // on the lookup.
                        bundle.putString(ReportItemFragment.ARG_USER_ID, user == null ? null : user.id);
                        FragmentContainerActivity.launch(getActivity(), ReportItemFragment.class, null, bundle);
                    }
                })
                .create();
    }
}
