/*
 * Covers browsing from a freshly booted app: the home banners, category and word searches with the
 * filter drawer, product pages, likes and reports. Each test lists products as new sellers through
 * ProductForm, opens screens with Phone and Flows, and then checks both the screen dumps and the
 * requests the backend last read for a given endpoint. tapBanner, titles and filter are this
 * file's own helpers: one taps the banner in view, one reads the grid's titles in order, one sets
 * and applies the filter drawer.
 */
package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.fragmentOf;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.app.intelligent.snapsell.fragment.ProductDetailFragment;
import com.app.intelligent.snapsell.fragment.UserProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Backend;

/** Browsing: home, finding products, their pages, likes, shops and reports, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * The backend from Phone.boot for the running test, used to add banners and to read the
     * requests the app sent.
     */
    private Backend backend;

    @Before
    public void boot() throws Exception {
        // Boots before each test, so banners added by one test do not carry over to the next.
        backend = Phone.boot();
    }

    /** Taps the home tab's banner at the index. */
    private static void tapBanner(Activity home, int index) throws InterruptedException {
        // Waits 1500 ms so the banners have loaded before the pager is moved.
        Phone.settleFor(1500);
        ViewPager pager = (ViewPager) home.findViewById(R.id.vpBanners);
        // Jumps without smooth scrolling, so after one settle the pager's scroll offset already
        // sits on the requested page.
        pager.setCurrentItem(index, false);
        Phone.settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scrollX; only that
            // one is clicked.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
                Phone.settle();
                return;
            }
        }
        // No child lined up with the scroll offset, which means there is no banner at that index.
        throw new AssertionError("no banner " + index);
    }

    @Test
    public void homeBannersAndTilesOpenTheirCategoryProductAndShop() throws Exception {
        String seller = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Walnut clock", 60, 3, ProductForm.ELECTRONICS);
        // Adds two banners, one pointing at the product and one at the seller. The asserts below
        // expect the first to open the product page and the second to open the shop.
        backend.catalogue().addBanner(2, backend.catalogue().productId("Walnut clock"), "Clock of the week");
        backend.catalogue().addBanner(3, seller, "Shop of the week");
        Activity main = newUserMain(newEmail());

        Activity men = Flows.productList(main, "Men", null);
        // The Men category is sent as categoryID "1", and the electronics clock is not in its
        // list.
        assertEquals("1", backend.lastRead("productList.php").get("categoryID"));
        assertFalse(Phone.screen(men).contains("Walnut clock"));

        Activity home = Phone.openTab(main, 0);
        tapBanner(home, 0);
        // The first banner already present opens a product list whose request carries categoryID
        // "4".
        Phone.startNext(home);
        assertEquals("4", backend.lastRead("productList.php").get("categoryID"));
        // The count is taken after the two banners added above, so banners - 2 and banners - 1 are
        // those two. A banner added later lands at index banners.
        int banners = ((ViewPager) home.findViewById(R.id.vpBanners)).getAdapter().getCount();
        tapBanner(home, banners - 2);
        Activity product = Phone.startNext(home);
        assertTrue(fragmentOf(product) instanceof ProductDetailFragment);
        assertTrue(Phone.screen(product).contains("Walnut clock"));
        tapBanner(home, banners - 1);
        Activity shop = Phone.startNext(home);
        assertTrue(fragmentOf(shop) instanceof UserProfileFragment);
        assertTrue(Phone.screen(shop).contains("Walnut clock"));

        // A banner for a product id that does not exist.
        backend.catalogue().addBanner(2, "999999", "Gone for good");
        home = Phone.openTab(main, 0);
        tapBanner(home, banners);
        // Tapping the banner for the missing product starts no activity at all.
        assertEquals(null, Phone.startNext(home));
    }

    /** The titles the grid shows, in order. */
    private static List<String> titles(Activity list) {
        List<String> titles = new ArrayList<>();
        // Reads the "text tvItemName: " lines of the screen dump, so the list follows the order
        // the grid shows.
        for (String line : Phone.screen(list).split("\n")) {
            if (line.startsWith("text tvItemName: ")) {
                titles.add(line.substring("text tvItemName: ".length()));
            }
        }
        return titles;
    }

    /** Sets the drawer's filter and applies it. */
    private static void filter(Activity list, String min, String max, int type, int sort) {
        ((EditText) list.findViewById(R.id.filter_price_min)).setText(min);
        ((EditText) list.findViewById(R.id.filter_price_max)).setText(max);
        ((RadioGroup) list.findViewById(R.id.filter_product_type_group)).check(type);
        // The sort option is a view id that is clicked, unlike the product type, which is checked
        // in its radio group; done then applies everything.
        list.findViewById(sort).performClick();
        click(list, R.id.filter_done_btn);
    }

    @Test
    public void searchFiltersByCategoryWordsPriceAndConditionAndSortsEachWay() throws Exception {
        Activity add = Phone.openTab(newUserMain(newEmail()), 2);
        // The last argument marks the item's condition. Oak bench alone gets 1, and it is the only
        // one the used filter returns below.
        ProductForm.list(add, "Oak stool", 40, 2, ProductForm.ELECTRONICS, 0);
        ProductForm.list(add, "Oak bench", 90, 2, ProductForm.ELECTRONICS, 1);
        ProductForm.list(add, "Oak table", 200, 2, ProductForm.ELECTRONICS, 0);
        // Pine table is listed in category 0 rather than electronics, so the category list leaves
        // it out. The word search for "oak" leaves it out too.
        ProductForm.list(add, "Pine table", 150, 2, 0, 0);
        Activity buyer = newUserMain(newEmail());
        Activity page = Flows.productPage(buyer, "Oak bench");
        // Liking Oak bench makes it the most-liked oak item, for the like sort below.
        click(page, R.id.like_toggle_btn);

        Activity list = Flows.productList(buyer, "Electronics & gadgets", null);
        List<String> all = titles(list);
        assertTrue(all.containsAll(List.of("Oak stool", "Oak bench", "Oak table")));
        assertFalse(all.contains("Pine table"));

        list = Flows.productList(buyer, null, "oak");
        // Prices 50 to 300, ascending: Oak stool at 40 drops out, leaving bench (90) and then
        // table (200).
        filter(list, "50", "300", R.id.filter_all_radio, R.id.filter_price_asc_radio);
        assertEquals(List.of("Oak bench", "Oak table"), titles(list));
        // New items only, by price descending: table (200), then stool (40).
        filter(list, "0", "", R.id.filter_new_radio, R.id.filter_price_desc_radio);
        assertEquals(List.of("Oak table", "Oak stool"), titles(list));
        filter(list, "0", "", R.id.filter_used_radio, R.id.filter_date_desc_radio);
        assertEquals(List.of("Oak bench"), titles(list));
        // From 50 up, by date ascending: bench is listed before table, so it comes first.
        filter(list, "50", "", R.id.filter_all_radio, R.id.filter_date_asc_radio);
        assertEquals(List.of("Oak bench", "Oak table"), titles(list));
        filter(list, "0", "", R.id.filter_all_radio, R.id.filter_like_desc_radio);
        assertEquals("Oak bench", titles(list).get(0));
        filter(list, "0", "", R.id.filter_all_radio, R.id.filter_view_asc_radio);
        // Views ascending puts Oak bench last of the three, since its page is the only one opened.
        assertEquals("Oak bench", titles(list).get(2));
    }

    @Test
    public void theProductPageShowsItsInfoQuestionsAndReviewsAndRecordsTheView() throws Exception {
        String seller = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Copper kettle", 55, 6, ProductForm.ELECTRONICS);
        Activity buyer = newUserMain(newEmail());
        Activity page = Flows.productPage(buyer, "Copper kettle");
        // Gives the product page's loads 500 ms before its info is read.
        Phone.settleFor(500);
        String info = Phone.screen(page);
        assertTrue(info, info.contains("Copper kettle") && info.contains("6") && info.contains(Flows.name(seller)));
        String productID = backend.catalogue().productId("Copper kettle");
        // Opening the page registers a view for the product's id, and some request reaches
        // upload.php.
        assertEquals(productID, backend.lastRead("viewHistoryRegister.php").get("productIDString"));
        assertNotNull(backend.lastRead("upload.php"));
        ((RadioGroup) page.findViewById(R.id.product_section_selection_group)).check(R.id.faq_radio);
        ((RadioGroup) page.findViewById(R.id.product_section_selection_group)).check(R.id.review_radio);
        Phone.settle();
        assertEquals(productID, backend.lastRead("faqGet.php").get("productID"));
        assertEquals(productID, backend.lastRead("reviewGet.php").get("productID"));
    }

    @Test
    public void likingCountsAndListsTheProductAndUnlikingTakesItBack() throws Exception {
        ProductForm.list(Phone.openTab(newUserMain(newEmail()), 2), "Glass vase", 30, 1, ProductForm.ELECTRONICS);
        Activity buyer = newUserMain(newEmail());
        Activity page = Flows.productPage(buyer, "Glass vase");
        click(page, R.id.like_toggle_btn);
        // After the like, the product shows in the buyer's Like list.
        assertTrue(Phone.screen(SellingTest.buyRow(buyer, "Like list")).contains("Glass vase"));
        // Each productPage call opens a fresh page, so the like count is read again from the
        // backend's data.
        assertEquals("1", ((android.widget.TextView) Flows.productPage(buyer, "Glass vase").findViewById(R.id.like_textview)).getText().toString());

        page = Flows.productPage(buyer, "Glass vase");
        // A second tap on the toggle undoes the like: the product leaves the Like list and the
        // count goes back to 0.
        click(page, R.id.like_toggle_btn);
        assertFalse(Phone.screen(SellingTest.buyRow(buyer, "Like list")).contains("Glass vase"));
        assertEquals("0", ((android.widget.TextView) Flows.productPage(buyer, "Glass vase").findViewById(R.id.like_textview)).getText().toString());
    }

    @Test
    public void aReportNeedsAReasonAndReachesTheMarketplace() throws Exception {
        ProductForm.list(Phone.openTab(newUserMain(newEmail()), 2), "Fake watch", 20, 1, ProductForm.ELECTRONICS);
        Activity page = Flows.productPage(newUserMain(newEmail()), "Fake watch");
        click(page, R.id.more_button);
        // The first item of the more menu's dialog opens the report screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.settle();
        Activity report = Phone.startNext(page);
        // Submitting with no reason picked adds no report to the backend.
        int before = backend.support().reports().size();
        click(report, R.id.submit_button);
        assertEquals(before, backend.support().reports().size());

        ListView reasons = (ListView) report.findViewById(android.R.id.list);
        // performItemClick on position 1 picks the second reason, which reaches the backend as
        // "Spam or scam".
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
        click(report, R.id.submit_button);
        Map<String, String> last = backend.support().reports().get(backend.support().reports().size() - 1);
        assertEquals(backend.catalogue().productId("Fake watch"), last.get("itemID"));
        assertEquals("Spam or scam", last.get("reason"));
        assertEquals("Item reported", ShadowToast.getTextOfLatestToast());
    }
}
