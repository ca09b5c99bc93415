/*
 * Shows the couriers in a spinner and prefills the order's current courier and code from the
 * arguments. When a tracking code has been typed, a background task posts the order id, courier id
 * and code. Only a response whose JSON status is 1 counts as success; the activity then finishes
 * with the result. Any other outcome leaves the screen open with a toast. mCompanies is shared by
 * the spinner setup and the submit click, so a spinner position indexes straight into it.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ShippingCompanyType;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The seller enters how an order was shipped: the courier and the tracking code. The server
 * stores them and marks the order shipped; the caller gets RESULT_OK with "order_shop_id",
 * "shipping_company_type" and "shipping_code".
 */
public class ShippingDetailsFragment extends BaseFragment {

    /**
     * Kept in a field because the background task posts it and the result intent returns it.
     */
    private String mOrderShopID;
    /**
     * Spinner position i shows mCompanies[i]; the submit click reads the chosen courier back by
     * that same index.
     */
    private ShippingCompanyType[] mCompanies;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.shipping_details_title);
        Bundle bundle = getArguments();
        mOrderShopID = bundle.getString("order_shop_id");
        ShippingCompanyType current = (ShippingCompanyType) bundle.getSerializable("shipping_company_type");

        View v = inflater.inflate(R.layout.fragment_shipping_details, container, false);
        final Spinner companySpinner = (Spinner) v.findViewById(R.id.shipping_company_spinner);
        final EditText codeText = (EditText) v.findViewById(R.id.shipping_code_text);
        Button submitButton = (Button) v.findViewById(R.id.submit_button);

        // Every courier but NOT_SET, which is the first constant.
        ShippingCompanyType[] all = ShippingCompanyType.values();
        // Drops index 0. For example, five constants give a four-slot array holding constants 1 to
        // 4.
        mCompanies = new ShippingCompanyType[all.length - 1];
        System.arraycopy(all, 1, mCompanies, 0, mCompanies.length);
        List<String> names = new ArrayList<String>();
        // Stays at the first courier when the current one is NOT_SET or missing, since neither
        // matches a copied entry.
        int selected = 0;
        for (int i = 0; i < mCompanies.length; i++) {
            names.add(getString(mCompanies[i].nameId));
            if (mCompanies[i] == current) {
                selected = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpinner.setAdapter(adapter);
        companySpinner.setSelection(selected);
        codeText.setText(bundle.getString("shipping_code"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed before the emptiness check, so a code of only spaces is treated as
                // empty.
                String code = codeText.getText().toString().trim();
                if (Utils.isStringEmpty(code)) {
                    Toast.makeText(getActivity(), R.string.shipping_details_verify_code, Toast.LENGTH_SHORT).show();
                } else {
                    new SubmitTask(mCompanies[companySpinner.getSelectedItemPosition()], code).execute();
                }
            }
        });
        return v;
    }

    private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
        private final ShippingCompanyType mCompany;
        private final String mCode;
        private ProgressDialog mDialog;

        SubmitTask(ShippingCompanyType company, String code) {
            mCompany = company;
            mCode = code;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            // Not cancelable, so the user can't dismiss it while the request runs; onPostExecute
            // closes it.
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.shipping_details_submitting));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("orderShopID", mOrderShopID));
            // The server receives the courier's numeric id, not its display name.
            nameValuePairs.add(new BasicNameValuePair("shippingCompanyID", "" + mCompany.id));
            nameValuePairs.add(new BasicNameValuePair("shippingCode", mCode));
            HttpPost httpMethod = new HttpPost();
            try {
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            String url = String.format("%s%s", "https://www.marketplace.example/api/", "orderShipOutRegister.php");
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            // Only a JSON status of 1 is success. A null body, malformed JSON or an encoding
            // failure all give false, which shows the failure toast.
            try {
                return responseBody != null && new JSONObject(responseBody).getInt("status") == 1;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Dismissed before the isAdded check, so the dialog closes even when the fragment has
            // since been detached.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Skips all UI work once the fragment is detached and has no activity to report to.
            if (isAdded()) {
                if (status) {
                    Intent data = new Intent();
                    data.putExtra("order_shop_id", mOrderShopID);
                    // The courier goes back as the enum itself, the same Serializable form it
                    // arrived in as an argument.
                    data.putExtra("shipping_company_type", mCompany);
                    data.putExtra("shipping_code", mCode);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.shipping_details_submit_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
