/*
 * Full-screen dialog that lists payment methods in two sections with pinned headers and reports
 * the picked type through the OnDismissListener before closing. Section 0 has a single manual
 * transfer row. Section 1 has values().length - 1 rows, each drawn from PaymentMethodType.values()
 * at its child index. A click maps the flat list position back to a SectionedIndex and from that
 * to a PaymentMethodType, which is put into a Bundle under ARG_PAYMENT_METHOD_TYPE.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.SectionedIndex;
import com.app.intelligent.snapsell.model.PaymentMethodType;
import com.app.intelligent.snapsell.view.PinnedSectionListView;
import com.app.intelligent.snapsell.view.SectionedListAdapter;

public class PaymentMethodDialogFragment extends FillScreenDialogFragment {

    /**
     * Bundle key under which the chosen PaymentMethodType is handed to the dismiss listener as a
     * Serializable.
     */
    public static final String ARG_PAYMENT_METHOD_TYPE = "ARG_PAYMENT_METHOD_TYPE";

    public PaymentMethodDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.payment_method_title);

        View rootView = inflater.inflate(R.layout.fragment_payment_method, container, false);

        PinnedSectionListView listView = (PinnedSectionListView)rootView.findViewById(android.R.id.list);

        final PaymentMethodAdapter adapter = new PaymentMethodAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SectionedIndex sectionedIndex = adapter.getSectionIndex(position);
                // A position whose index is -1 selects nothing and leaves the dialog open.
                if (sectionedIndex.index != -1) {

                    PaymentMethodType paymentMethodType = null;
                    // Section 0 always yields MANUAL_TRANSFER. In section 1 the child index is
                    // used directly as the position in values(), the same lookup getChildView
                    // uses, so the reported type matches the row that was drawn.
                    if (sectionedIndex.section == 0) {
                        paymentMethodType = PaymentMethodType.MANUAL_TRANSFER;
                    }
                    else {
                        paymentMethodType = PaymentMethodType.values()[sectionedIndex.index];
                    }

                    // The listener receives false together with the bundle for a choice. With no
                    // listener set, the dialog still closes but the choice is not reported.
                    OnDismissListener listener = getOnDismissListener();
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(ARG_PAYMENT_METHOD_TYPE, paymentMethodType);
                        listener.onDismissed(false, bundle);
                    }

                    dismiss();
                }
            }
        });

        return rootView;
    }

    public class PaymentMethodAdapter extends SectionedListAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * No row has an item object; the click handler finds the row through getSectionIndex
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Rows of view type 0 are the ones PinnedSectionListView keeps stuck at the top while
         * scrolling.
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 0;
        }

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getChildCount(int sectionIndex) {
            // Section 0 has one child and section 1 has one fewer than the number of enum values.
            // Any other section index has none.
            switch (sectionIndex) {
                case 0:
                    return 1;
                case 1:
                    return PaymentMethodType.values().length - 1;
                default:
                    return 0;
            }
        }

        @Override
        public View getSectionView(int sectionIndex, View convertView, ViewGroup parent) {
            // Section rows are inflated only when no recycled view is passed in; both sections
            // share one layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_method_section_item_layout, parent, false);
            }

            TextView primaryText = (TextView) convertView.findViewById(R.id.primary_text);
            TextView secondaryText = (TextView) convertView.findViewById(R.id.secondary_text);
            if (sectionIndex == 0) {
                primaryText.setText(R.string.payment_method_pay_to_seller);
            }
            else {
                primaryText.setText(R.string.payment_method_pay_with_snapsell);
            }
            // Both section headers show the same secondary text; only the primary label differs by
            // section.
            secondaryText.setText(R.string.payment_method_learn_more);

            return convertView;
        }

        @Override
        public View getChildView(int sectionIndex, int childIndex, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_method_item_item_layout, parent, false);
            }

            ImageView iconImage = (ImageView) convertView.findViewById(R.id.icon_image);
            TextView primaryText = (TextView) convertView.findViewById(R.id.primary_text);
            // The icon and the label both come from the enum's own drawableID and stringID
            // resource ids.
            if (sectionIndex == 0) {
                iconImage.setImageResource(PaymentMethodType.MANUAL_TRANSFER.drawableID);
                primaryText.setText(PaymentMethodType.MANUAL_TRANSFER.stringID);
            }
            else if (sectionIndex == 1) {
                PaymentMethodType type = PaymentMethodType.values()[childIndex];
                iconImage.setImageResource(type.drawableID);
                primaryText.setText(type.stringID);
            }

            return convertView;
        }

    }

}
