/*
 * Lists an order's recipient details as label/value rows. onCreate turns the ContactItem
 * parcelable from the arguments into an ordered list of entries, each pairing a localized label
 * with one field of the contact. RecipientInfoAdapter then renders one row per entry. When no
 * contact is passed, the list stays empty and the screen shows no rows.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.ContactItem;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecipientInfoFragment extends BaseFragment {

    public static final String EXTRA_RECIPIENT_INFO = "recipientInfo";

    private List<Map.Entry<String, String>> mRecipientInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.confirm_order_recipient_info);

        ContactItem contactItem = getArguments().getParcelable(EXTRA_RECIPIENT_INFO);

        // The list is created even without a contact, so getCount always has a list to measure.
        mRecipientInfo = new ArrayList<>();
        if (contactItem != null){
            // Insertion order is display order: name, contact number, three address lines, city,
            // state, postcode, then country.
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_recipient_name), contactItem.name));
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_contact_number), contactItem.contact));
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_address_line_1), contactItem.address1));
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_address_line_2), contactItem.address2));
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_address_line_3), contactItem.address3));
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_town_capital), contactItem.city));
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_state_federal), contactItem.state));
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_postcode), contactItem.postcode));
            // Unlike the other rows, this one dereferences countryType, so the contact must carry
            // a country type.
            mRecipientInfo.add(new AbstractMap.SimpleEntry<>(getString(R.string.contacts_country), contactItem.countryType.countryName));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_recipient_info, container, false);
        ListView listView = (ListView) v.findViewById(R.id.lvList);
        listView.setAdapter(new RecipientInfoAdapter());
        return v;
    }

    private class RecipientInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRecipientInfo.size();
        }

        @Override
        public Object getItem(int position) {
            // getView indexes mRecipientInfo directly and does not go through getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no view to recycle. The two TextViews are
            // looked up again on every call because no holder is kept.
            if(convertView == null)
                convertView = View.inflate(getActivity(), R.layout.cell_recipient_info, null);

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            TextView tvValue = (TextView) convertView.findViewById(R.id.tvValue);

            Map.Entry<String, String> entry = mRecipientInfo.get(position);
            tvTitle.setText(entry.getKey());
            tvValue.setText(entry.getValue());

            return convertView;
        }
    }
}
