/*
 * Form for creating or editing one address-book contact. The mode depends on whether a ContactItem
 * arrives in the arguments. onCreateView binds the text fields and fills them from that item, or
 * from a fresh one. The done button copies every field back into the same item, checks the
 * required fields and starts SubmitDataTask. SubmitDataTask posts the fields to the add or edit
 * endpoint according to the mode. On success it returns the item as the activity result and
 * finishes the activity, which makes ContactsFragment refetch its list. The user id is read once
 * in onCreate and written onto the item at submit time.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ContactItem;
import com.app.intelligent.snapsell.model.CountryType;
import com.app.intelligent.snapsell.model.SnapSellUser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class EditContactsFragment extends BaseFragment {
    /**
     * Same string as ContactsFragment's key, so the item that ContactsFragment parcels is found
     * here and the item sent back is read there.
     */
    public static final String EXTRA_CONTACT_ITEM = "extra_contact_item";

    private TextView mCountryText;
    private TextView mRecipientNameText;
    private TextView mContactNumberText;
    private TextView mCountryCodeText;
    private TextView mAddress1Text;
    private TextView mAddress2Text;
    private TextView mAddress3Text;
    private TextView mTownCapitalText;
    private TextView mStateProvinceText;
    private TextView mPostcodeText;

    /**
     * The contact being edited. The done button writes into this object in place, and the same
     * instance is submitted and returned as the result.
     */
    private ContactItem mContactItem = null;
    /**
     * Stays null if no user was logged in when the fragment was created.
     */
    private String mUserID;
    /**
     * True when an item arrived in the arguments. It selects the title, the progress and failure
     * messages, the endpoint and whether addressID is sent.
     */
    private Boolean mIsEditMode;

    //****************************
    // Life Cycle
    //****************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            mUserID = user.id;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_contacts, container, false);

        mContactItem = getArguments().getParcelable(EXTRA_CONTACT_ITEM);
        if (mContactItem == null) {
            mContactItem = new ContactItem();
            setTitle(R.string.contacts_new_contact_title);
            mIsEditMode = false;
        } else {
            setTitle(R.string.contacts_edit_contact_title);
            mIsEditMode = true;
        }

        // initView must run first because populateData writes into the views it looks up.
        initView(v);
        populateData();

        return v;
    }

    private void initView(View root) {
        mCountryText = (TextView) root.findViewById(R.id.country_text);
        mRecipientNameText = (TextView) root.findViewById(R.id.recipient_name_text);
        mContactNumberText = (TextView) root.findViewById(R.id.contact_number_text);
        mCountryCodeText = (TextView) root.findViewById(R.id.country_code_text);
        mAddress1Text = (TextView) root.findViewById(R.id.address_1_text);
        mAddress2Text = (TextView) root.findViewById(R.id.address_2_text);
        mAddress3Text = (TextView) root.findViewById(R.id.address_3_text);
        mTownCapitalText = (TextView) root.findViewById(R.id.town_capital_text);
        mStateProvinceText = (TextView) root.findViewById(R.id.state_federal_text);
        mPostcodeText = (TextView) root.findViewById(R.id.postcode_text);

        mCountryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<CountryType> countryTypes = new ArrayList<CountryType>(Arrays.asList(CountryType
                        .values()));
                // The array holds every CountryType constant except the last, in enum order. With
                // five constants, for example, indices 0 to 3 are listed. Because the order is
                // kept, the chosen index maps straight back through values().
                String[] countryNames = new String[countryTypes.size() - 1];
                for (int i = 0, lastIndex = countryTypes.size() - 1; i < lastIndex; ++i) {
                    // The list shows the constant's name(), but choosing one fills the country
                    // field with its countryName.
                    countryNames[i] = countryTypes.get(i).name();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.contacts_country);
                builder.setItems(countryNames, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CountryType countryType = CountryType.values()[which];
                        mCountryText.setText(countryType.countryName);
                        // Submit reads this code text, not the country name, to resolve the
                        // country, so the code is what carries the picked country.
                        mCountryCodeText.setText(countryType.countryCallerCode);

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        ImageButton doneButton = (ImageButton) root.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every field is copied into the item before validation, so a failed check still
                // leaves the typed values on mContactItem.
                mContactItem.userID = mUserID;
                // Resolves the country from the caller-code text. verifyFields rejects the form
                // when this yields null.
                mContactItem.countryType = CountryType.newInstanceCode(mCountryCodeText.getText()
                        .toString());
                mContactItem.name = mRecipientNameText.getText().toString();
                mContactItem.contact = mContactNumberText.getText().toString();
                mContactItem.address1 = mAddress1Text.getText().toString();
                mContactItem.address2 = mAddress2Text.getText().toString();
                mContactItem.address3 = mAddress3Text.getText().toString();
                mContactItem.city = mTownCapitalText.getText().toString();
                mContactItem.state = mStateProvinceText.getText().toString();
                mContactItem.postcode = mPostcodeText.getText().toString();

                if (verifyFields()) {
                    // Send the contact to the server to add or update it
                    new SubmitDataTask(mContactItem, mIsEditMode).execute();
                } else {
                    Toast.makeText(getActivity(), R.string.contacts_form_not_complete,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Requires a resolved country and non-empty text in every field except address3. Only
     * emptiness is checked, so a single space passes.
     */
    private boolean verifyFields() {
        return mContactItem.countryType != null && !mContactItem.name.isEmpty()
                && !mContactItem.contact.isEmpty() && !mContactItem.address1.isEmpty()
                && !mContactItem.address2.isEmpty() && !mContactItem.city.isEmpty()
                && !mContactItem.state.isEmpty() && !mContactItem.postcode.isEmpty();
    }

    private void populateData() {
        mCountryText.setText(mContactItem.countryType.countryName);
        mRecipientNameText.setText(mContactItem.name);
        mContactNumberText.setText(mContactItem.contact);
        mCountryCodeText.setText(mContactItem.countryType.countryCallerCode);
        mAddress1Text.setText(mContactItem.address1);
        mAddress2Text.setText(mContactItem.address2);
        mAddress3Text.setText(mContactItem.address3);
        mTownCapitalText.setText(mContactItem.city);
        mStateProvinceText.setText(mContactItem.state);
        mPostcodeText.setText(mContactItem.postcode);
    }

    /**
     * Receives its own reference to the fragment's ContactItem, so the object it posts and returns
     * is the one the form filled.
     */
    private class SubmitDataTask extends AsyncTask<Void, Void, Boolean> {
        private ContactItem mContactItem;
        private Boolean mIsEditMode;
        private ProgressDialog mDialog;

        public SubmitDataTask(ContactItem contactItem, Boolean isEditMode) {
            mContactItem = contactItem;
            mIsEditMode = isEditMode;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setCancelable(false);
            // The message and the failure toast both follow the mode, so an add and an update read
            // differently to the user.
            if (mIsEditMode) {
                mDialog.setMessage(getString(R.string.contacts_updating_contact));
            } else {
                mDialog.setMessage(getString(R.string.contacts_adding_contact));
            }
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userID", mContactItem.userID));
                nameValuePairs.add(new BasicNameValuePair("name",
                        mContactItem.name));
                nameValuePairs.add(new BasicNameValuePair("country",
                        mContactItem.countryType.countryName));
                nameValuePairs.add(new BasicNameValuePair(
                        "contact", mContactItem.contact));
                nameValuePairs.add(new BasicNameValuePair("countryCode",
                        mContactItem.countryType.countryCallerCode));
                nameValuePairs.add(new BasicNameValuePair("address1", mContactItem.address1));
                nameValuePairs.add(new BasicNameValuePair("address2", mContactItem.address2));
                nameValuePairs.add(new BasicNameValuePair("address3", mContactItem.address3));
                nameValuePairs.add(new BasicNameValuePair("city",
                        mContactItem.city));
                nameValuePairs.add(new BasicNameValuePair("state",
                        mContactItem.state));
                nameValuePairs.add(new BasicNameValuePair(
                        "postcode", mContactItem.postcode));
                // addressID is sent only when editing; string concatenation turns the id into
                // text.
                if (mIsEditMode) {
                    nameValuePairs.add(new BasicNameValuePair("addressID", "" + mContactItem.id));
                }

                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // The endpoint is chosen by mode, one path for updates and another for new
                // contacts.
                String url =
                        String.format("%s%s", "https://www.marketplace.example/api/", mIsEditMode
                                ? "addressBookEdit.php" : "addressBookAddNew.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                // Same success rule as deleting: a null body fails, and anything else succeeds.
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
            // The dialog is dismissed before the isAdded check so it never outlives the request.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (isAdded()) {
                if (status) {
                    // Return contact data to calling activity
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_CONTACT_ITEM, mContactItem);
                    data.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    // Finishing the activity delivers RESULT_OK to
                    // ContactsFragment.onActivityResult, which then refetches the list.
                    getActivity().finish();
                } else {
                    // On failure the form stays open with its values intact, so the user can press
                    // done again to retry.
                    if (mIsEditMode) {
                        Toast.makeText(getActivity(), getString(R.string.contacts_update_failed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.contacts_add_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
