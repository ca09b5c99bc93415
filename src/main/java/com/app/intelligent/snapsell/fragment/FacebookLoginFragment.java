/*
 * Login screen that signs the user in either by email and password or through a Facebook session,
 * and also offers sign-up and password reset. Email login goes through the Saripaar validator,
 * whose success callback starts LoginTask. A Facebook session that opens, whether the
 * UiLifecycleHelper status callback reports it or onResume finds it already open, starts
 * FetchDataTask. That task reads the Graph "me" user and posts it to the server's Facebook sign-in
 * endpoint. Both tasks store the resulting user in SnapSellApplication, and success in either, or
 * RESULT_OK from the sign-up screen, ends in handleLoginSuccess. The mIsUserProfilePageMode flag,
 * fixed in onCreate, decides whether success swaps this fragment for the profile page or finishes
 * the hosting activity.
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
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Saripaar's ValidationListener so the annotated fields below are checked when the
 * login button calls validate(); the validator reads the EditText fields of this instance, so they
 * must be bound in onCreateView before validation runs.
 */
public class FacebookLoginFragment extends BaseFragment implements Validator.ValidationListener {
	
	/**
	 * Request code passed to launchForResult for EmailSignupFragment and matched in
	 * onActivityResult, so a RESULT_OK from sign-up is handled as a completed login.
	 */
	private static final int REQ_SIGN_UP = 101;
	/**
	 * Read permissions for the Facebook session, built with an instance-initializer block on an
	 * anonymous ArrayList subclass.
	 */
	private static final List<String> PERMISSIONS =  new ArrayList<String>() {
		{
		    add("user_friends");
		    add("public_profile");
		    add("email");
		}
	};
	/**
	 * Argument key read in onCreate; LaunchActivity sets it to false, and when the key or the
	 * whole arguments bundle is missing the fragment falls back to true, which is profile-page
	 * mode.
	 */
	public static final String EXTRA_IS_USER_PROFILE_PAGE_MODE = "extra_is_user_profile_page_mode";
	private Validator mValidator;
	@Email @NotEmpty private EditText mEmailEditText;
	@NotEmpty @Password private EditText mPasswordEditText;
	private TextView mForgotPasswordTextView;
	private TextView mSignUpTextView;
	private Button mLoginButton;
	
	/**
	 * True when this fragment serves as the user's profile tab: it then shows the profile menu
	 * and, on login, replaces itself with UserSelfProfileFragment instead of finishing the
	 * activity.
	 */
	private boolean mIsUserProfilePageMode;
	
    /**
     * Forwards lifecycle calls and activity results to the Facebook SDK, which tracks the active
     * session and reports state changes through callback; each lifecycle override below relays to
     * it.
     */
    private UiLifecycleHelper uiHelper;
    
    /**
     * Status callback handed to uiHelper; every session state change it reports is routed to
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Opens this fragment in its own FragmentContainerActivity in standalone mode, so a successful
     * login finishes that activity and returns to the caller.
     */
    public static void LaunchActivity(Activity activity) {
    	Bundle extras = new Bundle();
    	extras.putBoolean(EXTRA_IS_USER_PROFILE_PAGE_MODE, false);
    	FragmentContainerActivity.launch(activity, FacebookLoginFragment.class, null, extras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // The helper has to exist and receive onCreate before the other overrides run, because
        // onResume, onPause, onDestroy, onSaveInstanceState and onActivityResult all call into it.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        // Profile-page mode is the default both when there are no arguments and when the key is
        // absent; for example, a bundle without the key gives true.
        if (args != null)
        	mIsUserProfilePageMode = args.getBoolean(EXTRA_IS_USER_PROFILE_PAGE_MODE, true);
        else
        	mIsUserProfilePageMode = true;
        
        setTitle(R.string.login_login);
        
        // The validator is created here, but it only reads the EditText fields when validate()
        // runs, by which time onCreateView has bound them.
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_facebook_login, container, false);
    	
    	mEmailEditText = (EditText) v.findViewById(R.id.etEmail);
    	// SRC_IN keeps the shape and alpha of the background drawable and paints it white.
    	mEmailEditText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);    	
		mPasswordEditText = (EditText) v.findViewById(R.id.etPassword);
		mPasswordEditText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    	mForgotPasswordTextView = (TextView) v.findViewById(R.id.tvForgotPassword);
    	mSignUpTextView = (TextView) v.findViewById(R.id.tvSignUp);
    	mLoginButton = (Button) v.findViewById(R.id.btnLogin);
    	
    	mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog gets two string resources and an empty initial value; the text the
				// user enters comes back in the dismiss bundle under ARG_VALUE.
				TextInputDialogFragment fragment = TextInputDialogFragment.newInstance(
						FacebookLoginFragment.this.getString(R.string.login_forgot_password),
						FacebookLoginFragment.this.getString(R.string.transaction_password_email_address), "");
				fragment.setOnDismissListener(new FillScreenDialogFragment.OnDismissListener() {
					@Override
					public void onDismissed(boolean cancel, Bundle bundleData) {
						// Only a dismissal that is not a cancel sends the reset request; the
						// entered address is not checked here, so even an empty string is posted.
						if (cancel == false) {
							String newData = bundleData.getString("ARG_VALUE");
							ForgotPasswordTask task = new ForgotPasswordTask(newData);
							task.execute();
						}
					}
				});
				
				fragment.show(FacebookLoginFragment.this.getFragmentManager(), "TextInputDialogFragment");
			}
		});
    	
    	mSignUpTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Launched for a result so that onActivityResult can treat a successful sign-up as
				// a login.
				FragmentContainerActivity.launchForResult(FacebookLoginFragment.this, EmailSignupFragment.class, null, REQ_SIGN_UP);
			}
		});
    	
    	mLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only starts validation; the login request is sent from onValidationSucceeded,
				// and errors are shown by onValidationFailed.
				FacebookLoginFragment.this.mValidator.validate();
			}
		});
        
        return v;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The settings menu exists only in profile-page mode, so onOptionsItemSelected can see
    	// action_setting only in that mode.
    	if (mIsUserProfilePageMode) {
    		inflater.inflate(R.menu.menu_user_self_profile, menu);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Settings is placed over this fragment in the same container: add plus hide keeps this
    	// fragment and its views alive, and addToBackStack lets Back undo both the add and the
    	// hide.
    	if (item.getItemId() == R.id.action_setting) {
    		Fragment fragment = new SettingFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(this.getId(), fragment);
            transaction.addToBackStack(null);
            transaction.hide(this);
            transaction.commit();
    	}
    	return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a new FetchDataTask on every call that sees an opened state, whether the call comes
     * from the SDK callback or from onResume; closed states lead to no action.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
        	FetchDataTask task = new FetchDataTask(session);
        	task.execute();
        } else if (state.isClosed()) {
            // If the session is closed
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Trigger the state change for an already open or closed session.
        Session session = Session.getActiveSession();
        // Sessions in any state other than opened or closed, such as one still opening, are
        // skipped here and left for the status callback to report.
        if (session != null &&
               (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }

        uiHelper.onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook helper sees every result first so it can complete its own login flow, and
        // only then is the sign-up request code checked.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
		case REQ_SIGN_UP:
			if (resultCode == Activity.RESULT_OK) {
				// handleLoginSuccess reads the current user from SnapSellApplication and does
				// nothing if sign-up left it null.
				handleLoginSuccess();
			}
			break;

		default:
			break;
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
        // Lets the helper store session state in the bundle that a later onCreate passes back to
        // uiHelper.onCreate.
        uiHelper.onSaveInstanceState(outState);
    }

	@Override
	public void onValidationSucceeded() {
		// Runs only after validation passed, so both values read here meet the field annotations.
		LoginTask loginTask = new LoginTask(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
		loginTask.execute();
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
        // Each failing view gets its own message: EditTexts show it inline through setError, and
        // any other view falls back to a long Toast.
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
	
	/**
	 * Common end point of the email, Facebook and sign-up paths. It reads the current user that
	 * those paths stored and changes nothing when that user is null.
	 */
	private void handleLoginSuccess() {
		SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
    	if (user != null) {
    		if (getActivity() != null) {
    			// GoogleCloudMessagingHelper is initialized only while the fragment still has an
    			// activity to pass to it.
    			GoogleCloudMessagingHelper.getInstance().init(getActivity());
    		}
    		
	    	if (mIsUserProfilePageMode) {
	    		// Change to user tab profile page
	        	if (getFragmentManager() != null) {
	        		Fragment fragment = new UserSelfProfileFragment();
	                FragmentTransaction transaction = getFragmentManager().beginTransaction();
	                // Replacing at this fragment's own container id removes the login fragment;
	                // the null check above skips this when the fragment has no fragment manager.
	                transaction.replace(getId(), fragment);
	                transaction.commit();
	                // A user without a transaction password is sent to TransactionPasswordFragment
	                // in a new activity right after the profile swap.
	                if (user.isTransactionPasswordSet == false){
	                	FragmentContainerActivity.launch(getActivity(), TransactionPasswordFragment.class, null, null);
	                }
	            }
	    	} else {
	    		if (getActivity() != null) {
	    			// Standalone mode closes the hosting FragmentContainerActivity; the
	    			// transaction-password screen is then launched from that same activity
	    			// reference.
	    			getActivity().finish();
	    			if (user.isTransactionPasswordSet == false){
	                	FragmentContainerActivity.launch(getActivity(), TransactionPasswordFragment.class, null, null);
	                }
	    		}
	    	}
    	}
	}
	
	/**
	 * Turns an open Facebook session into a server user: doInBackground fetches the Graph "me"
	 * object, posts its fields to the Facebook sign-in endpoint and stores the parsed user, and
	 * onPostExecute goes to handleLoginSuccess or shows a failure Toast.
	 */
	protected class FetchDataTask extends AsyncTask<Integer, Void, SnapSellUser> {
		
		private Session mSession;
		
		public FetchDataTask(Session session) {
			this.mSession = session;
		}
		
    	@Override
        protected void onPreExecute() {
        }
		@Override
		protected SnapSellUser doInBackground(Integer... start) {
			Request request = new Request(mSession, "me");
            
            // executeAndWait blocks until the Graph reply arrives, which is why it runs in
            // doInBackground; if the reply has an error, the server call is skipped and the task
            // returns null.
            Response response = Request.executeAndWait(request);
            if (response.getError() == null) {
                GraphUser user = response.getGraphObjectAs(GraphUser.class);
                
                // Sign In Facebook
                try {
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	                
                	nameValuePairs.add(new BasicNameValuePair("facebookID", user.getId()));
                	nameValuePairs.add(new BasicNameValuePair("name", user.getName()));
                	nameValuePairs.add(new BasicNameValuePair("lastName", user.getLastName()));
                	nameValuePairs.add(new BasicNameValuePair("firstName", user.getFirstName()));
                	// The avatar URL is built from the Facebook id by SnapSellUser and is not
                	// taken from the Graph response.
                	nameValuePairs.add(new BasicNameValuePair("avatarURL", SnapSellUser.facebookProfilePictureUrl(user.getId())));
                	nameValuePairs.add(new BasicNameValuePair("uuid", GoogleCloudMessagingHelper.getInstance().getRegistrationIDForce()));
                	
                	// email and gender are optional Graph properties, so each is added to the form
                	// only when the response contains it.
                	if (user.getProperty("email") != null)
                		nameValuePairs.add(new BasicNameValuePair("email", user.getProperty("email").toString()));
                	if (user.getProperty("gender") != null)
                		nameValuePairs.add(new BasicNameValuePair("gender", user.getProperty("gender").toString()));
                	
                	nameValuePairs.add(new BasicNameValuePair("deviceType", "1"));
                	
                	HttpPost httpMethod = new HttpPost();
                	// Encodes the form as UTF-8; an encoding failure is only logged, and the task
                	// then returns null, which is shown as a failed login.
                	httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                	String url = String.format("%ssignInFacebook.php", "https://www.shopapp.example/api/");
                	String str = Utils.getStringResponseFromUrl(url, httpMethod);
					// Whatever parseJSONString returns becomes both the current user and the task
					// result, and onPostExecute treats any non-null result as success.
					SnapSellUser snapSellUser = SnapSellUser.parseJSONString(str);
					
					SnapSellApplication.instance().setCurrentUser(snapSellUser);
					
					return snapSellUser;
                	
                } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
        	}
			return null;
		}
		
		@Override
        protected void onPostExecute(SnapSellUser result) {
			if (result != null) {
				handleLoginSuccess();
			} else {
				// A Graph error or an encoding failure arrives here as null.
				Toast.makeText(getActivity(), "Login failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Email login: shows a progress dialog, posts email, password and uuid to the email sign-in
	 * endpoint, then either shows the server's description in an alert or goes on to
	 * handleLoginSuccess.
	 */
	protected class LoginTask extends AsyncTask<Void, Void, EmailLoginResult> {
		
		private String mEmail;
		private String mPassword;
		private ProgressDialog mDialog;
		
		public LoginTask(String email, String password) {
			this.mEmail = email;
			this.mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(FacebookLoginFragment.this.getString(R.string.login_loging_in));
			// Non-cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
		@Override
		protected EmailLoginResult doInBackground(Void... params) {
			EmailLoginResult loginResult = null;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", mEmail));        
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));
			nameValuePairs.add(new BasicNameValuePair("uuid", GoogleCloudMessagingHelper.getInstance().getRegistrationIDForce()));
			
			try {
				HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                String url = String.format("%ssignInEmail.php", "https://www.shopapp.example/api/");
				String str = Utils.getStringResponseFromUrl(url, httpMethod);
				loginResult = EmailLoginResult.parseJSONString(str);
				// Only a successful result replaces the current user, so a failed attempt keeps
				// whichever user was set before.
				if (loginResult.isSuccessful())
					SnapSellApplication.instance().setCurrentUser(loginResult.snapSellUser);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Stays null when encoding fails; onPostExecute then only closes the progress dialog
			// and shows no message.
			return loginResult;
		}
		
		@Override
		protected void onPostExecute(final EmailLoginResult loginResult) {
			mDialog.dismiss();
			if (loginResult != null) {
				if (loginResult.isSuccessful() == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
		            // desc carries the server's own failure text, which is shown unchanged.
		            builder.setMessage(loginResult.desc);  
		            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}); 
		            builder.show();
				} else {
					handleLoginSuccess();
				}
			}
		}
	}
	
	/**
	 * Posts the address from the reset dialog to the forgot-password endpoint and returns true
	 * only when the JSON reply has status 1.
	 */
	protected class ForgotPasswordTask extends AsyncTask<Void, Void, Boolean> {
		
		private String mEmail;
		private ProgressDialog mDialog;
		
		public ForgotPasswordTask(String email) {
			this.mEmail = email;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(FacebookLoginFragment.this.getString(R.string.login_loging_in));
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
                String url = String.format("%ssignInForgotPassword.php", "https://www.shopapp.example/api/");
				String str = Utils.getStringResponseFromUrl(url, httpMethod);
				
				JSONObject json = new JSONObject(str);
				// Any other status gives false, as do a reply that is not JSON and one with no
				// status field, since both throw a JSONException that is caught below; false shows
				// the email-not-found Toast.
				if (json.getInt("status") == 1) {
					return true;
				}
				return false;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if (result) {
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
				Toast.makeText(getActivity(), R.string.login_email_not_found, Toast.LENGTH_LONG).show();
			}
		}
	}
}
