/*
 * Lists vouchers of one type in a dialog and reports the tapped one back. newInstance stores the
 * list and type in fields. onCreateDialog supplies a full-screen Dialog whose content is then
 * replaced by the list from onCreateView. The adapter draws each voucher in a cash or shop style,
 * chosen by the type. A tap passes the voucher and its position to the listener set through
 * setSelectVoucherDialogListener, then dismisses the dialog.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.model.VoucherType;

import java.util.List;

public class SelectVoucherDialogFragment extends DialogFragment {

    public static final String ARG_CASH_VOUCHER = "argCashVoucher";

    private List<Voucher> mVouchers;
    private VoucherType mVoucherType;

    /**
     * Optional; when it is null, a tap only closes the dialog.
     */
    private SelectVoucherDialogListener mListener;

    /**
     * Vouchers are kept only in fields, not arguments, so a dialog recreated by the system has a
     * null list and shows no rows.
     */
    public static SelectVoucherDialogFragment newInstance(List<Voucher> vouchers, VoucherType voucherType) {
        SelectVoucherDialogFragment fragment = new SelectVoucherDialogFragment();
        fragment.setVouchers(vouchers, voucherType);
        return fragment;
    }

    private void setVouchers(List<Voucher> vouchers, VoucherType voucherType) {
        mVouchers = vouchers;
        mVoucherType = voucherType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // getDialog() is non-null here because DialogFragment builds the dialog in onCreateDialog
        // before it asks for this view.
        getDialog().setTitle(getString(R.string.select_voucher_title));

        final View rootView = inflater.inflate(R.layout.fragment_select_voucher_dialog, container, false);
        final ListView listView = (ListView)rootView.findViewById(R.id.list);
        final SelectVoucherAdapter adapter = new SelectVoucherAdapter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The voucher is read from the adapter by position, the same index its row was
                // drawn from.
                final Voucher voucher = adapter.getItem(position);

                if (mListener != null) {
                    mListener.onDismissed(voucher, position);
                }

                dismiss();
            }

        });
        return rootView;
    }

    /**
     * Builds a Dialog sized to fill the window; its placeholder LinearLayout is replaced when
     * DialogFragment sets the view from onCreateView as the content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LinearLayout root = new LinearLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(root);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public void setSelectVoucherDialogListener(SelectVoucherDialogListener listener) {
        mListener = listener;
    }

    /**
     * Callback for the chosen voucher; pos is its index in the list given to newInstance.
     */
    public interface SelectVoucherDialogListener {
        public void onDismissed(Voucher voucher, int pos);
    }

    public class SelectVoucherAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the dialog opens empty instead of failing.
            return mVouchers == null ? 0 : mVouchers.size();
        }

        @Override
        public Voucher getItem(int position) {
            return mVouchers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.select_voucher_item_layout, parent, false);
            }

            final TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
            final TextView desc = (TextView) convertView.findViewById(R.id.tvDesc);

            final Voucher voucher = mVouchers.get(position);

            // Types are compared by id; only the cash type uses the value-based layout, and every
            // other type shows a shop discount.
            if (mVoucherType.id == VoucherType.CASH.id) {
                // Cash vouchers worth less than 1.00, e.g. 0.00, become the "not use" row; a value
                // of 5 is shown through the cash voucher format together with that value.
                if (voucher.value < 1.00){
                    title.setText(R.string.select_voucher_no_not_use);
                    desc.setText(String.format("(%s)", getString(R.string.select_voucher_no_not_use_desc)));
                } else {
                    final String display = String.format(getString(R.string.select_voucher_cash_voucher), voucher.value);
                    title.setText(display);
                    desc.setText(String.format("(%s)", getString(R.string.select_voucher_valid_for_all)));
                }
            } else {
                // Shop vouchers show their discount rate in the title and minimumSpent in the
                // description, through the resource formats.
                title.setText(String.format(getString(R.string.select_voucher_shop_voucher), voucher.discountRate));
                desc.setText(String.format(getString(R.string.select_voucher_shop_voucher_desc), voucher.minimumSpent));
            }

            return convertView;
        }

    }

}
