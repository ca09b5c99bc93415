/*
 * Lets the signed-in user change their password. The three text fields are checked locally first;
 * then SubmitTask posts the user id, old password and new password as form fields and reads the
 * JSON "status". A status of 1 finishes the host activity with RESULT_OK, and any other status is
 * shown as a wrong password. A missing or unparsable reply is shown as a general failure.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends BaseFragment {

	/**
	 * Bound in onCreateView and read by both verifyFields and the submit handler.
	 */
	TextView mOldPassText;
	TextView mNewPassText;
	TextView mRetypePassText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(R.string.change_password_title);

		View v = inflater.inflate(R.layout.fragment_change_password, container, false);

		mOldPassText = (TextView) v.findViewById(R.id.old_password_text);
		mNewPassText = (TextView) v.findViewById(R.id.new_password_text);
		mRetypePassText = (TextView) v.findViewById(R.id.retype_password_text);
		Button submitButton = (Button) v.findViewById(R.id.submit_button);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null message means the fields passed; otherwise the message is toasted and no
				// request is sent.
				String message = verifyFields();
				if(message != null) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
				else {
					// The user id is read at click time, from whichever user is current at that
					// moment.
					SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
					new SubmitTask(user.id, mOldPassText.getText().toString(), mNewPassText.getText().toString()).execute();
				}
			}
		});

		return v;
	}

	/**
	 * Returns the first failing check in a fixed order: empty old, empty new, then retype
	 * mismatch. For example, old "a", new "b", retype "c" yields the retype message, while an
	 * empty new password is reported before any mismatch.
	 */
	private String verifyFields() {
		String message = null;

		if(Utils.isStringEmpty(mOldPassText.getText().toString())) {
			message = getString(R.string.change_password_verify_old_password);
		}
		else if(Utils.isStringEmpty(mNewPassText.getText().toString())) {
			message = getString(R.string.change_password_verify_new_password);
		}
		else if(!mNewPassText.getText().toString().equals(mRetypePassText.getText().toString())) {
			message = getString(R.string.change_password_verify_retype_new_password);
		}

		return message;
	}

	private class SubmitTask extends AsyncTask<Void, Void, Boolean> {

		private final String mUserID;
		private final String mOldPassword;
		private final String mNewPassword;
		private ProgressDialog mDialog;

		public SubmitTask(String userID, String oldPassword, String newPassword) {
			mUserID = userID;
			mOldPassword = oldPassword;
			mNewPassword = newPassword;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(getString(R.string.change_password_updating_password));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// The result has three states: null for no reply, an encoding error or bad JSON; true
			// for status 1; false for any other status.
			Boolean changed = null;

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
			nameValuePairs.add(new BasicNameValuePair("oldPassword", mOldPassword));
			nameValuePairs.add(new BasicNameValuePair("newPassword", mNewPassword));
			try {
				HttpPost httpMethod = new HttpPost();
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				String url = String.format("%s%s", "https://www.shop.example/app/", "editPersonalInfo.php");
				String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
				if(responseBody != null) {
					Log.d("Test", "Here " + responseBody);
					JSONObject jsonObject = new JSONObject(responseBody);
					// getInt throws JSONException when "status" is absent or not numeric, which
					// leaves the result null.
					changed = jsonObject.getInt("status") == 1;
				}
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			if (mDialog.isShowing()) mDialog.dismiss();

			// The toasts and the finish run only while the fragment is attached to its activity.
			if(isAdded()) {
				if(status == null) {
					Toast.makeText(getActivity(), R.string.change_password_update_failed, Toast.LENGTH_SHORT).show();
				}
				else if(status) {
					Toast.makeText(getActivity(), R.string.change_password_update_succeed, Toast.LENGTH_SHORT).show();

					// Finishes the Activity with Result OK
					Intent data = new Intent();
					// RESULT_OK tells the activity's caller that the change succeeded; the
					// returned intent carries no extras.
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				}
				else {
					// A reply with a status other than 1 is presented to the user as a rejected
					// old password.
					Toast.makeText(getActivity(), R.string.change_password_wrong_password, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
