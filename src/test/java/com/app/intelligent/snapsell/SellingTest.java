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
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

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
    private Backend backend;

    @Before
    public void boot() throws Exception {
        backend = Phone.boot();
        SnapSellApplication.instance().setCurrentUser(null);
    }

    /** The profile tab with the section showing. */
    private static String profileSection(Activity main, int radio) {
        Activity profile = Phone.openTab(main, 4);
        ((android.widget.RadioGroup) profile.findViewById(R.id.section_selection_group)).check(radio);
        Phone.settle();
        return Phone.screen(profile);
    }

    @Test
    public void theProfileTabShowsTheFiguresAndWhatTheUserSellsLikedAndViewed() throws Exception {
        String seller = newEmail();
        ProductForm.list(Phone.openTab(newUserMain(seller), 2), "Teak side table", 300, 2, ProductForm.ELECTRONICS);

        Activity buyerMain = newUserMain(newEmail());
        Activity page = Flows.productPage(buyerMain, "Teak side table");
        click(page, R.id.like_toggle_btn);
        String liked = profileSection(buyerMain, R.id.like_radio);
        assertTrue(liked, liked.contains("Teak side table"));
        assertTrue(profileSection(buyerMain, R.id.viewed_radio).contains("Teak side table"));
        assertFalse(profileSection(buyerMain, R.id.selling_radio).contains("Teak side table"));
        System.out.println("PROFILE " + liked);

        String own = profileSection(Flows.mainAs(seller, "secret123"), R.id.selling_radio);
        assertTrue(own.contains("Teak side table"));
    }

    @Test
    public void aListedProductShowsInTheSellersListItsCategoryAndSearch() throws Exception {
        Activity main = newUserMain(newEmail());
        Activity add = Phone.openTab(main, 2);
        ProductForm.list(add, "Brass desk lamp", 120, 10, ProductForm.ELECTRONICS);
        assertEquals(add.getString(R.string.add_new_product_submission_succeeded), ShadowToast.getTextOfLatestToast());

        assertTrue(Phone.screen(Phone.openTab(main, 4)).contains("Brass desk lamp"));
        assertTrue(Phone.screen(Flows.productList(main, "Electronics & gadgets", null)).contains("Brass desk lamp"));
        assertTrue(Phone.screen(Flows.productList(main, null, "desk lamp")).contains("Brass desk lamp"));
    }
}
