/*
 * Drives the app's screens under Robolectric against a fresh in-process backend, checking the
 * seller's fund balance, its history, bank account registration and withdrawals. Each test sets up
 * users and orders through Flows, CheckoutTest and ProductForm, then reopens the balance screen
 * from the transactions tab through a fresh sign-in with Flows.mainAs, so each check reads state
 * saved earlier rather than what one screen holds. Withdrawing needs a transaction password, set
 * at first sign-in by newUserMain(email, password) or by the backend, and a bank account that the
 * backend has approved.
 */
package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static com.app.intelligent.snapsell.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** The fund balance, its history, the bank account and withdrawals, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FundsTest {
    /**
     * Replaced before every test by boot, so no users, products or funds carry over between tests.
     */
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
    }

    /** The seller's fund balance screen, opened from the transactions tab. */
    private static Activity balance(Activity main) {
        return SellingTest.buyRow(main, "Account balance");
    }

    /** Taps the balance screen's row (1 history, 2 withdrawal, 3 withdrawal history). */
    private static void row(Activity balance, int position) {
        ListView list = Flows.shownList(balance);
        // The row's position also serves as its item id; the row view is built fresh from the
        // adapter rather than taken from the screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Phone.settle();
    }

    @Test
    public void theBalanceAndItsHistoryShowTheSettlementAndThePayment() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        // The account called buyer lists the Tea tin, so the account called seller pays for it
        // below from its fund balance.
        ProductForm.list(Phone.openTab(newUserMain(buyer), 2), "Tea tin", 20, 3, ProductForm.ELECTRONICS);
        CheckoutTest.settledSeller(backend, seller, buyer, "Oil lamp");
        Activity main = Flows.mainAs(seller, "secret123");
        Activity pay = CheckoutTest.payNow(CheckoutTest.buy(main, "Fund balance", "Tea tin"));
        Flows.type(pay, R.id.transaction_password_text, "135790");
        click(pay, R.id.pay_button);

        Activity balance = balance(main);
        // 67.25 is the 90.25 settlement less the 23.00 payment, the two entries the history must
        // list.
        assertTrue(Phone.text(shown(balance).getView()).contains("user_fund_balance_text: RM 67.25"));
        row(balance, 1);
        // Opens the history screen that the row tap asked for; rows() renders every adapter row,
        // including those scrolled out of view.
        String history = Flows.rows((ListView) Phone.startNext(balance).findViewById(android.R.id.list));
        assertTrue(history, history.contains("Settlement") && history.contains("90.25") && history.contains("Payment") && history.contains("23.00"));
    }

    /** Adds a gallery photo through the grid's trailing Add cell. */
    private static void attach(Activity form, int grid) throws Exception {
        GridView cells = (GridView) form.findViewById(grid);
        // The Add cell is the adapter's last item, so count - 1 reaches it whatever number of
        // photos the grid already holds.
        cells.getAdapter().getView(cells.getAdapter().getCount() - 1, null, cells).performClick();
        Phone.settle();
        // Item 1 of the chooser dialog is the gallery choice; the gallery pick is then answered
        // directly with a photo URI and RESULT_OK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.settle();
        Intent pick = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ProductForm.photo(0x99aacc)));
        Phone.settle();
    }


    /** Fills the bank account form: the first bank, number, name, password and both attachments, then submits. */
    private static void fillAccount(Activity form) throws Exception {
        click(form, R.id.bank_type_item);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Flows.type(form, R.id.account_number_text, "1122334455");
        Flows.type(form, R.id.account_name_text, "Ann Lee");
        Flows.type(form, R.id.transaction_password_text, "135790");
        click(form, R.id.submit_button);
        // The first submit, before any attachment, has to stop at the bank statement check,
        // showing that the attachments are checked after the typed fields.
        assertEquals(form.getString(R.string.bank_account_verify_statement_attachment), ShadowToast.getTextOfLatestToast());
        attach(form, R.id.bank_statement_gridview);
        attach(form, R.id.nric_gridview);
        click(form, R.id.submit_button);
        // The form finishes only once both attachments are present and the submit is accepted.
        assertTrue(form.isFinishing());
    }

    /** The withdrawal row of a new user's balance screen, opening the bank account form. */
    private static Activity accountForm(Activity main) throws Exception {
        Activity balance = balance(main);
        row(balance, 2);
        click(balance, R.id.register_button);
        return Phone.startNext(balance);
    }

    @Test
    public void aBankAccountIsRegisteredForReviewAndCanBeCancelled() throws Exception {
        String seller = newEmail();
        // The transaction password set at first sign-in is the same one fillAccount types, so the
        // form accepts it.
        Activity form = accountForm(newUserMain(seller, "135790"));
        click(form, R.id.submit_button);
        // Submitting the empty form is refused first for having no bank chosen.
        assertEquals(form.getString(R.string.bank_account_verify_bank), ShadowToast.getTextOfLatestToast());
        fillAccount(form);

        // A new sign-in reloads the balance screen, so the review state shown comes from what the
        // submit saved.
        Activity balance = balance(Flows.mainAs(seller, "secret123"));
        row(balance, 2);
        String account = Phone.text(shown(balance).getView());
        assertTrue(account, account.contains("1122334455") && account.contains(balance.getString(R.string.bank_account_review_message)));
        shown(balance).getView().findViewById(R.id.cancel_button).performClick();
        Phone.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(balance.getString(R.string.bank_account_cancel_succeeded), ShadowToast.getTextOfLatestToast());
        balance = balance(Flows.mainAs(seller, "secret123"));
        row(balance, 2);
        // After cancelling, the withdrawal row shows the register button again instead of the
        // account under review.
        assertTrue(shown(balance).getView().findViewById(R.id.register_button) != null);
    }

    @Test
    public void aWithdrawalNeedsThePasswordAndTheBalanceThenShowsInTheHistory() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        newUserMain(buyer);
        CheckoutTest.settledSeller(backend, seller, buyer, "Iron kettle");
        fillAccount(accountForm(Flows.mainAs(seller, "secret123")));
        // Approval on the backend is what makes row 2 show the withdrawal request form rather than
        // the review message.
        backend.funds().approveBankAccount(seller);

        Activity balance = balance(Flows.mainAs(seller, "secret123"));
        row(balance, 2);
        View request = shown(balance).getView();
        ((android.widget.TextView) request.findViewById(R.id.amount_text)).setText("100");
        ((android.widget.TextView) request.findViewById(R.id.transaction_password_text)).setText("135790");
        request.findViewById(R.id.submit_button).performClick();
        Phone.settle();
        // 100 is refused because the balance is 90.25, as the 40.25 left after withdrawing 50
        // shows below.
        assertEquals(balance.getString(R.string.request_fund_verify_amount_exceed_balance), ShadowToast.getTextOfLatestToast());
        ((android.widget.TextView) request.findViewById(R.id.amount_text)).setText("50");
        ((android.widget.TextView) request.findViewById(R.id.transaction_password_text)).setText("000000");
        request.findViewById(R.id.submit_button).performClick();
        Phone.settle();
        // A valid amount with the wrong password is refused by the password check.
        assertEquals(balance.getString(R.string.request_fund_transaction_password_wrong), ShadowToast.getTextOfLatestToast());
        ((android.widget.TextView) request.findViewById(R.id.transaction_password_text)).setText("135790");
        java.util.Locale phoneLanguage = java.util.Locale.getDefault();
        // The accepted submit runs under a default locale that writes decimals with a comma, so it
        // passes only if the amount is handled the same whatever the default locale is; the
        // finally restores the locale for later tests.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            request.findViewById(R.id.submit_button).performClick();
            Phone.settle();
        } finally {
            java.util.Locale.setDefault(phoneLanguage);
        }
        assertEquals(balance.getString(R.string.request_fund_request_succeed), ShadowToast.getTextOfLatestToast());

        balance = balance(Flows.mainAs(seller, "secret123"));
        // 90.25 less the 50.00 withdrawn leaves 40.25 available.
        assertTrue(Phone.text(shown(balance).getView()).contains("available_point_withdraw_text: RM 40.25"));
        row(balance, 3);
        // Row 3 opens the withdrawal history, which must list the 50.00 request.
        String history = Flows.rows((ListView) Phone.startNext(balance).findViewById(android.R.id.list));
        assertTrue(history, history.contains("50.00"));
    }
}
