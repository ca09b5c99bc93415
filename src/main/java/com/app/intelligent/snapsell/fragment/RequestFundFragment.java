/*
 * Lets the signed-in user request a withdrawal to the bank account stored on their profile.
 * onCreateView fills in the bank details and available balance from the current user. Only when
 * that user has a bank account does it wire up two clicks. One opens BankAccountFragment over this
 * fragment; the other validates the amount and transaction password with verifyFields and starts
 * RequestFundTask. The task posts the user ID, bank account ID, amount and password as a form,
 * then maps the JSON reply to failure, success (which pops the back stack) or a wrong password.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.BankAccount;
import com.app.intelligent.snapsell.model.SnapSellUser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFundFragment extends BaseFragment {

    private TextView mAmountText;
    private TextView mPasswordText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.request_fund_title);
        View v = inflater.inflate(R.layout.fragment_request_fund, container, false);
        TextView bankNameText = (TextView) v.findViewById(R.id.bank_name_text);
        TextView accountNameText = (TextView) v.findViewById(R.id.account_name_text);
        TextView accountNumberText = (TextView) v.findViewById(R.id.account_number_text);
        TextView availableFundText = (TextView) v.findViewById(R.id.available_fund_text);
        TextView currencyText = (TextView) v.findViewById(R.id.currency_text);

        mAmountText = (TextView) v.findViewById(R.id.amount_text);
        mPasswordText = (TextView) v.findViewById(R.id.transaction_password_text);
        View bankAccInfoItem = v.findViewById(R.id.bank_account_info_item);
        Button submitButton = (Button) v.findViewById(R.id.submit_button);

        final SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        // Without a current user or a bank account, the labels keep their layout text and neither
        // view gets a click listener, so taps do nothing.
        if (user != null && user.bankAccountDic != null) {
            final BankAccount account = user.bankAccountDic;
            accountNameText.setText(account.accountName);
            accountNumberText.setText(account.accountNumber);
            bankNameText.setText(account.bankName);
            currencyText.setText(R.string.currency_label);
            // The resource string is formatted with two arguments: the available balance and the
            // currency label.
            availableFundText.setText(getString(R.string.request_fund_available_amount, user.availableBalance, getString(R.string.currency_label)));

            bankAccInfoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new BankAccountFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The bank account screen goes into this fragment's own container, and this
                    // fragment is hidden rather than removed. Pressing Back therefore pops the
                    // transaction and shows this form again with the typed amount and password
                    // still in place.
                    transaction.add(getId(), fragment);
                    transaction.addToBackStack(null);
                    transaction.hide(RequestFundFragment.this);
                    transaction.commit();
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = verifyFields();
                    if (message != null) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        // verifyFields returns null only after this same text parsed successfully,
                        // so parseDouble does not throw here.
                        double amount = Double.parseDouble(mAmountText.getText().toString());
                        // user and account are the values captured when the view was created, not
                        // re-read at submit time.
                        new RequestFundTask(user.id, mPasswordText.getText().toString(), account.id, amount).execute();
                    }
                }
            });
        }
        return v;
    }

    /**
     * Returns the message of the first failing check, or null when all pass. The checks run in
     * order: empty amount, then unparsable or negative amount, then amount above the balance, then
     * empty password. For example, "50" with a balance of 30 gives the exceed-balance message,
     * while "0" passes.
     */
    private String verifyFields() {
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        String message = null;

        if (Utils.isStringEmpty(mAmountText.getText().toString())) {
            message = getString(R.string.request_fund_verify_amount_empty);
        } else {
            try {
                double amount = Double.parseDouble(mAmountText.getText().toString());
                if (amount < 0) {
                    message = getString(R.string.request_fund_verify_amount_format);
                } else if (amount > user.availableBalance) {
                    message = getString(R.string.request_fund_verify_amount_exceed_balance);
                }
            } catch (NumberFormatException e) {
                message = getString(R.string.request_fund_verify_amount_format);
            }

            // The password is checked only once the amount is valid, so at most one message is
            // shown per attempt.
            if (message == null && Utils.isStringEmpty(mPasswordText.getText().toString())) {
                message = getString(R.string.request_fund_verify_password_empty);
            }
        }
        return message;
    }

    private class RequestFundTask extends AsyncTask<Void, Void, Boolean> {
        private final String mUserID;
        private final String mTransactionPassword;
        private final String mBankAccountID;
        private final double mAmount;
        private ProgressDialog mDialog;

        public RequestFundTask(String userID, String transactionPassword, String bankAccountID, double amount) {
            mUserID = userID;
            mTransactionPassword = transactionPassword;
            mBankAccountID = bankAccountID;
            mAmount = amount;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.request_fund_requesting_fund));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A Boolean rather than a boolean, so null can mean "no answer". It stays null when
            // the response is null or form encoding or JSON parsing fails, and onPostExecute shows
            // the generic failure toast for null.
            Boolean result = null;

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
            nameValuePairs.add(new BasicNameValuePair("bankAccountID", mBankAccountID));
            // Two decimals with a point whatever the device's language. For example, 12.5 is sent
            // as "12.50".
            nameValuePairs.add(new BasicNameValuePair("amount", String.format(Locale.US, "%.2f", mAmount)));
            nameValuePairs.add(new BasicNameValuePair("transactionPassword", mTransactionPassword));
            try {
                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                String url = String.format("%s%s", "https://www.shop.example/api/", "withdrawFundRequest.php");

                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                if (responseBody != null) {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // Any non-zero status is success, and zero is reported as a wrong transaction
                    // password; for example, {"status":1} yields true.
                    result = (jsonObject.getInt("status") != 0);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The dialog created in onPreExecute is dismissed before one of the three outcome
            // toasts is shown.
            if (mDialog.isShowing())
                mDialog.dismiss();

            if (status == null)
                Toast.makeText(getActivity(), R.string.request_fund_request_failed, Toast.LENGTH_SHORT).show();
            else if (status) {
                Toast.makeText(getActivity(), R.string.request_fund_request_succeed, Toast.LENGTH_SHORT).show();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Pops only when there is a back-stack entry, returning to the previous screen
                // after a successful request.
                if (fm.getBackStackEntryCount() >= 1)
                    fm.popBackStack();
            } else
                Toast.makeText(getActivity(), R.string.request_fund_transaction_password_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
