/*
 * Drives the cart, checkout and every payment path from a freshly booted app. addToCart, cartWith,
 * checkOut and buy chain together: each product is added from its page with the "Natural" colour,
 * checkout goes through the confirm screen with a new recipient and a payment method, and the
 * result is the awaiting-payment list. payNow, payByReceipt and settledSeller build on that chain
 * and are reused by the other test classes. The card tests start the payment library's activity
 * directly and read the result bundle it sets. Payment approval lives on the backend and is turned
 * off after each test.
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
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.intelligent.snapsell.fragment.BuyAwaitingFragment;
import com.welrenex.molpaylib.WelreNexActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** The cart, checking out and paying each way, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * The backend from Phone.boot for the running test. It holds payment approval, vouchers and
     * the requests the app sent.
     */
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
    }

    @After
    public void unpaid() {
        // Puts payment approval back to off after each test; the tests that need approval switch
        // it on themselves.
        backend.payments().setApprove(false);
    }

    /** The first view under root that is of the type (and shows the text, if given). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Walks depth-first, parent before children. When text is given, the root is cast to
        // TextView to compare, so the type must be TextView or a subclass. A null text matches any
        // view of the type.
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((android.widget.TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing matches; callers that chain a call on the result then fail
        // with NullPointerException.
        return null;
    }

    /** The add-to-cart dialog of the product page: picks the colour (if any), spins the quantity up, adds. */
    static void addToCart(Activity page, String color, int quantity) throws Exception {
        click(page, R.id.add_to_cart_btn);
        // The dialog is found by its fragment tag in the page's support fragment manager.
        Dialog dialog = ((DialogFragment) ((AppCompatActivity) page).getSupportFragmentManager()
                .findFragmentByTag("AddToCartDialogFragment")).getDialog();
        View root = dialog.getWindow().getDecorView();
        if (color != null) {
            find(root, android.widget.RadioButton.class, color).performClick();
        }
        ListView options = (ListView) root.findViewById(android.R.id.list);
        // The quantity control is taken as the last row of the options list. getView builds a
        // fresh row from the adapter, and the increase button is clicked on that row.
        View quantityRow = options.getAdapter().getView(options.getAdapter().getCount() - 1, null, options);
        // Quantity starts at 1, so quantity 5 means 4 clicks. The cart can still cap the count at
        // the product's stock.
        for (int i = 1; i < quantity; i++) {
            quantityRow.findViewById(R.id.increase_btn).performClick();
        }
        root.findViewById(R.id.add_button).performClick();
        Phone.settle();
    }

    /** A seller with the products listed (title, price, stock, colours), then a new buyer's main screen. */
    private static Activity sellerThenBuyer(String seller, Object[]... products) throws Exception {
        Activity add = Phone.openTab(newUserMain(seller), 2);
        for (Object[] product : products) {
            // Each product array holds title, price, stock and comma-separated colours, and is
            // listed as electronics with condition 0.
            ProductForm.list(add, (String) product[0], (Integer) product[1], (Integer) product[2], ProductForm.ELECTRONICS, 0, (String) product[3]);
        }
        return newUserMain(newEmail());
    }

    @Test
    public void addingToCartNeedsTheColourAndStaysWithinTheStock() throws Exception {
        Activity buyer = sellerThenBuyer(newEmail(), new Object[]{"Linen shirt", 70, 3, "White,Blue"});
        Activity page = Flows.productPage(buyer, "Linen shirt");
        click(page, R.id.add_to_cart_btn);
        Dialog dialog = ((DialogFragment) ((AppCompatActivity) page).getSupportFragmentManager()
                .findFragmentByTag("AddToCartDialogFragment")).getDialog();
        // Adding without picking a colour is refused with the colour toast. The dialog is then
        // dismissed so addToCart can open a fresh one.
        dialog.getWindow().getDecorView().findViewById(R.id.add_button).performClick();
        Phone.settle();
        assertEquals(page.getString(R.string.add_to_cart_color_verify), ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        addToCart(page, "Blue", 5);
        Activity cart = SellingTest.buyRow(buyer, "Shopping cart");
        String shown = Phone.screen(cart);
        assertTrue(shown, shown.contains("Linen shirt") && shown.contains("Blue"));
        // Five were asked for but only 3 are in stock, and the cart shows quantity 3.
        assertTrue(shown, shown.contains("quantity_text: 3"));
    }

    /** The cart screen with one of each product (each offered in "Natural") added from its page. */
    static Activity cartWith(Activity buyer, String... titles) throws Exception {
        for (String title : titles) {
            // Every product passed here must offer a "Natural" colour, since addToCart looks up
            // that radio button by its text.
            addToCart(Flows.productPage(buyer, title), "Natural", 1);
        }
        return SellingTest.buyRow(buyer, "Shopping cart");
    }

    /** Taps the cart's select-all box, the one beside the total. */
    private static void tickAll(Activity cart) {
        // The select-all box is the checkbox that shares a parent with the total text.
        View total = shown(cart).getView().findViewById(R.id.shopping_cart_total_text);
        ((View) total.getParent()).findViewById(R.id.checkbox).performClick();
        Phone.settle();
    }

    private static String total(Activity cart) {
        return ((android.widget.TextView) shown(cart).getView().findViewById(R.id.shopping_cart_total_text)).getText().toString();
    }

    /** Ticks or unticks the item's own checkbox in the cart list. */
    private static void tick(Activity cart, String title) {
        // Searches only the shop rows the list has created, then each item inside a row's
        // container, and clicks the first item whose text view shows the title.
        ListView list = Flows.shownList(cart);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View item : itemsOf(list.getChildAt(i))) {
                if (find(item, android.widget.TextView.class, title) != null) {
                    item.findViewById(R.id.checkbox).performClick();
                    Phone.settle();
                    return;
                }
            }
        }
        // The title is in none of the created rows.
        throw new AssertionError("no item " + title);
    }

    private static java.util.List<View> itemsOf(View shop) {
        ViewGroup items = (ViewGroup) shop.findViewById(R.id.cart_item_container);
        java.util.List<View> found = new java.util.ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            found.add(items.getChildAt(i));
        }
        return found;
    }

    @Test
    public void theCartTotalFollowsTheSelectionAndEditsChangeQuantityAndDelete() throws Exception {
        Activity buyer = sellerThenBuyer(newEmail(), new Object[]{"Cotton towel", 20, 5, "Natural"}, new Object[]{"Bamboo tray", 35, 5, "Natural"});
        Activity cart = cartWith(buyer, "Cotton towel", "Bamboo tray");
        // The totals are above the list prices of 20 and 35. Unticking the tray drops 36.50 from
        // 59.50 to 23.00, and select-all toggles between none and all.
        assertEquals("59.50 RM", total(cart));
        tick(cart, "Bamboo tray");
        assertEquals("23.00 RM", total(cart));
        tickAll(cart);
        assertEquals("0.00 RM", total(cart));
        tickAll(cart);
        assertEquals("59.50 RM", total(cart));

        shadowOf(cart).clickMenuItem(R.id.action_edit);
        Phone.settle();
        tick(cart, "Cotton towel");
        ListView list = Flows.shownList(cart);
        // Both products share one seller, so child 0 is their only shop row. The towel's increase
        // button is clicked there.
        for (View item : itemsOf(list.getChildAt(0))) {
            if (find(item, android.widget.TextView.class, "Cotton towel") != null) {
                item.findViewById(R.id.increase_btn).performClick();
            }
        }
        ((android.view.ActionMode.Callback) shown(cart)).onActionItemClicked(null,
                new org.robolectric.fakes.RoboMenuItem(R.id.action_done));
        Phone.settle();
        assertTrue(Phone.screen(cart).contains("quantity_text: 2"));

        shadowOf(cart).clickMenuItem(R.id.action_edit);
        Phone.settle();
        tick(cart, "Bamboo tray");
        // With edit mode on and the tray ticked, delete removes only the tray.
        click(cart, R.id.delete_button);
        String left = Phone.screen(cart);
        assertTrue(left.contains("Cotton towel"));
        assertFalse(left.contains("Bamboo tray"));

        addToCart(Flows.productPage(buyer, "Bamboo tray"), "Natural", 1);
        // Another phone takes the tray off sale with its whole stock of 5. In the reopened cart,
        // tapping the first row's checkbox leaves the total at 0.00.
        Phone.postAsOtherPhone("addRemoveListing.php", "productID=" + backend.catalogue().productId("Bamboo tray") + "&isRemoveFromListing=1&quantity=5");
        cart = SellingTest.buyRow(buyer, "Shopping cart");
        Flows.shownList(cart).getChildAt(0).findViewById(R.id.checkbox).performClick();
        Phone.settle();
        assertEquals("0.00 RM", total(cart));
    }

    /** Picks the voucher the row of the confirm screen offers. */
    static String chooseVoucher(Activity cart, int row, String voucher) {
        shown(cart).getView().findViewById(row).performClick();
        Phone.settle();
        // The voucher dialog is found by its fragment tag, and its rows are read before one is
        // clicked.
        DialogFragment vouchers = (DialogFragment) ((AppCompatActivity) cart).getSupportFragmentManager()
                .findFragmentByTag("SelectVoucherDialogFragment");
        String offered = Flows.rows((ListView) vouchers.getView().findViewById(R.id.list));
        Flows.clickRow((ListView) vouchers.getView().findViewById(R.id.list), voucher);
        // Returns every offer as listed before the choice, so callers can check what was offered.
        return offered;
    }

    @Test
    public void theShopAndCashVouchersLowerTheBill() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        Activity sellerMain = newUserMain(seller);
        ProductForm.list(Phone.openTab(sellerMain, 2), "Wool rug", 100, 2, ProductForm.ELECTRONICS, 0, "Natural");
        // The seller makes a shop voucher, and the buyer collects it from the shop before buying.
        SellingTest.createVoucher(sellerMain, "50", "10", "5");
        Activity buyerMain = newUserMain(buyer);
        SellingTest.redeemFromShop(buyerMain, "Wool rug");
        backend.vouchers().issueCashVoucher(buyer, 10, 30);
        Activity profile = Phone.openTab(buyerMain, 4);
        click(profile, R.id.vouchers_button);
        Activity mine = Phone.startNext(profile);
        assertTrue(Phone.screen(mine).contains("Cash voucher"));

        Activity cart = cartWith(buyerMain, "Wool rug");
        click(cart, R.id.checkout_button);
        // Going back from the confirm screen and checking out again reopens it. The assertion
        // below checks the "don't use" choice still appears only once.
        cart.onBackPressed();
        Phone.settle();
        click(cart, R.id.checkout_button);
        chooseVoucher(cart, R.id.shop_voucher_layout, "Shop voucher 10% off");
        String offered = chooseVoucher(cart, R.id.cash_voucher_layout, "Cash voucher RM 10.00");
        String none = cart.getString(R.string.select_voucher_no_not_use);
        assertEquals(offered.indexOf(none), offered.lastIndexOf(none));
        // With both vouchers chosen, the confirm screen shows RM 75.50.
        assertTrue(Phone.screen(cart).contains("RM 75.50"));
        String listed = Phone.screen(checkOut(cart, "Maybank2u"));
        // The awaiting list must show RM 85.50 and contain "2 ".
        assertTrue(listed, listed.contains("RM 85.50") && listed.contains("2 "));
        assertTrue(Phone.screen(Flows.productPage(buyerMain, "Wool rug")).contains("Wool rug"));
        // Pulling to refresh reloads the voucher list; the spent cash voucher is gone from it.
        Phone.pullToRefresh(mine.findViewById(R.id.multi_swipe_refresh_layout));
        assertFalse(Phone.screen(mine).contains("Cash voucher"));
    }

    /** From the cart, through the confirm screen with a new address and the method, to the awaiting-payment list it opens. */
    static Activity checkOut(Activity cart, String method) throws Exception {
        // Works whether the cart screen or the confirm screen is shown; only the cart needs the
        // checkout tap.
        if (!(shown(cart) instanceof com.app.intelligent.snapsell.fragment.TransactionBuyConfirmOrderFragment)) {
            click(cart, R.id.checkout_button);
        }
        View confirm = shown(cart).getView();
        confirm.findViewById(R.id.place_order_button).performClick();
        Phone.settle();
        // A first place-order with no recipient must give the recipient toast, so callers must not
        // have picked an address before this.
        assertEquals(cart.getString(R.string.confirm_order_verify_recipient), ShadowToast.getTextOfLatestToast());

        confirm.findViewById(R.id.recipient_layout).performClick();
        Phone.settle();
        Activity contacts = Phone.startNext(cart);
        click(contacts, R.id.add_button);
        Activity form = Phone.startNext(contacts);
        Flows.fillAddress(form, "Ann Lee");
        click(form, R.id.done_button);
        // Delivers the address form's result to the contacts list, which then shows the new "Ann
        // Lee" row to pick.
        Phone.returnResult(form);
        Flows.clickRow(Flows.shownList(contacts), "Ann Lee");
        contacts.onBackPressed();
        // Backing out of contacts and delivering its result fills the recipient on the confirm
        // screen before the method is chosen.
        Phone.returnResult(contacts);

        confirm.findViewById(R.id.payment_method_layout).performClick();
        Phone.settle();
        // The payment method dialog is found by its fragment tag, and the method is picked by its
        // row text.
        DialogFragment methods = (DialogFragment) ((AppCompatActivity) cart).getSupportFragmentManager()
                .findFragmentByTag("PaymentMethodDialogFragment");
        Flows.clickRow((ListView) methods.getView().findViewById(android.R.id.list), method);
        confirm.findViewById(R.id.place_order_button).performClick();
        Phone.settle();
        // Returns the same cart activity, which now shows the awaiting-payment list.
        return cart;
    }

    /** Taps the row's Pay now and returns the screen it opened. */
    static Activity payNow(Activity awaiting) throws Exception {
        // Taps the first "Pay now" text on screen, then returns whatever activity that started.
        Flows.tapText(awaiting, "Pay now");
        return Phone.startNext(awaiting);
    }

    @Test
    public void anOrderPlacedWaitsForPaymentAndTheBankPaysItOnlyWhenTheGatewayApproves() throws Exception {
        Activity buyer = sellerThenBuyer(newEmail(), new Object[]{"Leather wallet", 90, 4, "Natural"});
        Activity awaiting = checkOut(cartWith(buyer, "Leather wallet"), "Maybank2u");
        String listed = Phone.screen(awaiting);
        assertTrue(listed, listed.contains("Leather wallet") && listed.contains("Pay now"));
        assertFalse(Phone.screen(SellingTest.buyRow(buyer, "Shopping cart")).contains("Leather wallet"));

        Activity bank = payNow(awaiting);
        assertTrue(bank instanceof WelreNexActivity);
        // The gateway page is submitted while approval is off, so its result comes back as a
        // failure. The order stays in Awaiting payment.
        Phone.submitForm(find(bank.getWindow().getDecorView(), android.webkit.WebView.class, null));
        Phone.returnResult(bank);
        assertEquals(awaiting.getString(R.string.confirm_order_payment_fail),
                ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(Phone.screen(SellingTest.buyRow(buyer, "Awaiting payment")).contains("Leather wallet"));

        backend.payments().setApprove(true);
        // Opened before the approved payment, this list still offers Pay now for the order that is
        // about to be paid.
        Activity stale = SellingTest.buyRow(buyer, "Awaiting payment");
        bank = payNow(awaiting);
        Phone.submitForm(find(bank.getWindow().getDecorView(), android.webkit.WebView.class, null));
        Phone.returnResult(bank);
        assertFalse(Phone.screen(awaiting).contains("Pay now"));
        assertFalse(Phone.screen(SellingTest.buyRow(buyer, "Awaiting payment")).contains("Leather wallet"));

        // Paying that order again from the stale list ends in a failure dialog. It names the
        // payment id and transaction number of the last registered payment, and the order stays
        // under Awaiting seller ship-out.
        bank = payNow(stale);
        Phone.submitForm(find(bank.getWindow().getDecorView(), android.webkit.WebView.class, null));
        Phone.returnResult(bank);
        java.util.Map<String, String> register = backend.lastRead("paymentPaidRegister.php");
        String failed = ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(failed, failed.contains(register.get("orderPaymentID")) && failed.contains(register.get("transactionNumber")));
        assertTrue(Phone.screen(SellingTest.buyRow(buyer, "Awaiting seller ship-out")).contains("Leather wallet"));
    }

    /** The buyer's order of one of each product, placed with the method; its awaiting-payment list. */
    static Activity buy(Activity buyer, String method, String... titles) throws Exception {
        return checkOut(cartWith(buyer, titles), method);
    }

    /** Pays the awaiting order with a photo of the bank-transfer receipt from the gallery. */
    static void payByReceipt(Activity awaiting) throws Exception {
        Activity receipt = payNow(awaiting);
        // Submitting before a receipt is attached is refused with the not-attached toast.
        click(receipt, R.id.submit_button);
        assertEquals(receipt.getString(R.string.payment_scan_receipt_not_attached), ShadowToast.getTextOfLatestToast());
        click(receipt, R.id.scan_button);
        // Item 1 of the scan dialog starts the gallery pick. Its intent is answered with a
        // generated photo uri, as if one had been chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.settle();
        android.content.Intent pick = shadowOf(receipt).getNextStartedActivity();
        shadowOf(receipt).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(ProductForm.photo(0xeeeeee)));
        Phone.settle();
        click(receipt, R.id.submit_button);
        // With the photo attached, submit closes the screen; returning its result removes Pay now
        // from the awaiting list.
        assertTrue(receipt.isFinishing());
        Phone.returnResult(receipt);
        assertFalse(Phone.screen(awaiting).contains("Pay now"));
    }

    @Test
    public void aManualTransferKeepsTheReceiptAndTheOrderWaitsForTheSeller() throws Exception {
        String seller = newEmail();
        Activity buyer = sellerThenBuyer(seller, new Object[]{"Clay pot", 100, 3, "Natural"});
        payByReceipt(buy(buyer, "Manual transfer", "Clay pot"));
        assertTrue(Phone.screen(SellingTest.buyRow(buyer, "Awaiting seller ship-out")).contains("Clay pot"));
        // The receipt image id sent on payment must name an upload the backend holds.
        assertTrue(backend.catalogue().hasUpload(backend.lastRead("paymentPaidRegister.php").get("receiptImageID")));
        assertTrue(Phone.screen(SellingTest.sellRow(Flows.mainAs(seller, "secret123"), "New orders")).contains("Clay pot"));
    }

    /**
     * A new seller (transaction password 135790) whose product (price 100, sold at 95.00) the
     * buyer bought by transfer, was shipped and delivered: 90.25 settled to the balance.
     */
    static void settledSeller(Backend backend, String seller, String buyer, String title) throws Exception {
        ProductForm.list(Phone.openTab(newUserMain(seller, "135790"), 2), title, 100, 3, ProductForm.ELECTRONICS);
        payByReceipt(buy(Flows.mainAs(buyer, "secret123"), "Manual transfer", title));
        SalesOrdersTest.shipOut(Flows.mainAs(seller, "secret123"), "Pos Laju", "EP123456789MY");
        AfterBuyingTest.deliverNewest(backend, buyer);
    }

    @Test
    public void aSettledSellerPaysWithTheBalanceAfterTheTransactionPassword() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        // Roles are reversed here: the buyer lists Tin box and Gold ring, and the settled seller
        // buys from them.
        Activity add = Phone.openTab(newUserMain(buyer), 2);
        ProductForm.list(add, "Tin box", 30, 3, ProductForm.ELECTRONICS, 0, "Natural");
        ProductForm.list(add, "Gold ring", 500, 1, ProductForm.ELECTRONICS, 0, "Natural");
        settledSeller(backend, seller, buyer, "Stone mortar");

        Activity sellerMain = Flows.mainAs(seller, "secret123");
        Activity pay = payNow(buy(sellerMain, "Fund balance", "Tin box"));
        String shown = Phone.screen(pay);
        // The pay screen shows the 90.25 balance, the 32.00 order and what remains: 90.25 - 32.00
        // = 58.25.
        assertTrue(shown, shown.contains("90.25 RM") && shown.contains("32.00 RM") && shown.contains("58.25 RM"));
        Flows.type(pay, R.id.transaction_password_text, "000000");
        click(pay, R.id.pay_button);
        // A wrong transaction password is refused with the submit-failed toast, and the screen
        // stays open.
        assertEquals(pay.getString(R.string.payment_submit_failed), ShadowToast.getTextOfLatestToast());
        Flows.type(pay, R.id.transaction_password_text, "135790");
        click(pay, R.id.pay_button);
        assertTrue(pay.isFinishing());
        assertTrue(Phone.screen(SellingTest.buyRow(sellerMain, "Awaiting seller ship-out")).contains("Tin box"));

        pay = payNow(buy(sellerMain, "Fund balance", "Gold ring"));
        // Gold ring costs 500, more than the 58.25 left. The insufficient-fund message shows in
        // the password field and the balance is unchanged.
        assertEquals(pay.getString(R.string.payment_insufficient_fund),
                ((android.widget.TextView) pay.findViewById(R.id.transaction_password_text)).getText().toString());
        assertTrue(Phone.screen(pay).contains("58.25 RM"));
    }

    /** The payment library started for an order with the channel, as its caller would. */
    private static Activity cardScreen(String channel) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WelreNexActivity.class)
                .putExtra("OrderId", "CARD-1").putExtra("Amount", 25f).putExtra("Currency", "MYR").putExtra("Channel", channel);
        return Phone.launch(WelreNexActivity.class, intent);
    }

    /** Whether a dialog with the message has been shown. */
    private static boolean dialogShown(String message) {
        // Checks every dialog shown so far, not only the latest, since several validations each
        // open one.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView text = (android.widget.TextView) dialog.findViewById(android.R.id.message);
            if (text != null && text.getText().toString().equals(message)) {
                return true;
            }
        }
        return false;
    }

    /** The result the library hands back after the gateway's page. */
    private static String paidStatus(Activity card) throws Exception {
        Phone.submitForm(find(card.getWindow().getDecorView(), android.webkit.WebView.class, null));
        // The library hands back its result as a bundle under the "bundle" extra of the result
        // intent; it must carry the same order id that was sent.
        android.os.Bundle result = shadowOf(card).getResultIntent().getBundleExtra("bundle");
        assertEquals("CARD-1", result.getString(com.welrenex.molpaylib.settings.MerchantInfo.ORDER_ID));
        return result.getString(com.welrenex.molpaylib.settings.MerchantInfo.STATUS_CODE);
    }

    @Test
    public void theCardScreensCheckTheNumberAndCvvThenPayANewAndAStoredCardAtTheGateway() throws Exception {
        java.util.Locale phoneLanguage = java.util.Locale.getDefault();
        // The French locale is set only while the card screen is created, then restored, so
        // everything after runs under the phone's own language.
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        Activity card;
        try {
            card = cardScreen("add_card");
        } finally {
            java.util.Locale.setDefault(phoneLanguage);
        }
        Flows.type(card, R.id.edt_cardNo, "4111111111111112");
        Phone.settleFor(300);
        // The card type icon follows the number's leading digits. This number still fails the
        // number check when pay is tapped.
        assertEquals(R.drawable.visa, shadowOf(((android.widget.ImageView) card.findViewById(R.id.img_cardType)).getDrawable()).getCreatedFromResId());
        click(card, R.id.btn_pay);
        assertTrue(dialogShown("Your credit card number is invalid"));
        Flows.type(card, R.id.edt_cardNo, "4111111111111111");
        Flows.type(card, R.id.edt_cvv, "12");
        // A two-digit CVV is refused, while 123 passes.
        click(card, R.id.btn_pay);
        assertTrue(dialogShown("Please enter your cvv number / invalid"));
        Flows.type(card, R.id.edt_cvv, "123");
        ((android.widget.Spinner) card.findViewById(R.id.spinner_month)).setSelection(4);
        ((android.widget.Spinner) card.findViewById(R.id.spinner_year)).setSelection(2);
        Flows.type(card, R.id.paymentOpt, "Atlantis");
        Flows.type(card, R.id.edt_bankName, "Maybank");
        click(card, R.id.btn_pay);
        // A bank country the screen does not know is refused. "malaysia" in lower case is accepted
        // and reaches payment.php as bank_country "MY" in the cards JSON.
        assertTrue(dialogShown("Please enter your credit card bank country"));
        Flows.type(card, R.id.paymentOpt, "malaysia");
        click(card, R.id.btn_pay);
        // With approval off the status code is "11". After approval is turned on, the stored card
        // gets "00".
        assertEquals("11", paidStatus(card));
        assertTrue(backend.lastRead("payment.php").get("cards").contains("\"bank_country\":\"MY\""));

        backend.payments().setApprove(true);
        Activity stored = cardScreen("list_card");
        // The stored card from the first payment is listed with its middle digits masked.
        assertTrue(Phone.screen(stored).contains("4111 11** **** 1111"));
        click(stored, R.id.btn_pay);
        // A stored card still needs its CVV typed before paying.
        assertTrue(dialogShown("Please input your cvv"));
        Flows.type(stored, R.id.edt_cvv, "123");
        click(stored, R.id.btn_pay);
        assertEquals("00", paidStatus(stored));
    }
}
