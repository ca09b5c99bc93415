/*
 * Follows the buyer through what comes after checkout, driving the app with Robolectric. Each test
 * gets a freshly booted backend, lists products as new sellers through ProductForm and buys them
 * with CheckoutTest's helpers. It then reads what the transactions tab, the product page and the
 * voucher screens show. Some steps have no screen in these flows, such as marking an order
 * delivered or issuing vouchers, so they go straight through the backend. The helpers badge,
 * listed, review and prices turn a screen into a string or a boolean that the assertions compare.
 * deliverNewest is shared with CheckoutTest, which finishes its settled-seller setup with it.
 */
package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static com.app.intelligent.snapsell.Flows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Backend;

/** After buying: the orders by state, tracking, reviews and the buyer's vouchers, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AfterBuyingTest {
    /**
     * The backend Phone.boot returned for the running test, used to act outside the app and to
     * read what the app sent.
     */
    private Backend backend;

    @Before
    public void boot() throws Exception {
        // Runs before each test, so every test starts from whatever state boot sets up and holds
        // that boot's backend.
        backend = Phone.boot();
    }

    /** The badge of the transactions tab's buy row ("" when none shows). */
    private static String badge(Activity main, String row) {
        // Opens tab index 1 of the given main screen and reads the badge from the activity openTab
        // returns.
        return Flows.badge(Phone.openTab(main, 1), row);
    }

    /** Whether the buyer's list for the row shows the title. */
    private static boolean listed(Activity main, String row, String title) {
        // Opens the row's list through SellingTest.buyRow and searches the whole screen dump, so
        // the match is a plain substring match anywhere on the screen.
        return Phone.screen(SellingTest.buyRow(main, row)).contains(title);
    }

    /** The newest shop order the buyer has, delivered by the courier. */
    static void deliverNewest(Backend backend, String buyer) {
        // Treats the last entry of the buyer's shop orders as the newest one.
        List<String> orders = backend.orders().shopOrdersOfBuyer(buyer);
        // With no orders, size() - 1 is -1 and get throws IndexOutOfBoundsException, so callers
        // must have placed an order first.
        backend.orders().deliver(orders.get(orders.size() - 1));
    }

    @Test
    public void anOrderMovesThroughTheBuyersListsAsItIsPaidShippedAndDelivered() throws Exception {
        // Fresh addresses keep the seller and the buyer apart from each other and from accounts
        // made by earlier tests.
        String seller = newEmail(), buyer = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Brass bell", 45, 2, ProductForm.ELECTRONICS);
        Activity main = newUserMain(buyer);
        // buy hands back the awaiting-payment list, and payByReceipt needs that same activity
        // later to pay from it.
        Activity awaiting = CheckoutTest.buy(main, "Manual transfer", "Brass bell");
        // One unpaid order makes the badge read "1".
        assertEquals("1", badge(main, "Awaiting payment"));
        assertTrue(listed(main, "Awaiting payment", "Brass bell"));

        // Once the receipt is paid, the awaiting-payment badge is empty, meaning no badge shows,
        // and the order counts under seller ship-out instead.
        CheckoutTest.payByReceipt(awaiting);
        assertEquals("", badge(main, "Awaiting payment"));
        assertEquals("1", badge(main, "Awaiting seller ship-out"));
        assertTrue(listed(main, "Awaiting seller ship-out", "Brass bell"));

        // The seller ships under their own login. The buyer then logs in again, so every check
        // below reads a newly built main screen.
        SalesOrdersTest.shipOut(Flows.mainAs(seller, "secret123"), "DHL", "JD0123456789");
        main = Flows.mainAs(buyer, "secret123");
        assertFalse(listed(main, "Awaiting seller ship-out", "Brass bell"));
        assertTrue(listed(main, "Awaiting shipment", "Brass bell"));

        // Delivery goes through the backend. After it the order leaves Awaiting shipment, counts
        // once under Awaiting review and still shows in the full history.
        deliverNewest(backend, buyer);
        assertEquals("1", badge(main, "Awaiting review"));
        assertFalse(listed(main, "Awaiting shipment", "Brass bell"));
        assertTrue(listed(main, "Awaiting review", "Brass bell"));
        assertTrue(listed(main, "All order history", "Brass bell"));
    }

    @Test
    public void theBuyerAndTheSellerSeeTheCourierCodeAndTrackingLink() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        // Horn comb comes from a third seller who never ships. The buyer's order therefore spans
        // two shops, and one part of it is still waiting for ship-out.
        ProductForm.list(Phone.openTab(newUserMain(newEmail()), 2), "Horn comb", 15, 2, ProductForm.ELECTRONICS);
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Paper lamp", 25, 2, ProductForm.ELECTRONICS);
        CheckoutTest.payByReceipt(CheckoutTest.buy(newUserMain(buyer), "Manual transfer", "Paper lamp", "Horn comb"));
        SalesOrdersTest.shipOut(Flows.mainAs(seller, "secret123"), "Ta-Q-Bin", "TQ5566778899");

        // Opens the seller's Shipped out list in a fresh login. The tracking text is then taken
        // from the view of the fragment that tapping the entry shows.
        Activity shipped = SellingTest.sellRow(Flows.mainAs(seller, "secret123"), "Shipped out");
        Flows.tapText(shipped, "Shipment tracking");
        String tracking = Phone.text(shown(shipped).getView());
        // The tracking text doubles as the assertion message, so a failure prints it. It must hold
        // the courier name, the code and a link that ends in the same code.
        assertTrue(tracking, tracking.contains("Ta-Q-Bin") && tracking.contains("TQ5566778899") && tracking.contains(
                "http://etrace.9625taqbin.com/gli_trace/GDXTX010S10Action_doInit.action?jvCd=70201&dkbn=1&number=TQ5566778899"));

        Activity buying = SellingTest.buyRow(Flows.mainAs(buyer, "secret123"), "All order history");
        // The buyer's history shows the other shop's part as awaiting seller ship-out, through the
        // same string resource the app uses.
        assertTrue(Phone.screen(buying).contains("awaiting_status_text: " + buying.getString(R.string.buy_awaiting_seller_shipout)));
        Flows.tapText(buying, "Shipment tracking");
        // The buyer's tracking text must match the seller's exactly, not just contain the same
        // parts.
        assertEquals(tracking, Phone.text(shown(buying).getView()));
    }

    /** Reviews the item from the shop order's review list with 4 stars and the text; the form after submitting. */
    private static Activity review(Activity items, String title, String text) throws Exception {
        // Tapping the item's row in the shown list starts the review form as the next activity.
        // The form then gets 4 on its rating bar and the typed text before submit.
        Flows.clickRow(Flows.shownList(items), title);
        Activity form = Phone.startNext(items);
        ((RatingBar) form.findViewById(R.id.review_rating_bar)).setRating(4);
        Flows.type(form, R.id.review_text, text);
        click(form, R.id.submit_btn);
        return form;
    }

    @Test
    public void aReviewShowsOnTheProductAndCountsInItsRating() throws Exception {
        String seller = newEmail(), buyer = newEmail();
        Activity add = Phone.openTab(newUserMain(seller), 2);
        ProductForm.list(add, "Cane basket", 35, 2, ProductForm.ELECTRONICS);
        ProductForm.list(add, "Palm fan", 12, 2, ProductForm.ELECTRONICS);
        CheckoutTest.payByReceipt(CheckoutTest.buy(newUserMain(buyer), "Manual transfer", "Cane basket", "Palm fan"));
        SalesOrdersTest.shipOut(Flows.mainAs(seller, "secret123"), "DHL", "JD0000000001");
        deliverNewest(backend, buyer);

        Activity main = Flows.mainAs(buyer, "secret123");
        Activity review = SellingTest.buyRow(main, "Awaiting review");
        Flows.tapText(review, "Review items");
        // isFinishing true means the form accepted the review and closed itself.
        assertTrue(review(review, "Cane basket", "Sturdy and well made").isFinishing());
        // A second review of the same item is refused: the form stays open and the failure toast
        // is the latest one.
        Activity again = review(review, "Cane basket", "Sturdy, I said");
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.buy_submit_review_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(review(review, "Palm fan", "Light and cool").isFinishing());
        // With both items reviewed, Cane basket no longer shows under Awaiting review.
        assertFalse(listed(main, "Awaiting review", "Cane basket"));

        Activity page = Flows.productPage(main, "Cane basket");
        ((android.widget.RadioGroup) page.findViewById(R.id.product_section_selection_group)).check(R.id.review_radio);
        // Settling lets the review section's load finish before the screen is read.
        Phone.settle();
        String reviews = Phone.screen(page);
        assertTrue(reviews, reviews.contains("Sturdy and well made"));
        // The single 4-star review is expected to read as an 80% satisfaction rate from 1 review.
        assertTrue(reviews, reviews.contains("product_satisfaction_rate_text: 80%") && reviews.contains("from 1 reviews"));
    }

    /** The voucher list's prices under the tab. */
    private static String prices(Activity vouchers, int tab) {
        ((android.widget.RadioGroup) vouchers.findViewById(R.id.rgVoucherStatus)).check(tab);
        Phone.settle();
        StringBuilder prices = new StringBuilder();
        // Collects the text after each "text tvPrice: " line of the screen dump, in screen order,
        // joined by spaces. Two vouchers of 10 and 20 would give "10 20", and an empty tab gives
        // "".
        for (String line : Phone.screen(vouchers).split("\n")) {
            if (line.startsWith("text tvPrice: ")) {
                prices.append(line.substring("text tvPrice: ".length())).append(' ');
            }
        }
        return prices.toString().trim();
    }

    @Test
    public void myVouchersShowWhatIsAvailableUsedAndExpired() throws Exception {
        String buyer = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(newEmail()), 2), "Jute bag", 60, 2, ProductForm.ELECTRONICS);
        Activity main = newUserMain(buyer);
        // Issues two cash vouchers, of 10 and 20. The third call's negative last argument produces
        // the voucher that later shows under Expired.
        backend.vouchers().issueCashVoucher(buyer, 10, 30);
        backend.vouchers().issueCashVoucher(buyer, 20, 30);
        backend.vouchers().issueCashVoucher(buyer, 5, -1);
        Activity cart = CheckoutTest.cartWith(main, "Jute bag");
        click(cart, R.id.checkout_button);
        // Spending the 20 voucher on this order moves it to Used, which leaves only the 10 voucher
        // under Available.
        CheckoutTest.chooseVoucher(cart, R.id.cash_voucher_layout, "Cash voucher RM 20.00");
        CheckoutTest.checkOut(cart, "Manual transfer");

        Activity profile = Phone.openTab(main, 4);
        click(profile, R.id.vouchers_button);
        Activity mine = Phone.startNext(profile);
        assertEquals("10", prices(mine, R.id.rbAvailable));
        assertEquals("20", prices(mine, R.id.rbUsed));
        assertEquals("5", prices(mine, R.id.rbExpired));
        // The same voucher list reached from the transactions tab's Vouchers row must agree with
        // the profile's.
        Activity fromTransactions = SellingTest.buyRow(main, "Vouchers");
        assertEquals("10", prices(fromTransactions, R.id.rbAvailable));
    }
}
