/*
 * Collects a transaction password, its confirmation, a country code, a mobile number and an email,
 * checks them, and posts them for the current user. The submit button is wired only when a user is
 * signed in. On a non-null response it marks the cached user as having a transaction password,
 * stores the email and combined contact number, saves the user back, and finishes the hosting
 * activity. Otherwise it shows a failure toast.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.SnapSellUser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class TransactionPasswordFragment extends BaseFragment{
	private TextView mPasswordText;
	private TextView mConfirmPasswordText;
	private TextView mCountryCodeText;
	private TextView mMobileNumberText;
	private TextView mEmailText;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(R.string.transaction_password_title);
		View v = inflater.inflate(R.layout.fragment_transaction_password, container, false);
		mPasswordText = (TextView)v.findViewById(R.id.transaction_password_text);
		mConfirmPasswordText = (TextView)v.findViewById(R.id.transaction_confirm_password_text);
		mCountryCodeText = (TextView)v.findViewById(R.id.country_code_text);
		mMobileNumberText = (TextView)v.findViewById(R.id.mobile_number_text);
		mEmailText = (TextView)v.findViewById(R.id.email_text);
		Button submitButton = (Button)v.findViewById(R.id.submit_button);
		
        // set the default country code
        mCountryCodeText.setText("+60");
		
		// Read once when the view is built, and the click handler keeps this instance. With no
		// user the button gets no listener, so taps do nothing.
		final SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
		if (user != null){
			submitButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// verify field data
					String message = verifyFields();
					if (message != null){
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					}
					else{
						// The task takes the field text as it is at click time, so later edits do
						// not affect a request in progress.
						new SetPasswordTask(
								user.id,
								mPasswordText.getText().toString(),
								mEmailText.getText().toString(),
								mCountryCodeText.getText().toString(),
								mMobileNumberText.getText().toString()).execute();
					}
					
				}
			});
		}
		
		return v;
	}
	
	/**
	 * verify the field data, when one data does not match the criteria, return string message
	 * 
	 * @return the error message, or null when all fields are valid
	 */
	private String verifyFields(){
		String message = null;
		
		// Checks run in order and only the first failure is reported: an empty password, then a
		// mismatch with the confirmation, then an empty mobile number, then an empty email. The
		// country code is not checked.
		if (Utils.isStringEmpty(mPasswordText.getText().toString())){
			message = getString(R.string.transaction_password_password_verify);
		}
		else if (!mPasswordText.getText().toString().equals(mConfirmPasswordText.getText().toString())){
			message = getString(R.string.transaction_password_password_match_verify);
		}
		else if (Utils.isStringEmpty(mMobileNumberText.getText().toString())){
			message = getString(R.string.transaction_password_mobile_verify);
		}
		else if (Utils.isStringEmpty(mEmailText.getText().toString())){
			message = getString(R.string.transaction_password_email_verify);
		}
		
		return message;
	}
	
	/**
	 * setup transaction password task, after inputted the required fields
	 */
	private class SetPasswordTask extends AsyncTask<Void, Void, Boolean>{

		private final String mUserID;
		private final String mTransactionPassword;
		private final String mEmail;
		private final String mCountryCode;
		private final String mMobile;
		/**
		 * Created in onPreExecute and not cancelable, so Back cannot dismiss it while the request
		 * runs. onPostExecute dismisses it.
		 */
		private ProgressDialog mDialog;

		public SetPasswordTask(String userID, String transactionPassword, String email, String countryCode, String mobile){
			mUserID = userID;
			mTransactionPassword = transactionPassword;
			mEmail = email;
			mCountryCode = countryCode;
			mMobile = mobile;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(getString(R.string.transaction_password_registering_password));
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("userID",mUserID));
			nameValuePairs.add(new BasicNameValuePair("password",mTransactionPassword));
			nameValuePairs.add(new BasicNameValuePair("email",mEmail));
			nameValuePairs.add(new BasicNameValuePair("countryCode",mCountryCode));
			nameValuePairs.add(new BasicNameValuePair("contact",mMobile));
			
			String responseBody = null;
			try {
				HttpPost httpMethod = new HttpPost();
				// The pairs are form-encoded as UTF-8. The UrlEncodedFormEntity constructor is
				// what can throw UnsupportedEncodingException, which ends the task with false.
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				String url = String.format("%s%s", "https://api.shop-app.example/app/","signInAdvance.php");
				responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
				// Success means only that some body came back; its content is not inspected.
				if (responseBody != null){
					return true;
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean status) {
			// The dialog is dismissed before the toast, and only if it is still showing.
			if (mDialog.isShowing()){
				mDialog.dismiss();
			}

			if (!status){
				// display toast notifying user
				Toast.makeText(getActivity(), R.string.transaction_password_register_failed, Toast.LENGTH_SHORT).show();
			}
			else{
				// display toast notifying user
				Toast.makeText(getActivity(), R.string.transaction_password_register_succeeded, Toast.LENGTH_SHORT).show();
				
				// set the current user to transaction password set true
				SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
				if (user != null){
					user.isTransactionPasswordSet = true;
					user.email = mEmail;
					// The country code and number are joined with no separator, so the stored
					// contact number is the two strings back to back.
					user.contactNumber = String.format("%s%s", mCountryCode,mMobile);
					SnapSellApplication.instance().setCurrentUser(user);
				}
				
				// finish current activity
				getActivity().finish();
			}
		}
	}
}
