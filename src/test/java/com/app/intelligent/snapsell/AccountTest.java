/*
 * Robolectric tests that start the app, go through the Settings list on the profile tab and check
 * what the server holds. They cover logging out and in, profile edits, the password change, the
 * address book, help and app information, feedback, and the minimum-version check. settings and
 * fromSettings are the shared steps. Results are read back either by signing in again or from the
 * backend that Phone.boot returns before every test.
 */
package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.clickRow;
import static com.app.intelligent.snapsell.Flows.fillAddress;
import static com.app.intelligent.snapsell.Flows.fragmentOf;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static com.app.intelligent.snapsell.Flows.shown;
import static com.app.intelligent.snapsell.Flows.signIn;
import static com.app.intelligent.snapsell.Flows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ListView;

import com.app.intelligent.snapsell.fragment.AppInformationFragment;
import com.app.intelligent.snapsell.fragment.FacebookLoginFragment;
import com.app.intelligent.snapsell.fragment.HelpViewerFragment;
import com.app.intelligent.snapsell.fragment.SettingFragment;
import com.app.intelligent.snapsell.fragment.UserSelfProfileFragment;
import com.app.intelligent.snapsell.model.SnapSellUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Backend;

/** Settings and account upkeep, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Backend backend;

    @Before
    public void boot() throws Exception {
        // Feedback entries are read from this backend and the minimum version is set on it.
        backend = Phone.boot();
    }

    /** The profile tab with its Settings menu opened. */
    private static Activity settings(Activity main) {
        // After the Settings menu item the test asserts that SettingFragment is shown, so each
        // later step starts from that list.
        Activity profile = Phone.openTab(main, 4);
        shadowOf(profile).clickMenuItem(R.id.action_setting);
        Phone.settle();
        assertTrue(shown(profile) instanceof SettingFragment);
        return profile;
    }

    /** Taps the Settings row and returns the screen it opened. */
    private static Activity fromSettings(Activity profile, String row) throws Exception {
        // Rows are found by their label text. startNext returns the activity that the tap
        // launched.
        clickRow((ListView) shown(profile).getView().findViewById(android.R.id.list), row);
        return Phone.startNext(profile);
    }

    @Test
    public void loggingOutShowsTheLoginGateAndSigningInThereBringsTheProfileBack() throws Exception {
        String email = newEmail();
        Activity profile = settings(newUserMain(email));
        clickRow((ListView) shown(profile).getView().findViewById(android.R.id.list), "Log out");

        // Logging out clears the current user, and the profile tab swaps to the login fragment in
        // place.
        assertNull(SnapSellApplication.instance().getCurrentUser());
        assertTrue(shown(profile) instanceof FacebookLoginFragment);
        shadowOf(profile).clickMenuItem(R.id.action_setting);
        Phone.settle();
        assertTrue(shown(profile) instanceof SettingFragment);
        // Signed out, Settings no longer offers Log out; popping the back stack returns to the
        // login form.
        assertFalse(Phone.screen(profile).contains("Log out"));
        ((AppCompatActivity) profile).getSupportFragmentManager().popBackStack();
        Phone.settle();
        type(profile, R.id.etEmail, email);
        type(profile, R.id.etPassword, "secret123");
        // secret123 is the password newUserMain signs up with, as the password test shows by
        // signing in with it before the change.
        click(profile, R.id.btnLogin);
        assertEquals(email, SnapSellApplication.instance().getCurrentUser().email);
        assertTrue(shown(profile) instanceof UserSelfProfileFragment);
    }

    @Test
    public void anEditedProfileComesBackFromTheServer() throws Exception {
        Activity profile = settings(newUserMain(newEmail()));
        Activity edit = fromSettings(profile, "Edit profile");
        String email = newEmail();
        type(edit, R.id.mobile_number_text, "198765432");
        type(edit, R.id.email_text, email);
        type(edit, R.id.about_text, "Handmade lamps");
        click(edit, R.id.done_button);
        // The edit screen finishes only once the form is accepted.
        assertTrue(edit.isFinishing());

        // Clearing the user and signing in again makes the profile come from the server, not from
        // the edited local copy.
        SnapSellApplication.instance().setCurrentUser(null);
        signIn(email, "secret123");
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        assertEquals("198765432", user.contactNumber);
        assertEquals("Handmade lamps", user.shopDescription);
    }

    @Test
    public void aChangedPasswordNeedsTheOldOneAndReplacesIt() throws Exception {
        String email = newEmail();
        Activity profile = settings(newUserMain(email));
        Activity change = fromSettings(profile, "Change password");
        type(change, R.id.old_password_text, "not-mine1");
        type(change, R.id.new_password_text, "better123");
        type(change, R.id.retype_password_text, "better123");
        click(change, R.id.submit_button);
        // The wrong old password gets a toast and the form stays open, so below only the old
        // password is retyped and the new ones are kept.
        assertEquals(change.getString(R.string.change_password_wrong_password), ShadowToast.getTextOfLatestToast());

        type(change, R.id.old_password_text, "secret123");
        click(change, R.id.submit_button);
        assertEquals(change.getString(R.string.change_password_update_succeed), ShadowToast.getTextOfLatestToast());

        SnapSellApplication.instance().setCurrentUser(null);
        signIn(email, "secret123");
        // After the change the old password no longer signs in, and the current user stays null.
        assertNull(SnapSellApplication.instance().getCurrentUser());
        signIn(email, "better123");
        assertEquals(email, SnapSellApplication.instance().getCurrentUser().email);
    }

    /** The address rows' texts as the list shows them. */
    private static String rows(Activity contacts) {
        return Flows.rows(Flows.shownList(contacts));
    }

    @Test
    public void theAddressBookShowsWhatTheServerHoldsAfterAddingEditingAndDeleting() throws Exception {
        Activity contacts = fromSettings(settings(newUserMain(newEmail())), "Address book");
        for (String name : new String[]{"Ann Lee", "Bob Tan"}) {
            // Each address is added in its own form activity and handed back to the list with
            // returnResult.
            click(contacts, R.id.add_button);
            Activity form = Phone.startNext(contacts);
            fillAddress(form, name);
            click(form, R.id.done_button);
            Phone.returnResult(form);
        }
        assertTrue(rows(contacts).contains("Ann Lee") && rows(contacts).contains("Bob Tan"));

        click(contacts, R.id.add_button);
        Activity incomplete = Phone.startNext(contacts);
        // An empty name leaves the form incomplete: it shows a toast and the form activity stays
        // open.
        fillAddress(incomplete, "");
        click(incomplete, R.id.done_button);
        assertEquals(incomplete.getString(R.string.contacts_form_not_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(incomplete.isFinishing());

        ListView list = (ListView) shown(contacts).getView().findViewById(android.R.id.list);
        // Row views are built straight from the adapter. Positions follow the order of adding, so
        // 1 is Bob Tan and 0, removed below, is Ann Lee; the incomplete form added nothing.
        list.getAdapter().getView(1, null, list).findViewById(R.id.edit_button).performClick();
        Phone.settle();
        Activity form = Phone.startNext(contacts);
        type(form, R.id.recipient_name_text, "Bob Tan Jr");
        click(form, R.id.done_button);
        Phone.returnResult(form);
        assertTrue(rows(contacts).contains("Bob Tan Jr"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.remove_button).performClick();
        Phone.settle();
        // A removal takes effect only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertFalse(rows(contacts).contains("Ann Lee"));
        assertTrue(rows(contacts).contains("Bob Tan Jr"));
    }

    @Test
    public void helpPagesOpenFromTheListAndAppInformationShowsTheVersion() throws Exception {
        Activity profile = settings(newUserMain(newEmail()));
        Activity help = fromSettings(profile, "Help");
        clickRow((ListView) shown(help).getView().findViewById(android.R.id.list), "How to sell");
        assertTrue(shown(help) instanceof HelpViewerFragment);
        String url = shadowOf((WebView) shown(help).getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // The How to sell row loads help page id 2 into the viewer's WebView.
        assertTrue(url.endsWith("helpPage.php?id=2"));

        Activity about = fromSettings(profile, "App information");
        assertTrue(fragmentOf(about) instanceof AppInformationFragment);
        // 1.0 is the version that the minimum-version test treats as current.
        assertTrue(Phone.screen(about).contains("1.0"));
    }

    @Test
    public void feedbackIsStoredAndAnEmptyOneIsRefused() throws Exception {
        Activity feedback = fromSettings(settings(newUserMain(newEmail())), "Feedback");
        type(feedback, R.id.contact_text, "0123456789");
        click(feedback, R.id.submit_button);
        // A contact without feedback text is refused with a toast.
        assertEquals(feedback.getString(R.string.feedback_verify_feedback), ShadowToast.getTextOfLatestToast());

        type(feedback, R.id.feedback_text, "Please add a dark theme");
        click(feedback, R.id.submit_button);
        // The newest feedback entry is the last in the backend's list.
        Map<String, String> last = backend.support().feedback().get(backend.support().feedback().size() - 1);
        assertEquals("Please add a dark theme", last.get("feedback"));
        assertEquals(feedback.getString(R.string.feedback_submit_succeed), ShadowToast.getTextOfLatestToast());
    }

    /** Whether the forced-update dialog is showing. */
    private static boolean updateDemanded(Activity main) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A ProgressDialog is an AlertDialog too, so it is excluded. The update dialog is
            // recognised by its description text.
            if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)
                    && Phone.text(dialog.getWindow().getDecorView()).contains(main.getString(R.string.version_force_update_description))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anOutdatedAppMustUpdateAndACurrentOneIsAskedOnceADay() throws Exception {
        String email = newEmail();
        // A minimum above 1.0 demands an update at start, in a dialog that can't be cancelled.
        backend.accounts().setMinimumVersion("1.1");
        try {
            Activity main = newUserMain(email);
            assertTrue(updateDemanded(main));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.dismiss();

            backend.accounts().setMinimumVersion("1.0");
            main = newUserMain(newEmail());
            // When the app is at the minimum, no update dialog appears.
            assertFalse(updateDemanded(main));

            backend.accounts().setMinimumVersion("1.1");
            // Raising the minimum again for another new user shows no dialog, as the update is
            // asked at most once a day.
            main = newUserMain(newEmail());
            assertFalse(updateDemanded(main));
        } finally {
            // The reset runs in finally, so a failed assertion still leaves the minimum at 1.0.
            backend.accounts().setMinimumVersion("1.0");
        }
    }
}
