/*
 * Registration form. The validator requires a well-formed email, non-empty fields and a password
 * of at least eight characters. On success it starts SignupTask, which hides the keyboard and
 * shows a progress dialog. The task then posts email, password, username and push ID and parses
 * the reply as an EmailLoginResult, the same type the login uses. A successful result becomes the
 * current user and the host finishes with RESULT_OK. EmailLoginFragment, which opens this screen
 * for result, then finishes too; a failed result shows the server's desc in a toast.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.GoogleCloudMessagingHelper;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.EmailLoginResult;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class EmailSignupFragment extends BaseFragment implements Validator.ValidationListener {

	@Email
	@NotEmpty
	private EditText mEmail;
	/**
	 * Passwords shorter than 8 characters fail with the signup_password_too_short message.
	 */
	@Password(min = 8, messageResId = R.string.signup_password_too_short)
	@NotEmpty
	private EditText mPassword;
	@NotEmpty
	private EditText mUsername;
	private Button mRegister;

	private Validator mValidator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mValidator = new Validator(this);
		mValidator.setValidationListener(this);

		setTitle(R.string.signup_register);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass view is ignored; only the inflated signup layout is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_email_signup, container, false);

		mEmail = (EditText) v.findViewById(R.id.etEmail);
		mEmail.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mPassword = (EditText) v.findViewById(R.id.etPassword);
		mPassword.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mUsername = (EditText) v.findViewById(R.id.etUsername);
		mUsername.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mRegister = (Button) v.findViewById(R.id.btnRegister);

		mRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mValidator.validate();
			}
		});

		return v;
	}

	@Override
	public void onValidationSucceeded() {
		// The arguments must follow the constructor's order: email, username, password.
		SignupTask signupTask = new SignupTask(mEmail.getText().toString(), mUsername.getText().toString(), mPassword.getText().toString());
		signupTask.execute();
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		for (ValidationError error : errors) {
			View view = error.getView();
			String message = error.getCollatedErrorMessage(getActivity());

			// Display error messages
			if (view instanceof EditText) {
				((EditText) view).setError(message);
			} else {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
	}

	protected class SignupTask extends AsyncTask<Void, Void, EmailLoginResult> {
		private ProgressDialog mDialog;
		private String mEmail;
		private String mUsername;
		private String mPassword;

		public SignupTask(String email, String username, String password) {
			mEmail = email;
			mUsername = username;
			mPassword = password;

			// The constructor runs on the UI thread when validation succeeds, so the keyboard
			// closes before the progress dialog appears.
			Utils.hideKeyboard(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(getString(R.string.signup_registering));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected EmailLoginResult doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", mEmail));
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));
			nameValuePairs.add(new BasicNameValuePair("username", mUsername));
			// The same forced push registration ID as at login is sent as "uuid".
			nameValuePairs.add(new BasicNameValuePair("uuid", GoogleCloudMessagingHelper.getInstance().getRegistrationIDForce()));

			EmailLoginResult result = null;
			try {
				HttpPost httpMethod = new HttpPost();
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				String url = String.format("%s%s", "https://www.marketplace.example/api/", "signUpEmail.php");
				String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

				// The result stays null if the entity cannot be encoded or parsing returns null.
				result = EmailLoginResult.parseJSONString(responseBody);
				if (result != null && result.isSuccessful()) {
					// Registration signs the user in directly by storing the returned user, so no
					// separate login is needed.
					SnapSellApplication.instance().setCurrentUser(result.snapSellUser);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final EmailLoginResult result) {
			super.onPostExecute(result);
			// Once the fragment is detached, its activity and the dialog are gone.
			if (!isAdded()) {
				return;
			}
			mDialog.dismiss();

			// A null result only closes the dialog, with no message shown.
			if (result != null) {
				if (!result.isSuccessful()) {
					Toast.makeText(getActivity(), result.desc, Toast.LENGTH_LONG).show();
				} else {
					// RESULT_OK reaches EmailLoginFragment's REQ_SIGN_UP case, which finishes that
					// activity as well, closing both screens.
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		}
	}

}
