/*
 * Entry screen that either sends an already signed-in user straight on or offers two login paths.
 * Facebook login is driven by the SDK's UiLifecycleHelper, which must receive each lifecycle call
 * and activity result. When its session opens, FetchDataTask fetches the profile, signs in to the
 * app's server and stores the returned user. Email login runs EmailLoginFragment in
 * FragmentContainerActivity for a result. Both paths end in handleLoginSuccess, which opens
 * MainActivity, finishes this screen and, if needed, asks for a transaction password.
 */
package com.app.intelligent.snapsell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.intelligent.snapsell.fragment.EmailLoginFragment;
import com.app.intelligent.snapsell.fragment.TransactionPasswordFragment;
import com.app.intelligent.snapsell.misc.GoogleCloudMessagingHelper;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class SplashActivity extends Activity {

	/**
	 * Read permissions requested by the login button; the email is only sent to the server when
	 * the profile returns it.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>() {
		{
			add("user_friends");
			add("public_profile");
			add("email");
		}
	};

	private LinearLayout mLoginLayout;
	private static final int REQ_SIGN_IN = 101;
	private UiLifecycleHelper uiHelper;
	private Activity mActivity;
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		mActivity = this;

		// Created before any other helper call; each lifecycle method below forwards to it so that
		// session state changes reach the callback.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		LoginButton authButton = (LoginButton) findViewById(R.id.btnFbLogin);
		authButton.setReadPermissions(PERMISSIONS);

		mLoginLayout = (LinearLayout) findViewById(R.id.llLogin);

		final Button emailLogin = (Button) findViewById(R.id.btnEmailSignIn);
		emailLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentContainerActivity.launchForResult(mActivity, EmailLoginFragment.class, null, REQ_SIGN_IN);
			}
		});

		// A stored user skips the login buttons entirely; otherwise the buttons slide in with an
		// animation.
		if (SnapSellApplication.instance().isLoggedIn()) {
			mLoginLayout.setVisibility(View.INVISIBLE);
			handleLoginSuccess();
		} else {
			mLoginLayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.up_from_bottom);
			mLoginLayout.startAnimation(animation);
		}
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper gets every result first, so a Facebook login result can update the session;
		// REQ_SIGN_IN then covers the email path.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_SIGN_IN: {
			// Only RESULT_OK counts; a cancelled email login leaves the splash buttons showing.
			if (resultCode == RESULT_OK)
				handleLoginSuccess();
			break;
		}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Each transition to an opened session starts a new sign-in task, and closed sessions are
		// ignored.
		if (state.isOpened()) {
			new FetchDataTask(session).execute();
		} else if (state.isClosed()) {

		}
	}

	/*
	 * Handle after user login/signup successfully
	 */
	private void handleLoginSuccess() {
		SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
		if (user != null) {
			// Registers for push messages before leaving; MainActivity then opens and this screen
			// finishes, so Back cannot return to it.
			GoogleCloudMessagingHelper.getInstance().init(this);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}

		// Launched after MainActivity, so the transaction password screen appears on top of it.
		if (!user.isTransactionPasswordSet)
			FragmentContainerActivity.launch(this, TransactionPasswordFragment.class, null, null);
	}

	/*
	 * Task to sign in to the server with the Facebook profile
	 */
	protected class FetchDataTask extends AsyncTask<Integer, Void, SnapSellUser> {
		private Session mSession;
		private ProgressDialog mDialog;

		public FetchDataTask(Session session) {
			mSession = session;
		}

		@Override
		protected void onPreExecute() {
			// Hides the buttons and shows a non-cancelable progress dialog for the length of the
			// sign-in.
			mLoginLayout.setVisibility(View.INVISIBLE);
			mDialog = new ProgressDialog(mActivity);
			mDialog.setMessage(getString(R.string.login_loging_in));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		/**
		 * Runs off the UI thread. It makes a blocking Graph request for the current user, then
		 * sends a form POST to the server's sign-in endpoint with the profile fields, the push
		 * registration id and a device type. The parsed user is stored in the application before
		 * returning. Null is returned when the Graph request reports an error or the form cannot
		 * be encoded.
		 */
		@Override
		protected SnapSellUser doInBackground(Integer... start) {
			Request request = new Request(mSession, "me");

			Response response = Request.executeAndWait(request);

			if (response.getError() == null) {
				GraphUser user = response.getGraphObjectAs(GraphUser.class);
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<>();
					nameValuePairs.add(new BasicNameValuePair("facebookID", user.getId()));
					nameValuePairs.add(new BasicNameValuePair("name", user.getName()));
					nameValuePairs.add(new BasicNameValuePair("lastName", user.getLastName()));
					nameValuePairs.add(new BasicNameValuePair("firstName", user.getFirstName()));
					nameValuePairs.add(new BasicNameValuePair("avatarURL", SnapSellUser.facebookProfilePictureUrl(user.getId())));
					nameValuePairs.add(new BasicNameValuePair("uuid",
							GoogleCloudMessagingHelper.getInstance().getRegistrationIDForce()));

					// Email and gender are optional in the Graph result and are only sent when
					// present.
					if (user.getProperty("email") != null)
						nameValuePairs.add(new BasicNameValuePair("email", user.getProperty("email").toString()));
					if (user.getProperty("gender") != null)
						nameValuePairs.add(new BasicNameValuePair("gender", user.getProperty("gender").toString()));

					nameValuePairs.add(new BasicNameValuePair("deviceType", "1"));
					HttpPost httpMethod = new HttpPost();
					httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					// Joins the API base address with the sign-in endpoint name.
					String url = String.format("%ssignInFacebook.php", "https://www.marketplace.example/api/");
					String stringResponse = Utils.getStringResponseFromUrl(url, httpMethod);
					SnapSellUser apiUser = SnapSellUser.parseJSONString(stringResponse);

					SnapSellApplication.instance().setCurrentUser(apiUser);
					return apiUser;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(SnapSellUser result) {
			// On failure the buttons come back with a toast, so the user can retry.
			mDialog.dismiss();
			if (result != null)
				handleLoginSuccess();
			else {
				mLoginLayout.setVisibility(View.VISIBLE);
				Toast.makeText(mActivity, "Login failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
