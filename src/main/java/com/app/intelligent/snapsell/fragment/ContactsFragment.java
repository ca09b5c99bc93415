/*
 * Shows the current user's saved addresses in a list. The list is fetched from the server when the
 * view is created, on pull-to-refresh, and whenever an add or edit screen returns RESULT_OK.
 * FetchTask runs the GET off the main thread and installs a fresh ContactsAdapter over the parsed
 * items. DeleteDataTask posts a delete and then removes the item from that same adapter without
 * refetching. Both tasks touch the views only after checking isAdded(). Tapping a row hands the
 * ContactItem back to the hosting activity as its result, and each row's edit button opens
 * EditContactsFragment with that item.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ContactItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ContactsFragment extends BaseFragment {
    /**
     * Key under which a ContactItem is parcelled, both in result intents and in the arguments
     * given to EditContactsFragment. It holds the same string as EditContactsFragment's key, so a
     * bundle written by one class is read by the other.
     */
    public static final String EXTRA_CONTACT_ITEM = "extra_contact_item";

    /**
     * Request codes passed to launchForResult. onActivityResult never compares them, so either one
     * followed by RESULT_OK triggers a refetch.
     */
    private static final int REQ_ADD_NEW_CONTACT = 100;
    private static final int REQ_EDIT_CONTACT = 101;

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    /**
     * Placeholder the ListView shows when the adapter is empty. It is attached only after a fetch
     * completes, because FetchTask detaches and hides it while loading.
     */
    private View mEmptyView;

    //****************************
    // Life Cycle
    //****************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v
                .findViewById(R.id.multi_swipe_refresh_layout);

        mEmptyView = v.findViewById(android.R.id.empty);

        mListView = (ListView) v.findViewById(android.R.id.list);
        // At most one row is checked at a time, matching the single item handed back on tap.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Return contact data to calling activity
                ContactItem item = (ContactItem) parent.getAdapter().getItem(position);
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRA_CONTACT_ITEM, item);
                data.putExtras(bundle);
                // Only the result is set and the activity keeps running, so the user can tap again
                // and the last tap wins.
                getActivity().setResult(Activity.RESULT_OK, data);
            }

        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // Lets the pull gesture start from either the list or the empty view, so a refresh is
        // still possible when there are no contacts.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        ImageButton addContactButton = (ImageButton) v.findViewById(R.id.add_button);
        addContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentContainerActivity.launchForResult(ContactsFragment.this,
                        EditContactsFragment.class, null, REQ_ADD_NEW_CONTACT);
            }
        });

        // Runs on every view creation, so returning to this fragment from the back stack also
        // reloads the list.
        initiateRefresh();

        setTitle(R.string.contacts_title);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful add or edit refetches the whole list rather than merging the returned
        // item into the adapter.
        if (resultCode == Activity.RESULT_OK) {
            initiateRefresh();
        }
    }

    /**
     * Nothing is fetched without a logged-in user. The spinner a pull started then stops, and the
     * empty view is not shown.
     */
    private void initiateRefresh() {
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            new FetchTask(user.id).execute();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Holds the user id captured when the task is created, so the query is fixed even if the
     * current user changes mid-request.
     */
    private class FetchTask extends AsyncTask<Void, Void, List<ContactItem>> {
        private String mUserID;

        public FetchTask(String userID) {
            mUserID = userID;
        }

        @Override
        protected void onPreExecute() {
            // The empty view is detached and hidden during loading so that a "no contacts" message
            // is not shown before any data has arrived.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<ContactItem> doInBackground(Void... params) {
            HttpGet httpMethod = new HttpGet();
            String url =
                    String.format("%s%s?userID=%s",
                            "https://www.marketplace.example/api/",
                            "addressBookGet.php",
                            mUserID);
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            // The parsed list becomes the backing list of the new adapter, which uses it directly
            // rather than copying it.
            List<ContactItem> items = ContactItem.parseJsonString(responseBody);

            return items;
        }

        @Override
        protected void onPostExecute(List<ContactItem> result) {
            // A detached fragment drops the result and leaves the views untouched, because they
            // belong to a layout that is no longer shown.
            if (isAdded()) {
                ContactsAdapter adapter = new ContactsAdapter(result);
                mListView.setAdapter(adapter);
                mListView.setEmptyView(mEmptyView);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Wraps the given list by reference, so deleteItem changes what the ListView shows once
     * notifyDataSetChanged is called.
     */
    private class ContactsAdapter extends BaseAdapter {
        private List<ContactItem> mContactItems;

        public ContactsAdapter(List<ContactItem> contactItems) {
            super();
            mContactItems = contactItems;
        }

        @Override
        public int getCount() {
            return mContactItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mContactItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids shift by one for every row after a
            // deleted item.
            return position;
        }

        public void addItem(ContactItem item) {
            mContactItems.add(item);
        }

        /**
         * List.remove drops the first element that equals the item. DeleteDataTask passes an
         * instance taken from this list, so the match holds even under identity equality.
         */
        public boolean deleteItem(ContactItem item) {
            return mContactItems.remove(item);
        }

        /**
         * Matches by id and copies the new values into the existing element in place. It returns
         * false when no element has that id.
         */
        public boolean updateItem(ContactItem item) {
            for (ContactItem i : mContactItems) {
                if (i.id.equals(item.id)) {
                    i.copy(item);
                    return true;
                }
            }

            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is none to recycle, and caches its child views in a
            // ViewHolder tag to avoid repeated lookups.
            if (convertView == null) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.contact_item_layout,
                        parent, false);
                convertView = v;
                convertView.setTag(new ViewHolder(v));
            }

            final ContactItem item = mContactItems.get(position);

            ViewHolder vh = (ViewHolder) convertView.getTag();
            // Row 0 is labelled as the default address, and later rows are numbered by their
            // position. For example, position 2 formats contacts_address_num with 2.
            vh.contactItemName
                    .setText(position == 0 ? getString(R.string.contacts_default_address) : String
                            .format(getString(R.string.contacts_address_num), position));
            vh.recipientName.setText(item.name);
            // Joins the caller code and the number with a dash, so code "60" and number "123" show
            // as "60-123".
            vh.recipientContact.setText(String
                    .format("%s-%s", item.countryType.countryCallerCode, item.contact));
            vh.recipientAddress.setText(item.getFullAddress());

            // Listeners are reset on every bind because a recycled row would otherwise still
            // capture the previous row's item.
            vh.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_CONTACT_ITEM, item);

                    FragmentContainerActivity.launchForResult(ContactsFragment.this,
                            EditContactsFragment.class, bundle, REQ_EDIT_CONTACT);
                }
            });

            vh.removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button shares this listener, but only BUTTON_POSITIVE
                            // acts, so "no" just closes the dialog.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    new DeleteDataTask(item).execute();
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.contacts_delete_confirm)
                            .setPositiveButton(android.R.string.yes, dialogClickListener)
                            .setNegativeButton(android.R.string.no, dialogClickListener).show();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public final ImageButton editButton;
            public final ImageButton removeButton;
            public final TextView contactItemName;
            public final TextView recipientName;
            public final TextView recipientContact;
            public final TextView recipientAddress;

            public ViewHolder(View v) {
                editButton = (ImageButton) v.findViewById(R.id.edit_button);
                removeButton = (ImageButton) v.findViewById(R.id.remove_button);
                contactItemName = (TextView) v.findViewById(R.id.contact_item_name_text);
                recipientName = (TextView) v.findViewById(R.id.recipient_name_text);
                recipientContact = (TextView) v.findViewById(R.id.recipient_contact_text);
                recipientAddress = (TextView) v.findViewById(R.id.recipient_address_text);
            }
        }
    }

    private class DeleteDataTask extends AsyncTask<Void, Void, Boolean> {
        private ContactItem mContactItem;
        private ProgressDialog mDialog;

        public DeleteDataTask(ContactItem item) {
            mContactItem = item;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            // A dialog that cannot be cancelled blocks further taps until the request finishes.
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.contacts_deleting_contact));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userID", mContactItem.userID));
                nameValuePairs.add(new BasicNameValuePair("addressID", mContactItem.id));

                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String url =
                        String.format("%s%s", "https://www.marketplace.example/api/",
                                "addressBookDelete.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                // A null body counts as failure; any non-null body counts as success, whatever it
                // contains.
                if (responseBody == null) {
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The dialog is dismissed before the isAdded check, so it is closed even when the
            // fragment has been detached.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (isAdded()) {
                if (status) {
                    // Uses whichever adapter the latest fetch installed. If a refresh replaced it
                    // in the meantime, the item is removed only if the new list holds an element
                    // equal to it.
                    ContactsAdapter adapter = (ContactsAdapter) mListView.getAdapter();
                    adapter.deleteItem(mContactItem);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.contacts_delete_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
