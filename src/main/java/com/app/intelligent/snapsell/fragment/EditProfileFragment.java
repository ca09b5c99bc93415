/*
 * Shows the signed-in user's profile and sends the edited email, mobile number and about text to
 * the server. onCreateView fills the views from the user held by SnapSellApplication. Only when
 * such a user exists does it wire the done button to start an UpdateProfileTask. The task shows a
 * progress dialog, posts the fields in the background, then reports the outcome on the UI thread.
 * On success it copies the sent values into the current user, stores that user again and finishes
 * the host activity.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.CountryType;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class EditProfileFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(R.string.edit_profile_title);
		
		View v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		ImageView profileImage = (ImageView)v.findViewById(R.id.profile_picture);
		TextView userNameText = (TextView)v.findViewById(R.id.user_name_text);
		
		final TextView countryCodeText = (TextView)v.findViewById(R.id.country_code_text);
		final TextView mobileText = (TextView)v.findViewById(R.id.mobile_number_text);
		final TextView emailText = (TextView)v.findViewById(R.id.email_text);
		final TextView aboutText = (TextView)v.findViewById(R.id.about_text);
		ImageButton doneButton = (ImageButton)v.findViewById(R.id.done_button);
		
		// The country code label is always Malaysia's caller code, whatever the user's own number
		// is.
		countryCodeText.setText(CountryType.MALAYSIA.countryCallerCode);

		final SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
		// With no signed-in user the fields stay blank and the done button gets no listener, so
		// tapping it does nothing.
		if (user != null) {
			Glide.with(getActivity())
					.load(user.avatarURL)
					.dontAnimate()
					.into(profileImage);
			userNameText.setText(user.username);
			mobileText.setText(user.contactNumber);
			emailText.setText(user.email);
			aboutText.setText(user.shopDescription);
			
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The texts are read when the button is tapped, so the latest edits are sent.
					// The username is displayed but never submitted.
					new UpdateProfileTask(user.id,
										  emailText.getText().toString(),
										  mobileText.getText().toString(),
										  aboutText.getText().toString()).execute();
				}
			});
		}
		
		return v;
	}
	
	/**
	 * The captured values serve twice: as the POST fields and, after success, as the new local
	 * user data, so the local copy matches what was sent.
	 */
	private class UpdateProfileTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private String mUserID;
		private String mEmail;
		private String mMobileNumber;
		private String mAboutMe;

		public UpdateProfileTask(String userID, String email, String mobileNumber, String aboutMe) {
			mUserID = userID;
			mEmail = email;
			mMobileNumber = mobileNumber;
			mAboutMe = aboutMe;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it blocks the screen until onPostExecute
			// dismisses it.
			mDialog = new ProgressDialog(getActivity());
			mDialog.setCancelable(false);
			mDialog.setMessage(getString(R.string.edit_profile_updating));
			mDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
				nameValuePairs.add(new BasicNameValuePair("contact", mMobileNumber));
				nameValuePairs.add(new BasicNameValuePair("email", mEmail));
				nameValuePairs.add(new BasicNameValuePair("aboutMe", mAboutMe));

				HttpPost httpMethod = new HttpPost();
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				String url = String.format("%s%s", "https://www.marketplace.example/api/", "editPersonalInfo.php");
				String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
				// Only the presence of a response body is checked, not its content, so any
				// non-null reply counts as success; a null body or an encoding failure yields
				// false.
				if (responseBody != null) {
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean status) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// getActivity and getString need an attached fragment, so the toast and finish are
			// skipped once the fragment is detached.
			if (isAdded()) {
				if (status) {
					Toast.makeText(getActivity(), getString(R.string.edit_profile_update_succeeded), Toast.LENGTH_SHORT).show();
					SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
					if (user != null) {
						user.contactNumber = mMobileNumber;
						user.email = mEmail;
						user.shopDescription = mAboutMe;
						// The user object was changed in place; passing it to setCurrentUser again
						// hands the updated values back to the application.
						SnapSellApplication.instance().setCurrentUser(user);
					}
					getActivity().finish();
				} else {
					Toast.makeText(getActivity(), getString(R.string.edit_profile_update_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
}
