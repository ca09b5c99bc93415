package com.app.intelligent.snapsell;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.intelligent.snapsell.fragment.EmailLoginFragment;

import java.util.UUID;

/** The user's part: typing, tapping and the app's own ways in, shared by the job tests. */
final class Flows {

    private Flows() {
    }

    static String newEmail() {
        return UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** The username a test user signs up with: the e-mail's local part. */
    static String name(String email) {
        // This throws if the text holds no '@'. Every address from newEmail has one.
        return email.substring(0, email.indexOf('@'));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // Settling after each tap lets the tap's handlers finish before the test reads the screen.
        activity.findViewById(id).performClick();
        Phone.settle();
    }

    /** Starts what the activity asked for, most recent first, until one of the given type opens. */
    static <T extends Activity> T opened(Activity from, Class<T> type) throws Exception {
        // Each candidate is started from the same activity. The result is null once nothing of the
        // given type is left.
        for (Activity next; (next = Phone.startNext(from)) != null; ) {
            if (type.isInstance(next)) {
                return type.cast(next);
            }
        }
        return null;
    }

    static Fragment fragmentOf(Activity activity) {
        // Only a fragment added under this tag is found, and null otherwise, so the instanceof
        // check in openEmailLogin fails.
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("FragmentContainer");
    }

    /** From the splash screen to the e-mail login screen. */
    static Activity[] openEmailLogin() throws Exception {
        Activity splash = Phone.launch(SplashActivity.class, new Intent());
        click(splash, R.id.btnEmailSignIn);
        Activity login = Phone.startNext(splash);
        assertTrue(fragmentOf(login) instanceof EmailLoginFragment);
        return new Activity[]{splash, login};
    }

    static Activity signUp(String email, String password) throws Exception {
        Activity[] screens = openEmailLogin();
        click(screens[1], R.id.tvSignUp);
        Activity signUp = Phone.startNext(screens[1]);
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.etPassword, password);
        type(signUp, R.id.etUsername, name(email));
        click(signUp, R.id.btnRegister);
        // Results go back only if registering finished the sign-up screen, innermost first:
        // sign-up to login, then login to splash.
        if (signUp.isFinishing()) {
            Phone.returnResult(signUp);
            Phone.returnResult(screens[1]);
        }
        // Unlike signIn, this returns the splash, which newUserMain uses to start the
        // transaction-password form.
        return screens[0];
    }

    static Activity signIn(String email, String password) throws Exception {
        Activity[] screens = openEmailLogin();
        type(screens[1], R.id.etEmail, email);
        type(screens[1], R.id.etPassword, password);
        click(screens[1], R.id.btnLogin);
        if (screens[1].isFinishing()) {
            Phone.returnResult(screens[1]);
        }
        // This returns the login screen, not the splash.
        return screens[1];
    }

    /** A new user signed up through the app's screens, then the main screen as the splash opens it. */
    static Activity newUserMain(String email) throws Exception {
        signUp(email, "secret123");
        return mainFromSplash();
    }

    /** The same, setting the transaction password on the screen the first sign-in opens. */
    static Activity newUserMain(String email, String transactionPassword) throws Exception {
        // The form is the splash's next started activity, so it must be taken before
        // mainFromSplash launches a new splash.
        Activity form = Phone.startNext(signUp(email, "secret123"));
        type(form, R.id.transaction_password_text, transactionPassword);
        type(form, R.id.transaction_confirm_password_text, transactionPassword);
        type(form, R.id.mobile_number_text, "123456789");
        type(form, R.id.email_text, email);
        click(form, R.id.submit_button);
        return mainFromSplash();
    }

    /** The product list as the home tab opens it: a category's tile, or the search for the words. */
    static Activity productList(Activity main, String category, String search) throws Exception {
        Activity home = Phone.openTab(main, 0);
        if (category != null) {
            // This waits 1500 ms on the home tab before looking for the tile; tapText throws if
            // the tile does not show yet.
            Phone.settleFor(1500);
            tapText(home, category);
        } else {
            org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.action_home_search);
            Phone.settle();
        }
        Activity list = Phone.startNext(home);
        // Passing true to setQuery also submits the search.
        if (search != null) {
            ((android.widget.SearchView) org.robolectric.Shadows.shadowOf(list).getOptionsMenu()
                    .findItem(R.id.action_product_list_search).getActionView()).setQuery(search, true);
            Phone.settle();
        }
        return list;
    }

    /** Taps what shows the text: the nearest clickable view holding it. */
    static void tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        // The matched view counts if it is clickable itself; otherwise this climbs to the nearest
        // clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Phone.settle();
    }

    private static View find(View view, String text) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // EditTexts are left out so text the test typed is not taken for a label. The match is
        // exact.
        if (view instanceof android.widget.TextView && !(view instanceof EditText)
                && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            // The search is depth first in child order, so the first match wins.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The main screen as the splash opens it; what else the splash started is left unopened. */
    private static Activity mainFromSplash() throws Exception {
        Activity main = opened(Phone.launch(SplashActivity.class, new Intent()), MainActivity.class);
        // This empties main's queue of started activities, so a later startNext on it sees only
        // what the test triggers.
        org.robolectric.Shadows.shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Signs the user in through the app's login screen, then the main screen as the splash opens it. */
    static Activity mainAs(String email, String password) throws Exception {
        // With the current user cleared, the sign-in starts with no user set, whoever was signed
        // in before.
        SnapSellApplication.instance().setCurrentUser(null);
        signIn(email, password);
        return mainFromSplash();
    }

    /** Searches for the title and opens that product's page. */
    static Activity productPage(Activity main, String title) throws Exception {
        Activity list = productList(main, null, title);
        tapText(list, title);
        return Phone.startNext(list);
    }

    /** Types into the text dialog the activity (or a fragment in it) shows, and taps OK. */
    static void answerTextDialog(Activity activity, String text) {
        // This throws if no fragment with the dialog's tag is found in any manager.
        android.support.v4.app.DialogFragment dialog = textDialog(((AppCompatActivity) activity).getSupportFragmentManager());
        ((EditText) dialog.getView().findViewById(R.id.input_text)).setText(text);
        dialog.getView().findViewById(R.id.ok_button).performClick();
        Phone.settle();
    }

    private static android.support.v4.app.DialogFragment textDialog(android.support.v4.app.FragmentManager manager) {
        // The given manager is searched first, then the child managers of its added fragments,
        // depth first.
        Fragment found = manager.findFragmentByTag("TextInputDialogFragment");
        if (found != null) {
            return (android.support.v4.app.DialogFragment) found;
        }
        for (Fragment fragment : manager.getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                android.support.v4.app.DialogFragment inner = textDialog(fragment.getChildFragmentManager());
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The fragment showing in the activity, the latest one added. */
    static Fragment shown(Activity activity) {
        Fragment shown = null;
        for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            // Later entries overwrite earlier ones, so the last visible fragment wins. The result
            // is null when none is visible.
            if (fragment != null && fragment.isVisible()) {
                shown = fragment;
            }
        }
        return shown;
    }

    /** The list of the fragment showing in the activity. */
    static ListView shownList(Activity activity) {
        // This throws when no fragment is visible.
        return (ListView) shown(activity).getView().findViewById(android.R.id.list);
    }

    /** Types an address into the address form. */
    static void fillAddress(Activity form, String name) {
        type(form, R.id.recipient_name_text, name);
        type(form, R.id.country_code_text, "+60");
        type(form, R.id.contact_number_text, "123456789");
        type(form, R.id.address_1_text, "1 Jalan Mawar");
        type(form, R.id.address_2_text, "Taman Melati");
        type(form, R.id.town_capital_text, "Kuala Lumpur");
        type(form, R.id.state_federal_text, "Wilayah Persekutuan");
        type(form, R.id.postcode_text, "53100");
    }

    /** Every row of the list as screen() writes it, those scrolled out of sight too. */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Each row is built fresh by getView with no recycled view, so rows outside the visible
        // area are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(Phone.text(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    /** The badge of the transactions tab's row ("" when none shows). */
    static String badge(Activity transactions, String row) {
        ListView list = (ListView) transactions.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            // The match is a substring match, and the first row containing the text is used.
            if (Phone.text(view).contains(row)) {
                android.widget.TextView badge = (android.widget.TextView) view.findViewById(R.id.badge_text);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Taps the first row of the list whose view shows the text. */
    static void clickRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (Phone.text(row).contains(text)) {
                // The adapter's own item id is passed, as a real tap would.
                list.performItemClick(row, i, adapter.getItemId(i));
                Phone.settle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
