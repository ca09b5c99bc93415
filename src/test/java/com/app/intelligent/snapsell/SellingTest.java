/*
 * Drives the app's selling screens end to end under Robolectric. Each test signs up fresh users
 * through Flows and lists products with ProductForm. It then walks from screen to screen by taking
 * the next started activity from Phone, and asserts on rendered screen text, toasts or field
 * errors. The Backend from Phone.boot holds the data every user and activity sees. Flows.mainAs
 * and newUserMain switch who is signed in, so the order of those calls decides whose view an
 * assertion checks. The small helpers open the profile sections, the transactions rows, the
 * voucher form and a shop's voucher list, so each test reads as a user journey.
 */
package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.fragmentOf;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.app.intelligent.snapsell.fragment.AddNewProductFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.Backend;

/** Selling: the profile tab, listing and editing products, answering questions, shop vouchers. */
@RunWith(RobolectricTestRunner.class)
public class SellingTest {
    /**
     * Kept so a test can inspect the requests the app sent, as the listing test does with the last
     * addItem.php call.
     */
    private Backend backend;

    /**
     * Runs before every test, so each test's assertions query the Backend of its own boot.
     */
    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
    }

    /** The profile tab with the section showing. */
    private static String profileSection(Activity main, int radio) {
        // Tab index 4 is the profile tab, as the tab order checked in SignInTest shows. Checking a
        // radio button switches the section, and settling lets its list load before the screen
        // text is read.
        Activity profile = Phone.openTab(main, 4);
        ((android.widget.RadioGroup) profile.findViewById(R.id.section_selection_group)).check(radio);
        Phone.settle();
        return Phone.screen(profile);
    }

    /** The transactions tab's sell row, opened. */
    static Activity sellRow(Activity main, String row) {
        // The row is clicked in the tab's own list, and the same activity is returned because the
        // row's content is shown in place. Callers reach that content through Flows.shown or
        // Flows.shownList.
        Activity transactions = SalesOrdersTest.sellRows(main);
        Flows.clickRow((ListView) transactions.findViewById(android.R.id.list), row);
        return transactions;
    }

    /** Whether a buyer's search for the words shows the title. */
    private static boolean buyerFinds(String words, String title) throws Exception {
        // Remembers the signed-in seller so the session can be restored after a throwaway buyer
        // searches. Without that, the caller's next steps would run as the buyer.
        String seller = SnapSellApplication.instance().getCurrentUser().email;
        // A brand-new buyer searches with no category. The result only tells whether the title
        // text appears anywhere on the result screen.
        boolean found = Phone.screen(Flows.productList(newUserMain(newEmail()), null, words)).contains(title);
        // Signs the seller back in with the password every test user is given at sign-up.
        Flows.mainAs(seller, "secret123");
        return found;
    }

    @Test
    public void anEditedProductAndItsListingShowInTheDetailAndTheLists() throws Exception {
        Activity main = newUserMain(newEmail());
        // Tab 2 is the add-product tab. Listing there creates the product the rest of the test
        // edits and unlists.
        ProductForm.list(Phone.openTab(main, 2), "Rattan chair", 150, 3, ProductForm.ELECTRONICS);

        Activity selling = sellRow(main, "Products selling");
        Flows.clickRow(Flows.shownList(selling), "Rattan chair");
        // The product's detail opens as a new activity. The same edit_button id opens the form
        // from the detail and submits it on the form.
        Activity detail = Phone.startNext(selling);
        click(detail, R.id.edit_button);
        Activity form = Phone.startNext(detail);
        // Field index 0 of the form is the title, going by the assertions that follow.
        ProductForm.text(form, 0, "Rattan armchair");
        click(form, R.id.edit_button);
        // The detail is checked only after the form's result has been delivered back to it.
        Phone.returnResult(form);
        assertTrue(Phone.screen(detail).contains("Rattan armchair"));
        // A different user's search also finds the new title, so the edit reached the backend and
        // not only the local screen.
        assertTrue(buyerFinds("rattan", "Rattan armchair"));

        // The listing button toggles. After one click its label offers to add the product back and
        // buyers no longer find it; a second click makes it searchable again.
        click(detail, R.id.btnAddRemoveListing);
        assertEquals(detail.getString(R.string.product_add_to_listing),
                ((android.widget.Button) detail.findViewById(R.id.btnAddRemoveListing)).getText().toString());
        assertFalse(buyerFinds("rattan", "Rattan armchair"));
        click(detail, R.id.btnAddRemoveListing);
        assertTrue(buyerFinds("rattan", "Rattan armchair"));
        // Finishing the detail and returning its result lets the selling list show the edited
        // title.
        detail.finish();
        Phone.returnResult(detail);
        assertTrue(Phone.screen(selling).contains("Rattan armchair"));
    }

    /** The transactions tab's buy row, opened. */
    static Activity buyRow(Activity main, String row) {
        // Unlike sellRow, the row is clicked directly in tab 1's list, where the buy rows are
        // found.
        Activity transactions = Phone.openTab(main, 1);
        Flows.clickRow((ListView) transactions.findViewById(android.R.id.list), row);
        return transactions;
    }

    @Test
    public void theSellersAnswerReachesTheBuyersFaqList() throws Exception {
        // The seller lists the teapot, then a separate buyer asks a question from the FAQ section
        // of the product page.
        String seller = newEmail(), buyer = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Clay teapot", 40, 5, ProductForm.ELECTRONICS);
        Activity page = Flows.productPage(newUserMain(buyer), "Clay teapot");
        ((android.widget.RadioGroup) page.findViewById(R.id.product_section_selection_group)).check(R.id.faq_radio);
        // The add button opens a text dialog, which answerTextDialog fills and confirms.
        click(page, R.id.add_new_faq_btn);
        Flows.answerTextDialog(page, "Does it come with cups?");

        // Back as the seller, the FAQ questions row lists the product. Switching its filter to
        // unanswered then lists the new question.
        Activity questions = sellRow(Flows.mainAs(seller, "secret123"), "FAQ questions");
        Flows.clickRow(Flows.shownList(questions), "Clay teapot");
        ((android.widget.RadioGroup) Flows.shown(questions).getView().findViewById(R.id.faq_group)).check(R.id.faq_unanswered_btn);
        Phone.settle();
        Flows.clickRow(Flows.shownList(questions), "Does it come with cups?");
        // Clicking the question opens the answer screen as its own activity.
        Activity answer = Phone.startNext(questions);
        Flows.type(answer, R.id.faq_answer_text, "Yes, two cups.");
        click(answer, R.id.submit_button);
        // A finishing answer screen is the test's sign that the answer was accepted.
        assertTrue(answer.isFinishing());

        // The buyer's FAQ answers row lists the product. Opening it shows the seller's reply in
        // place.
        Activity answers = buyRow(Flows.mainAs(buyer, "secret123"), "FAQ answers");
        Flows.clickRow(Flows.shownList(answers), "Clay teapot");
        assertTrue(Phone.screen(answers).contains("Yes, two cups."));
    }

    /** Picks the date, days from today, in the date picker the row opens. */
    private static void pickDate(Activity form, int row, int days) {
        // The row opens a support DialogFragment tagged datePicker. The date is set on its
        // DatePickerDialog and confirmed with the positive button, as a user would.
        click(form, row);
        java.util.Calendar date = java.util.Calendar.getInstance();
        // Calendar.add carries over month and year ends, so adding 7 days near a month's end lands
        // in the next month.
        date.add(java.util.Calendar.DAY_OF_MONTH, days);
        // If the click did not open a picker, findFragmentByTag returns null and the call chain
        // throws at getDialog. The form must also be an AppCompatActivity for the cast.
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ((android.support.v4.app.DialogFragment)
                ((android.support.v7.app.AppCompatActivity) form).getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        dialog.updateDate(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH), date.get(java.util.Calendar.DAY_OF_MONTH));
        // Confirming hands the date back to the form, and settling lets that run before the next
        // field is touched.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
    }

    /** The seller's shop voucher, created from the sell rows; returns the voucher list. */
    static Activity createVoucher(Activity main, String minimum, String rate, String quantity) throws Exception {
        Activity vouchers = sellRow(main, "Shop voucher lists");
        // The add button lives in the shown fragment's view, not in the activity's own layout.
        Flows.shown(vouchers).getView().findViewById(R.id.btnAddVoucher).performClick();
        Phone.settle();
        Activity form = Phone.startNext(vouchers);
        Flows.type(form, R.id.etMinimumSpent, minimum);
        Flows.type(form, R.id.etDiscountRate, rate);
        Flows.type(form, R.id.etQuantity, quantity);
        // The voucher runs from today until seven days from today.
        pickDate(form, R.id.llStartDate, 0);
        pickDate(form, R.id.llEndDate, 7);
        click(form, R.id.btnAddVoucher);
        // A form that has not finished refused its input, so it is returned for the caller to read
        // its field errors. Otherwise its result goes back to the list, and the list is returned.
        // Example: a minimum of 12.5 keeps the form open with an error on the minimum field.
        if (!form.isFinishing()) {
            return form;
        }
        Phone.returnResult(form);
        return vouchers;
    }

    /** From the product's page to its seller's shop vouchers. */
    private static Activity shopVouchers(Activity buyerMain, String title) throws Exception {
        // Buyer side: product page, then the seller's shop, then the shop's voucher list, each a
        // newly started activity.
        Activity page = Flows.productPage(buyerMain, title);
        click(page, R.id.seller_profile_btn);
        Activity shop = Phone.startNext(page);
        click(shop, R.id.vouchers_button);
        return Phone.startNext(shop);
    }

    /** The same, redeeming the first; returns that list. */
    static Activity redeemFromShop(Activity buyerMain, String title) throws Exception {
        Activity redeem = shopVouchers(buyerMain, title);
        Flows.tapText(redeem, "Redeem");
        return redeem;
    }

    @Test
    public void aShopVoucherIsCreatedEditedAndRedeemedByABuyer() throws Exception {
        String seller = newEmail();
        Activity main = newUserMain(seller);
        // The seller needs a listed product so that a buyer can reach the shop from the product
        // page.
        ProductForm.list(Phone.openTab(main, 2), "Silk scarf", 80, 4, ProductForm.ELECTRONICS);
        // Minimum 50, rate 10, quantity 5; the list then shows 5 left.
        Activity vouchers = createVoucher(main, "50", "10", "5");
        assertTrue(Phone.screen(vouchers).contains("5 left"));
        // A second try with a decimal minimum gets the unfinished form back, and its minimum field
        // carries the whole-number error.
        EditText decimal = (EditText) createVoucher(main, "12.5", "10", "5").findViewById(R.id.etMinimumSpent);
        assertEquals(main.getString(R.string.vouchers_create_whole_number), String.valueOf(decimal.getError()));

        // Tapping the voucher opens an edit form with the create form's ids. Setting the quantity
        // to 1 leaves 1 left.
        Flows.tapText(vouchers, "5 left");
        Activity edit = Phone.startNext(vouchers);
        Flows.type(edit, R.id.etQuantity, "1");
        click(edit, R.id.btnAddVoucher);
        Phone.returnResult(edit);
        assertTrue(Phone.screen(vouchers).contains("1 left"));

        Activity buyerMain = newUserMain(newEmail());
        // Two copies of the seller's voucher list are opened. The stale one is opened first, then
        // the second redeems the only voucher, leaving 0 left.
        Activity stale = shopVouchers(buyerMain, "Silk scarf");
        assertTrue(Phone.screen(redeemFromShop(buyerMain, "Silk scarf")).contains("0 left"));
        // Redeeming from the stale list fails because none remain. It shows the failure toast, and
        // that list then reads 0 left as well.
        Flows.tapText(stale, "Redeem");
        assertEquals(main.getString(R.string.vouchers_list_redeem_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.screen(stale).contains("0 left"));

        // The buyer's own vouchers, behind the profile tab's vouchers button, show the redeemed
        // one as available, with its minimum spend printed to two decimals.
        Activity profile = Phone.openTab(buyerMain, 4);
        click(profile, R.id.vouchers_button);
        String mine = Phone.screen(Phone.startNext(profile));
        assertTrue(mine.contains("Minimum spend RM 50.00") && mine.contains("Available"));

        Flows.mainAs(seller, "secret123");
        // Back as the seller, a pull to refresh reloads the list, which no longer shows 1 left.
        Phone.pullToRefresh(Flows.shown(vouchers).getView().findViewById(R.id.multi_swipe_refresh_layout));
        assertFalse(Phone.screen(vouchers).contains("1 left"));
    }

    @Test
    public void theFormRefusesAMissingPhotoOrTitle() throws Exception {
        Activity add = Phone.openTab(newUserMain(newEmail()), 2);
        // Submitting the empty form complains about the photo first, ahead of the title.
        click(add, R.id.product_submit_btn);
        assertEquals(add.getString(R.string.new_verify_photo_field), ShadowToast.getTextOfLatestToast());
        // A plain file is created at the Snapsell path under the public Pictures directory, so
        // nothing can create a folder of that name there.
        File pictures = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Snapsell");
        assertTrue(pictures.createNewFile());
        ProductForm.addPhoto(add, 0x3333cc);
        // With that file in place, the form still reports a missing photo after a photo is added.
        click(add, R.id.product_submit_btn);
        assertEquals(add.getString(R.string.new_verify_photo_field), ShadowToast.getTextOfLatestToast());
        // Once the file is removed, the photo is accepted, and the next missing field, the title,
        // is reported.
        assertTrue(pictures.delete());
        ProductForm.addPhoto(add, 0xcc3333);
        click(add, R.id.product_submit_btn);
        assertEquals(add.getString(R.string.new_verify_title_field), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProfileTabShowsTheFiguresAndWhatTheUserSellsLikedAndViewed() throws Exception {
        String seller = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Teak side table", 300, 2, ProductForm.ELECTRONICS);

        Activity buyerMain = newUserMain(newEmail());
        Activity page = Flows.productPage(buyerMain, "Teak side table");
        // Liking the product from its page puts it in the buyer's liked section. Opening the page
        // puts it in viewed.
        click(page, R.id.like_toggle_btn);
        String liked = profileSection(buyerMain, R.id.like_radio);
        assertTrue(liked, liked.contains("Teak side table"));
        Activity profile = Phone.openTab(buyerMain, 4);
        ((android.widget.RadioGroup) profile.findViewById(R.id.section_selection_group)).check(R.id.like_radio);
        // Pausing and resuming the profile through the instrumentation checks that the liked list
        // still shows the product after a pause and resume.
        android.app.Instrumentation phone = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(profile);
        phone.callActivityOnResume(profile);
        Phone.settle();
        assertTrue(Phone.screen(profile).contains("Teak side table"));
        assertTrue(profileSection(buyerMain, R.id.viewed_radio).contains("Teak side table"));
        // The buyer's selling section does not list another user's product.
        assertFalse(profileSection(buyerMain, R.id.selling_radio).contains("Teak side table"));
        System.out.println("PROFILE " + liked);

        // Signed back in as the seller, the selling section lists the seller's own product.
        String own = profileSection(Flows.mainAs(seller, "secret123"), R.id.selling_radio);
        assertTrue(own.contains("Teak side table"));
    }

    @Test
    public void aListedProductShowsInTheSellersListItsCategoryAndSearch() throws Exception {
        Activity main = newUserMain(newEmail());
        Activity add = Phone.openTab(main, 2);
        // A video is added before listing. The request's photoArray, split on commas, must then
        // hold two entries.
        ProductForm.addVideo(add);
        ProductForm.list(add, "Brass desk lamp", 120, 10, ProductForm.ELECTRONICS);
        assertEquals(2, backend.lastRead("addItem.php").get("photoArray").split(",").length);
        assertEquals(add.getString(R.string.add_new_product_submission_succeeded), ShadowToast.getTextOfLatestToast());

        // The listed product shows on the profile tab, under its category and in a keyword search.
        assertTrue(Phone.screen(Phone.openTab(main, 4)).contains("Brass desk lamp"));
        assertTrue(Phone.screen(Flows.productList(main, "Electronics & gadgets", null)).contains("Brass desk lamp"));
        assertTrue(Phone.screen(Flows.productList(main, null, "desk lamp")).contains("Brass desk lamp"));
    }
}
