/*
 * Displays the signed-in user's bank account and its review status, and lets the user cancel that
 * account after a confirmation dialog. Confirming runs a CancelTask that posts the user and
 * account IDs to the backend behind a modal progress dialog. On success it shows a toast and pops
 * back-stack entries, how many depending on the account's status; on failure it shows a toast.
 * Without a user or a bank account, the layout stays unfilled and the cancel button has no click
 * handler.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.app.intelligent.snapsell.model.BankAccountReviewStatusType;
import com.app.intelligent.snapsell.model.SnapSellUser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class BankAccountFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setTitle(R.string.bank_account_title);
        View v = inflater.inflate(R.layout.fragment_bank_account, container, false);
        TextView accountNameText = (TextView) v.findViewById(R.id.account_name_text);
        TextView accountNumberText = (TextView) v.findViewById(R.id.account_number_text);
        TextView bankText = (TextView) v.findViewById(R.id.bank_text);
        TextView statusText = (TextView) v.findViewById(R.id.status_text);
        TextView statusMessageText = (TextView) v.findViewById(R.id.status_message_text);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        // All field filling and the cancel handler depend on both the user and the account being
        // present.
        if (user != null && user.bankAccountDic != null) {
            BankAccount account = user.bankAccountDic;
            accountNameText.setText(account.accountName);
            accountNumberText.setText(account.accountNumber);
            bankText.setText(account.bankName);
            statusText.setText(account.status.stringResId);
            // REVIEWING and APPROVED each have their own message; every other status, including
            // REJECTED_CANCELLED, gets the cancel/reject message.
            if (account.status == BankAccountReviewStatusType.REVIEWING) {
                statusMessageText.setText(R.string.bank_account_review_message);
            } else if (account.status == BankAccountReviewStatusType.APPROVED) {
                statusMessageText.setText(R.string.bank_account_verified_message);
            } else {
                statusMessageText.setText(R.string.bank_account_cancel_reject_message);
            }
            // Only an already rejected or cancelled account hides the cancel button; every other
            // status can be cancelled.
            cancelButton.setVisibility(account.status == BankAccountReviewStatusType
                    .REJECTED_CANCELLED ? View.GONE : View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing "no" just closes the dialog, because it has no listener; only "yes"
                    // starts the task.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.bank_account_cancel_confirm)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new CancelTask(user.id, account).execute();
                                        }
                                    })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        }
        return v;
    }

    private class CancelTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog mDialog;

        private String mUserID;
        private BankAccount mBankAccount;

        public CancelTask(String userID, BankAccount bankAccount) {
            mUserID = userID;
            mBankAccount = bankAccount;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be dismissed by the user, which blocks further input
            // until onPostExecute closes it.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.bank_account_cancelling));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // create post data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
            // The request body is form-encoded in UTF-8 with just these two fields.
            nameValuePairs.add(new BasicNameValuePair("bankAccountID", mBankAccount.id));
            try {

                // send to backend
                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                String url = String.format("%s%s", "https://www.shop.example/api/",
                        "bankAccountCancel.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                // Success means only that a response body came back; its content is not inspected.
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
            // The dialog is dismissed before the isAdded check, so it closes even if the fragment
            // has been detached meanwhile.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (isAdded()) {
                if (status) {
                    Toast.makeText(getActivity(), R.string.bank_account_cancel_succeeded,
                            Toast.LENGTH_SHORT).show();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // The status comes from the account captured when the screen was built. For an
                    // approved account, two back-stack entries are popped, but only if at least
                    // two exist; for one under review, one entry is popped. Any other status
                    // leaves the stack unchanged.
                    if (mBankAccount.status == BankAccountReviewStatusType.APPROVED) {
                        if (fm.getBackStackEntryCount() >= 2) {
                            fm.popBackStack();
                            fm.popBackStack();
                        }
                    } else if (mBankAccount.status == BankAccountReviewStatusType.REVIEWING) {
                        if (fm.getBackStackEntryCount() >= 1) {
                            fm.popBackStack();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.bank_account_cancel_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
