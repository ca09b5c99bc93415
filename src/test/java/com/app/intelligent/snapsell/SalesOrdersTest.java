/*
 * Tests the seller's side of orders end to end: a buyer checks out and pays, the seller sees the
 * order move between the sell rows of the transactions tab, ships it with a courier and code, and
 * reads the sales summary. Each test signs users in and out with Flows.mainAs, because only one
 * user is signed in at a time. Screens started for a result are opened with Phone.startNext and
 * closed with Phone.returnResult, in that order, so the caller gets the result. shipOut and
 * sellRows are static so that other tests can reuse them.
 */
package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.clickRow;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.Backend;

/** A seller's orders, shipping out and the sales summary, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SalesOrdersTest {
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
    }

    /** The transactions tab with its sell rows showing. */
    static Activity sellRows(Activity main) {
        // Tab index 1 is the transactions tab. Checking the sell radio swaps its list to the
        // selling rows, and settle lets that list reload before it is read.
        Activity transactions = Phone.openTab(main, 1);
        ((RadioGroup) transactions.findViewById(R.id.transaction_selection_group)).check(R.id.sell_radio);
        Phone.settle();
        return transactions;
    }

    /** The seller's newest order to ship, sent out with the courier and tracking code. */
    static Activity shipOut(Activity sellerMain, String courier, String code) throws Exception {
        // Opens the "New orders" row list; the shipment entry point tapped next sits on that list.
        Activity newOrders = SellingTest.sellRow(sellerMain, "New orders");
        Flows.tapText(newOrders, "Enter shipment info");
        Activity details = Phone.startNext(newOrders);
        pickCourier(details, courier);
        Flows.type(details, R.id.shipping_code_text, code);
        Flows.click(details, R.id.submit_button);
        // Hands the shipping screen's result back to the orders list, which started it for one.
        // The method then returns that list.
        Phone.returnResult(details);
        return newOrders;
    }

    private static void pickCourier(Activity shipping, String courier) {
        android.widget.Spinner couriers = (android.widget.Spinner) shipping.findViewById(R.id.shipping_company_spinner);
        // Every entry is compared, so with duplicate names the last one wins. With no match the
        // spinner keeps whatever it had selected.
        for (int i = 0; i < couriers.getCount(); i++) {
            if (couriers.getItemAtPosition(i).equals(courier)) {
                couriers.setSelection(i);
            }
        }
    }

    @Test
    public void theSalesSummaryAsksForThePastMonthAsTheScreenWroteIt() throws Exception {
        // A brand-new seller with no sales is enough here, since only the dates the request
        // carries are checked.
        Activity transactions = sellRows(newUserMain(newEmail()));
        clickRow((ListView) transactions.findViewById(android.R.id.list), "Sales summary");
        Phone.startNext(transactions);

        // The expected range runs from midnight one month back to the last second of today, both
        // formatted in the JVM's default zone. Calendar clamps the day when the earlier month is
        // shorter.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(monthAgo.getTime()) + " 00:00:00", backend.lastRead("salesSummaryGet.php").get("startDate"));
        assertEquals(day.format(Calendar.getInstance().getTime()) + " 23:59:59", backend.lastRead("salesSummaryGet.php").get("endDate"));
    }

    @Test
    public void salesOrdersShowByStateWithTheirDetailsRecipientAndAChatWithTheBuyer() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Batik cloth", 80, 3, ProductForm.ELECTRONICS);
        Activity awaiting = CheckoutTest.buy(newUserMain(buyer), "Manual transfer", "Batik cloth");
        Activity sellerMain = Flows.mainAs(seller, "secret123");
        // Before payment the order counts only under "Awaiting payment".
        assertEquals("1", Flows.badge(sellRows(sellerMain), "Awaiting payment"));
        assertTrue(Phone.screen(SellingTest.sellRow(sellerMain, "Awaiting payment")).contains("Batik cloth"));

        // The buyer must be signed in again before paying, because the seller is signed in at this
        // point.
        Flows.mainAs(buyer, "secret123");
        CheckoutTest.payByReceipt(awaiting);
        sellerMain = Flows.mainAs(seller, "secret123");
        assertEquals("1", Flows.badge(sellRows(sellerMain), "New orders"));
        assertTrue(Phone.screen(SellingTest.sellRow(sellerMain, "All order history")).contains("Batik cloth"));
        Activity orders = SellingTest.sellRow(sellerMain, "New orders");
        Flows.tapText(orders, "Batik cloth");
        Activity details = Phone.startNext(orders);
        String shown = Phone.screen(details);
        assertTrue(shown, shown.contains("Ann Lee") && shown.contains("1 Jalan Mawar"));
        ListView rows = (ListView) details.findViewById(android.R.id.list);
        String cart = Flows.rows(rows);
        // The item count must appear filled in, with no raw "%d" placeholder left in the text.
        assertTrue(cart, cart.contains("1 items") && !cart.contains("%d"));
        Flows.click(details, R.id.recipient_info_item);
        Activity recipient = Phone.startNext(details);
        assertTrue(Flows.rows((ListView) recipient.findViewById(R.id.lvList)).contains("53100"));
        // Rows are built through the adapter, and every chat button found is tapped. The next
        // started activity must host the chat.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View chat = rows.getAdapter().getView(i, null, rows).findViewById(R.id.buyer_chat_button);
            if (chat != null) {
                chat.performClick();
                Phone.settle();
            }
        }
        assertTrue(Flows.fragmentOf(Phone.startNext(details)) instanceof com.app.intelligent.snapsell.fragment.ChatBoxFragment);
    }

    @Test
    public void shippingOutFromTheDetailsNeedsACodeAndMovesTheOrderForBothSides() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Songket scarf", 120, 3, ProductForm.ELECTRONICS);
        CheckoutTest.payByReceipt(CheckoutTest.buy(newUserMain(buyer), "Manual transfer", "Songket scarf"));
        Activity orders = SellingTest.sellRow(Flows.mainAs(seller, "secret123"), "New orders");
        Flows.tapText(orders, "Songket scarf");
        Activity details = Phone.startNext(orders);
        Flows.click(details, R.id.action_button);
        Activity shipping = Phone.startNext(details);
        // Submitting with no code must be refused with the verify-code toast, and the screen stays
        // open.
        Flows.click(shipping, R.id.submit_button);
        assertEquals(shipping.getString(R.string.shipping_details_verify_code), ShadowToast.getTextOfLatestToast());
        pickCourier(shipping, "UPS");
        Flows.type(shipping, R.id.shipping_code_text, "EP987654321MY");
        Flows.click(shipping, R.id.submit_button);
        // With a courier and code given, the screen finishes itself, and its result goes back to
        // the details screen.
        assertTrue(shipping.isFinishing());
        Phone.returnResult(shipping);

        Activity sellerMain = Flows.mainAs(seller, "secret123");
        // The seller signs in again to reload the lists, and the order has moved from "New orders"
        // to "Shipped out".
        assertFalse(Phone.screen(SellingTest.sellRow(sellerMain, "New orders")).contains("Songket scarf"));
        Activity shipped = SellingTest.sellRow(sellerMain, "Shipped out");
        assertTrue(Phone.screen(shipped).contains("Songket scarf"));
        Flows.tapText(shipped, "Shipment tracking");
        // Tapping "Shipment tracking" shows a dialog, and its view must carry the courier and code
        // that were entered.
        String tracking = Phone.text(Flows.shown(shipped).getView());
        assertTrue(tracking, tracking.contains("UPS") && tracking.contains("EP987654321MY"));
        // The buyer's side shows the same order under "Awaiting shipment".
        assertTrue(Phone.screen(SellingTest.buyRow(Flows.mainAs(buyer, "secret123"), "Awaiting shipment")).contains("Songket scarf"));
    }

    /** The sales summary's figure beside the label. */
    private static String figure(Activity summary, int id) {
        return ((android.widget.TextView) summary.findViewById(id)).getText().toString();
    }

    @Test
    public void theSalesSummaryTotalsWhatWasPaidAndSettledInTheRange() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Pewter cup", 100, 3, ProductForm.ELECTRONICS);
        CheckoutTest.payByReceipt(CheckoutTest.buy(newUserMain(buyer), "Manual transfer", "Pewter cup"));
        Activity sellerMain = Flows.mainAs(seller, "secret123");
        SalesOrdersTest.shipOut(sellerMain, "DHL", "JD1000");

        Activity transactions = sellRows(sellerMain);
        clickRow((ListView) transactions.findViewById(android.R.id.list), "Sales summary");
        Activity summary = Phone.startNext(transactions);
        // The product was listed at 100 with the form's discount of 10 and shipping fee of 5,
        // which ProductForm.list types in. 100 − 10 + 5 gives 95.00. 90.25 is 95.00 × 0.95.
        assertEquals("95.00 RM", figure(summary, R.id.a_item_price_text));
        assertEquals("90.25 RM", figure(summary, R.id.e_to_be_settled_text));
        assertEquals("0.00 RM", figure(summary, R.id.e_amount_settled_text));

        // Marks the buyer's newest order as delivered.
        AfterBuyingTest.deliverNewest(backend, buyer);
        // The summary is opened again as a new screen so it reloads its figures. The full 90.25
        // moves from "to be settled" to "settled".
        clickRow((ListView) transactions.findViewById(android.R.id.list), "Sales summary");
        summary = Phone.startNext(transactions);
        assertEquals("90.25 RM", figure(summary, R.id.e_amount_settled_text));
        assertEquals("0.00 RM", figure(summary, R.id.e_to_be_settled_text));
    }
}
