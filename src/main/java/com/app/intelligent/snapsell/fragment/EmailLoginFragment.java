/*
 * Email and password sign-in screen that also links to password reset and registration. When login
 * is tapped, the Saripaar validator checks the annotated fields. On success it starts LoginTask,
 * which posts the credentials with the push registration ID, parses an EmailLoginResult and stores
 * a successful user as the current user. The host activity then finishes with RESULT_OK. A
 * forgot-password dialog feeds ForgotPasswordTask, and a sign-up screen opened for result also
 * ends this screen with RESULT_OK when it succeeds. Profile-page mode adds a settings menu that
 * overlays SettingFragment.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.GoogleCloudMessagingHelper;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.EmailLoginResult;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginFragment extends BaseFragment implements Validator.ValidationListener {
	/**
	 * Request code that ties the sign-up launch to its handling in onActivityResult.
	 */
	private static final int REQ_SIGN_UP = 101;
	/**
	 * Argument key for profile-page mode. Missing arguments or a missing key both mean true;
	 * LaunchActivity passes false.
	 */
	public static final String EXTRA_IS_USER_PROFILE_PAGE_MODE = "extra_is_user_profile_page_mode";

	/**
	 * Saripaar reads these annotations during validate(), so the fields must already be bound in
	 * onCreateView before the login button can trigger it.
	 */
	@Email
	@NotEmpty
	private EditText mEmailEditText;
	@NotEmpty
	private EditText mPasswordEditText;
	private TextView mForgotPasswordTextView, mSignUpTextView;
	private Button mLoginButton;
	private Validator mValidator;

	private boolean mIsUserProfilePageMode;

	/**
	 * Opens login as a standalone screen with profile mode off, so no settings menu is inflated.
	 */
	public static void LaunchActivity(Activity act) {
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_IS_USER_PROFILE_PAGE_MODE, false);
		FragmentContainerActivity.launch(act, EmailLoginFragment.class, null, args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null) {
			mIsUserProfilePageMode = args.getBoolean(EXTRA_IS_USER_PROFILE_PAGE_MODE, true);
		} else {
			mIsUserProfilePageMode = true;
		}

		setTitle(R.string.login_login);

		// The validator is built once with this fragment as both the annotated source and the
		// listener for the two validation callbacks below.
		mValidator = new Validator(this);
		mValidator.setValidationListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_email_login, container, false);

		mEmailEditText = (EditText) v.findViewById(R.id.etEmail);
		// SRC_IN tints the field background drawable solid white.
		mEmailEditText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mPasswordEditText = (EditText) v.findViewById(R.id.etPassword);
		mPasswordEditText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mForgotPasswordTextView = (TextView) v.findViewById(R.id.tvForgotPassword);
		mSignUpTextView = (TextView) v.findViewById(R.id.tvSignUp);
		mLoginButton = (Button) v.findViewById(R.id.btnLogin);

		mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextInputDialogFragment frag = TextInputDialogFragment.newInstance(
																getString(R.string.login_forgot_password),
																getString(R.string.transaction_password_email_address),
																"");
				frag.setOnDismissListener(new FillScreenDialogFragment.OnDismissListener() {
					@Override
					public void onDismissed(boolean canceled, Bundle data) {
						// A cancelled dialog starts no request; otherwise the value stored under
						// "ARG_VALUE" is sent as the email to reset.
						if (!canceled) {
							String email = data.getString("ARG_VALUE");
							new ForgotPasswordTask(email).execute();
						}
					}
				});
				frag.show(getFragmentManager(), "TextInputDialogFragment");
			}
		});

		mSignUpTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Launched for result from this fragment, so the sign-up outcome comes back to
				// onActivityResult with REQ_SIGN_UP.
				FragmentContainerActivity.launchForResult(EmailLoginFragment.this,
						EmailSignupFragment.class, null, REQ_SIGN_UP);
			}
		});

		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mValidator.validate();
			}
		});

		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mIsUserProfilePageMode) {
			inflater.inflate(R.menu.menu_user_self_profile, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// SettingFragment is added into this fragment's own container and this one is hidden, not
		// removed. With the back stack entry, Back pops the settings and shows login again.
		if (item.getItemId() == R.id.action_setting) {
			Fragment fragment = new SettingFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
		    ft.add(getId(), fragment);
		    ft.addToBackStack(null);
		    ft.hide(EmailLoginFragment.this);
		    ft.commit();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_SIGN_UP:
				// Any other result code is ignored and the user stays on the login screen.
				if (resultCode == Activity.RESULT_OK) {
					// registration succeeded
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
				break;
			default:
		}
	}

	@Override
	public void onValidationSucceeded() {
		// Called only after every annotated field passes validation.
		LoginTask loginTask = new LoginTask(mEmailEditText.getText().toString(),
										  mPasswordEditText.getText().toString());
		loginTask.execute();
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		// Each error is shown inline when its view is an EditText; any other view gets a long
		// toast with the collated message.
		for (ValidationError error : errors) {
			View view = error.getView();
			String message = error.getCollatedErrorMessage(getActivity());

			if (view instanceof EditText) {
				((EditText) view).setError(message);
			} else {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
	}

	protected class LoginTask extends AsyncTask<Void, Void, EmailLoginResult> {
		private ProgressDialog mDialog;
		private String mEmail;
		private String mPassword;

		public LoginTask(String email, String password) {
			mEmail = email;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(getString(R.string.login_loging_in));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected EmailLoginResult doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", mEmail));
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));
			// The forced push registration ID goes to the server as "uuid".
			nameValuePairs.add(new BasicNameValuePair("uuid", GoogleCloudMessagingHelper.getInstance().getRegistrationIDForce()));

			EmailLoginResult result = null;
			try {
				HttpPost httpMethod = new HttpPost();
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				String url = String.format("%s%s", "https://www.marketplace.example/api/", "signInEmail.php");
				String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
				
				result = EmailLoginResult.parseJSONString(responseBody);
				if (result != null && result.isSuccessful()) {
					// The current user is set on the background thread, before onPostExecute runs,
					// so it is already in place when the activity finishes.
					SnapSellApplication.instance().setCurrentUser(result.snapSellUser);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final EmailLoginResult loginResult) {
			// Once the fragment is detached, its activity and the dialog are gone.
			if (!isAdded()) {
				return;
			}
			mDialog.dismiss();

			// A null result, from an encoding failure or a parse that returned null, closes the
			// dialog and shows nothing.
			if (loginResult != null) {
				if (!loginResult.isSuccessful()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The server's desc text is shown as the reason the login failed.
					builder.setMessage(loginResult.desc);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				} else {
					// RESULT_OK tells whoever launched this screen that a user is now signed in.
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		}
	}
	
	protected class ForgotPasswordTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private String mEmail;
		
		public ForgotPasswordTask(String email) {
			mEmail = email;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = new ProgressDialog(getActivity());
			// Reuses the logging-in message while the reset request runs.
			mDialog.setMessage(getString(R.string.login_loging_in));
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", mEmail));
			
			try {
				HttpPost httpMethod = new HttpPost();
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				String url = String.format("%s%s", "https://www.marketplace.example/api/", "signInForgotPassword.php");
				String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
				if (responseBody == null) {
					return false;
				}
				
				JSONObject jsonObject = new JSONObject(responseBody);
				// getInt throws JSONException if "status" is missing or not numeric; that is
				// caught and returns false. Only status 1 is success.
				int result = jsonObject.getInt("status");
				if (result == 1) { // success
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// Once the fragment is detached, its activity and the dialog are gone.
			if (!isAdded()) {
				return;
			}
			mDialog.dismiss();

			if (success) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.login_reset_password_success);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				// Every failure shows the same email-not-found toast: no body, bad JSON, an
				// encoding error or a status other than 1.
				Toast.makeText(getActivity(), R.string.login_email_not_found, Toast.LENGTH_LONG).show();
			}
		}
	}

}
