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
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
        SnapSellApplication.instance().setCurrentUser(null);
    }

    @After
    public void unpaid() {
        backend.payments().setApprove(false);
    }

    /** The first view under root that is of the type (and shows the text, if given). */
    static <T extends View> T find(View root, Class<T> type, String text) {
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
        return null;
    }

    /** The add-to-cart dialog of the product page: picks the colour (if any), spins the quantity up, adds. */
    static void addToCart(Activity page, String color, int quantity) throws Exception {
        click(page, R.id.add_to_cart_btn);
        Dialog dialog = ((DialogFragment) ((AppCompatActivity) page).getSupportFragmentManager()
                .findFragmentByTag("AddToCartDialogFragment")).getDialog();
        View root = dialog.getWindow().getDecorView();
        if (color != null) {
            find(root, android.widget.RadioButton.class, color).performClick();
        }
        ListView options = (ListView) root.findViewById(android.R.id.list);
        View quantityRow = options.getAdapter().getView(options.getAdapter().getCount() - 1, null, options);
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
        dialog.getWindow().getDecorView().findViewById(R.id.add_button).performClick();
        Phone.settle();
        assertEquals(page.getString(R.string.add_to_cart_color_verify), ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        addToCart(page, "Blue", 5);
        Activity cart = SellingTest.buyRow(buyer, "Shopping cart");
        String shown = Phone.screen(cart);
        assertTrue(shown, shown.contains("Linen shirt") && shown.contains("Blue"));
        assertTrue(shown, shown.contains("quantity_text: 3"));
    }

    /** The cart screen with one of each product (each offered in "Natural") added from its page. */
    private static Activity cartWith(Activity buyer, String... titles) throws Exception {
        for (String title : titles) {
            addToCart(Flows.productPage(buyer, title), "Natural", 1);
        }
        return SellingTest.buyRow(buyer, "Shopping cart");
    }

    /** Taps the cart's select-all box, the one beside the total. */
    private static void tickAll(Activity cart) {
        View total = shown(cart).getView().findViewById(R.id.shopping_cart_total_text);
        ((View) total.getParent()).findViewById(R.id.checkbox).performClick();
        Phone.settle();
    }

    private static String total(Activity cart) {
        return ((android.widget.TextView) shown(cart).getView().findViewById(R.id.shopping_cart_total_text)).getText().toString();
    }

    /** Ticks or unticks the item's own checkbox in the cart list. */
    private static void tick(Activity cart, String title) {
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
        click(cart, R.id.delete_button);
        String left = Phone.screen(cart);
        assertTrue(left.contains("Cotton towel"));
        assertFalse(left.contains("Bamboo tray"));
    }

    /** From the cart, through the confirm screen with a new address and the method, to the order placed. */
    private static Activity checkOut(Activity cart, String method) throws Exception {
        click(cart, R.id.checkout_button);
        View confirm = shown(cart).getView();
        confirm.findViewById(R.id.place_order_button).performClick();
        Phone.settle();
        assertEquals(cart.getString(R.string.confirm_order_verify_recipient), ShadowToast.getTextOfLatestToast());

        confirm.findViewById(R.id.recipient_layout).performClick();
        Phone.settle();
        Activity contacts = Phone.startNext(cart);
        click(contacts, R.id.add_button);
        Activity form = Phone.startNext(contacts);
        Flows.fillAddress(form, "Ann Lee");
        click(form, R.id.done_button);
        Phone.returnResult(form);
        Flows.clickRow(Flows.shownList(contacts), "Ann Lee");
        contacts.onBackPressed();
        Phone.returnResult(contacts);

        confirm.findViewById(R.id.payment_method_layout).performClick();
        Phone.settle();
        DialogFragment methods = (DialogFragment) ((AppCompatActivity) cart).getSupportFragmentManager()
                .findFragmentByTag("PaymentMethodDialogFragment");
        Flows.clickRow((ListView) methods.getView().findViewById(android.R.id.list), method);
        confirm.findViewById(R.id.place_order_button).performClick();
        Phone.settle();
        return Phone.startNext(cart);
    }

    /** Taps the row's Pay now and returns the screen it opened. */
    static Activity payNow(Activity awaiting) throws Exception {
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
        Phone.submitForm(find(bank.getWindow().getDecorView(), android.webkit.WebView.class, null));
        Phone.returnResult(bank);
        assertEquals(awaiting.getString(R.string.confirm_order_payment_fail),
                ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(Phone.screen(SellingTest.buyRow(buyer, "Awaiting payment")).contains("Leather wallet"));

        backend.payments().setApprove(true);
        bank = payNow(awaiting);
        Phone.submitForm(find(bank.getWindow().getDecorView(), android.webkit.WebView.class, null));
        Phone.returnResult(bank);
        assertFalse(Phone.screen(SellingTest.buyRow(buyer, "Awaiting payment")).contains("Leather wallet"));
        assertTrue(Phone.screen(SellingTest.buyRow(buyer, "Awaiting seller ship-out")).contains("Leather wallet"));
    }
}
