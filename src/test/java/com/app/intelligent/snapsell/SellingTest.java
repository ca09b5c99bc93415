package com.app.intelligent.snapsell;

import static com.app.intelligent.snapsell.Flows.click;
import static com.app.intelligent.snapsell.Flows.fragmentOf;
import static com.app.intelligent.snapsell.Flows.newEmail;
import static com.app.intelligent.snapsell.Flows.newUserMain;
import static org.junit.Assert.assertEquals;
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
