/*
 * Exercises account entry from the splash screen: email sign-up and sign-in, the server's error
 * messages, password reset by mail, and the transaction password form. It also covers Facebook
 * sign-in and the automatic entry of a user already stored. Each test boots a Backend whose
 * accounts are read for mail and push ids, and whose Facebook users are seeded. Setting the app's
 * current user to null signs out in memory, which is how a test moves from sign-up to sign-in.
 * After each test any open Facebook Session is closed, so the next test starts with none.
 */
package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.fragmentOf;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.openEmailLogin;
import static com.app.intelligent.snapsell.Flows.opened;
import static com.app.intelligent.snapsell.Flows.signIn;
import static com.app.intelligent.snapsell.Flows.signUp;
import static com.app.intelligent.snapsell.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.app.intelligent.snapsell.fragment.FacebookLoginFragment;
import com.app.intelligent.snapsell.fragment.HomeFragment;
import com.app.intelligent.snapsell.fragment.MessagingFragment;
import com.app.intelligent.snapsell.fragment.AddNewProductFragment;
import com.app.intelligent.snapsell.fragment.TransactionListFragment;
import com.app.intelligent.snapsell.fragment.TransactionPasswordFragment;
import com.app.intelligent.snapsell.fragment.UserSelfProfileFragment;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Backend;

/** Signing up, in and out of trouble, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Read for the accounts' outbox and push ids, and seeded with Facebook users and their tokens.
     */
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
    }

    @After
    public void closeFacebook() {
        // The active Session is static, so it would carry into later tests unless closed and its
        // token cleared.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    @Test
    public void signUpWithEmailOpensTheAppAndAsksForATransactionPassword() throws Exception {
        String email = newEmail();
        // signUp returns the splash it started from. The screens it opens next are taken in order:
        // first the transaction password form, then MainActivity.
        Activity splash = signUp(email, "secret123");

        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        assertEquals(email, user.email);
        assertFalse(user.isTransactionPasswordSet);
        assertTrue(fragmentOf(Phone.startNext(splash)) instanceof TransactionPasswordFragment);
        assertTrue(Phone.startNext(splash) instanceof MainActivity);
    }

    @Test
    public void signUpRefusesATakenEmailAndAShortPassword() throws Exception {
        String email = newEmail();
        signUp(email, "secret123");
        // Clearing the current user lets the same email be signed up again from a signed-out
        // state.
        SnapSellApplication.instance().setCurrentUser(null);

        signUp(email, "secret123");
        // The backend's refusal shows as a toast, and no user is left signed in.
        assertEquals("This e-mail is already registered.", ShadowToast.getTextOfLatestToast());
        assertNull(SnapSellApplication.instance().getCurrentUser());

        // Index 1 of the returned screens is the login screen, whose sign-up link opens the
        // registration form.
        Activity[] screens = openEmailLogin();
        click(screens[1], R.id.tvSignUp);
        Activity signUp = Phone.startNext(screens[1]);
        type(signUp, R.id.etEmail, newEmail());
        type(signUp, R.id.etPassword, "short");
        type(signUp, R.id.etUsername, "bob");
        click(signUp, R.id.btnRegister);
        // A five-character password is refused on the form as a field error, and the form stays
        // open.
        assertEquals(signUp.getString(R.string.signup_password_too_short),
                ((EditText) signUp.findViewById(R.id.etPassword)).getError().toString());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signInWithEmailOpensTheFiveTabsAndAWrongPasswordShowsTheServersWord() throws Exception {
        String email = newEmail();
        signUp(email, "secret123");
        SnapSellApplication.instance().setCurrentUser(null);

        // Empty fields are refused on the login form itself, with an error on the email field.
        Activity login = signIn("", "");
        assertNotNull(((EditText) login.findViewById(R.id.etEmail)).getError());
        assertFalse(login.isFinishing());

        login = signIn(email, "wrong-one");
        // A wrong password shows the server's own message in an alert dialog, and the login stays
        // open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The password is incorrect.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());
        dialog.dismiss();

        // The same login screen is reused. Typing the right password and submitting finishes it.
        type(login, R.id.etPassword, "secret123");
        click(login, R.id.btnLogin);
        assertTrue(login.isFinishing());
        // A fresh splash with the user signed in goes on to MainActivity.
        Activity splash = Phone.launch(SplashActivity.class, new Intent());
        Activity main = opened(splash, MainActivity.class);
        assertNotNull(main);
        // Tabs 0 to 4 host these fragment classes in this order, the indexes the other tests rely
        // on.
        Class<?>[] tabs = {HomeFragment.class, TransactionListFragment.class, AddNewProductFragment.class,
                MessagingFragment.class, UserSelfProfileFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], fragmentOf(Phone.openTab(main, i)).getClass());
        }
        assertTrue(Phone.screen(Phone.openTab(main, 1)).contains("Awaiting payment"));
    }

    @Test
    public void forgotPasswordMailsANewPasswordToAKnownEmailOnly() throws Exception {
        String email = newEmail();
        signUp(email, "secret123");
        SnapSellApplication.instance().setCurrentUser(null);

        // The forgot link opens a TextInputDialogFragment. An unknown email gives a not-found
        // toast.
        Activity login = openEmailLogin()[1];
        click(login, R.id.tvForgotPassword);
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                ((AppCompatActivity) login).getSupportFragmentManager().findFragmentByTag("TextInputDialogFragment");
        ((EditText) dialog.getView().findViewById(R.id.input_text)).setText("nobody@example.com");
        dialog.getView().findViewById(R.id.ok_button).performClick();
        Phone.settle();
        assertEquals(login.getString(R.string.login_email_not_found), ShadowToast.getTextOfLatestToast());

        click(login, R.id.tvForgotPassword);
        // The fragment is looked up again after the second click instead of reusing the earlier
        // reference.
        dialog = (android.support.v4.app.DialogFragment)
                ((AppCompatActivity) login).getSupportFragmentManager().findFragmentByTag("TextInputDialogFragment");
        ((EditText) dialog.getView().findViewById(R.id.input_text)).setText(email);
        dialog.getView().findViewById(R.id.ok_button).performClick();
        Phone.settle();
        // The newest mail in the outbox carries the new password after a fixed prefix. Signing in
        // with the rest of the body proves that password works.
        String mail = backend.accounts().outbox().get(backend.accounts().outbox().size() - 1).body;
        assertTrue(mail.startsWith("Your new password is "));

        signIn(email, mail.substring("Your new password is ".length()));
        assertEquals(email, SnapSellApplication.instance().getCurrentUser().email);
    }

    @Test
    public void theTransactionPasswordAndContactAreStoredAfterTheFirstSignIn() throws Exception {
        String email = newEmail();
        Activity splash = signUp(email, "secret123");
        // The first screen after sign-up is the transaction password form.
        Activity form = Phone.startNext(splash);
        type(form, R.id.transaction_password_text, "246810");
        type(form, R.id.transaction_confirm_password_text, "246810");
        type(form, R.id.mobile_number_text, "123456789");
        type(form, R.id.email_text, email);
        click(form, R.id.submit_button);

        assertTrue(form.isFinishing());
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        assertTrue(user.isTransactionPasswordSet);
        // The mobile number is stored with +60 in front, so 123456789 becomes +60123456789.
        assertEquals("+60123456789", user.contactNumber);
    }

    @Test
    public void facebookSignInFromTheSplashAndFromTheLoginGate() throws Exception {
        // The backend maps token-ann to Facebook user 7001. Opening a session with that token on
        // the splash signs that user in and opens MainActivity.
        backend.facebook().addUser("token-ann", "7001", "Ann", "Lee", "ann.lee@example.com");
        Activity splash = Phone.launch(SplashActivity.class, new Intent());
        Session.openActiveSessionWithAccessToken(splash, AccessToken.createFromExistingAccessToken("token-ann",
                null, null, AccessTokenSource.TEST_USER, Arrays.asList("email")), null);
        Phone.settle();
        assertEquals("7001", SnapSellApplication.instance().getCurrentUser().facebookID);
        assertNotNull(opened(splash, MainActivity.class));

        // Signs out of both Facebook and the app before the second user tries.
        Session.getActiveSession().closeAndClearTokenInformation();
        SnapSellApplication.instance().setCurrentUser(null);
        backend.facebook().addUser("token-bob", "7002", "Bob", "Tan", "bob.tan@example.com");
        // The login gate is FacebookLoginFragment hosted in FragmentContainerActivity, not in
        // profile page mode. A successful sign-in finishes it.
        Intent intent = new Intent(splash, FragmentContainerActivity.class)
                .putExtra(FragmentContainerActivity.ARG_FRAGMENT_CLASS_NAME, FacebookLoginFragment.class.getName())
                .putExtra(FacebookLoginFragment.EXTRA_IS_USER_PROFILE_PAGE_MODE, false);
        Activity gate = Phone.launch(FragmentContainerActivity.class, intent);
        Session.openActiveSessionWithAccessToken(gate, AccessToken.createFromExistingAccessToken("token-bob",
                null, null, AccessTokenSource.TEST_USER, Arrays.asList("email")), null);
        Phone.settle();
        assertEquals("7002", SnapSellApplication.instance().getCurrentUser().facebookID);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aStoredUserSkipsTheLoginAndRegistersThePushId() throws Exception {
        String email = newEmail();
        signUp(email, "secret123");

        // The user from signUp is still stored, so a fresh splash finishes itself and opens
        // MainActivity without a login.
        Activity splash = Phone.launch(SplashActivity.class, new Intent());
        assertTrue(splash.isFinishing());
        assertNotNull(opened(splash, MainActivity.class));
        // Launching also registers a push id for the account, checked here only by its prefix.
        String pushId = backend.accounts().pushIdOf(email);
        assertNotNull(pushId);
        assertTrue(pushId.startsWith("APA91"));
    }
}
