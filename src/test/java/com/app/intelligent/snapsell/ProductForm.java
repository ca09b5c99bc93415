package com.app.intelligent.snapsell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Fills the add-product form as a seller would, with photos the phone's gallery hands over. */
final class ProductForm {
    /** The category's place in the form's list, which leaves out "all". */
    static final int ELECTRONICS = 3;

    private ProductForm() {
    }

    /** A photo on the phone: a JPEG of one colour. */
    static Uri photo(int rgb) throws Exception {
        // 800 by 600 pixels, all set to the one colour.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 800; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = File.createTempFile("gallery", ".jpg");
        ImageIO.write(image, "jpg", file);
        // A file Uri, read by the app as if the gallery had handed it over.
        return Uri.fromFile(file);
    }

    /** Opens the photo screen, picks one photo from the gallery and comes back with it. */
    static void addPhoto(Activity add, int rgb) throws Exception {
        pick(add, 1, photo(rgb));
    }

    /** Opens the photo screen, picks a video the camera recorded and comes back with it. */
    static void addVideo(Activity add) throws Exception {
        File video = File.createTempFile("camera", ".mp4");
        // The file holds only these bytes. The frame and metadata the app reads are registered
        // below, with Robolectric's retriever, for this file's path.
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(video.getAbsolutePath());
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The duration is reported as zero.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        pick(add, 2, Uri.fromFile(video));
    }

    /** Opens the photo screen, takes the item (1 photos, 2 videos) from the gallery as the phone hands it over, and comes back. */
    private static void pick(Activity add, int item, Uri media) throws Exception {
        Flows.click(add, R.id.add_photo_video_btn);
        Activity photos = Phone.startNext(add);
        Flows.click(photos, R.id.add_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.settle();
        Intent pick = shadowOf(photos).getNextStartedActivity();
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));
        Phone.settle();
        // The done action finishes the photo screen with its result, and returnResult hands it
        // back to the form.
        shadowOf(photos).clickMenuItem(R.id.action_done);
        Phone.settle();
        Phone.returnResult(photos);
    }

    /** Taps the form's row, which opens its dialog. */
    private static void openRow(Activity add, int row) {
        ListView rows = (ListView) add.findViewById(R.id.product_details_field_list);
        // Position and id are both the row index.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        Phone.settle();
    }

    /** Types into the form's text row through its dialog. */
    static void text(Activity add, int row, String value) {
        openRow(add, row);
        Flows.answerTextDialog(add, value);
    }

    /** Picks the item of the row's list dialog. */
    static void pick(Activity add, int row, int item) {
        openRow(add, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.settle();
    }

    /** Types the price, discount and shipping fee into the form's inline row. */
    static void price(Activity add, String price, String discount, String shipping) {
        ListView rows = (ListView) add.findViewById(R.id.product_details_field_list);
        android.view.View row = rows.getAdapter().getView(3, null, rows);
        ((EditText) row.findViewById(R.id.product_price_edittext)).setText(price);
        // The seller taps the end of the discount field and types the digits one by one.
        EditText discountText = (EditText) row.findViewById(R.id.product_discount_edittext);
        // The cursor starts at the end, so each digit appends: "10" becomes "1", then "10".
        discountText.setSelection(discountText.length());
        for (char digit : discount.toCharArray()) {
            discountText.getText().insert(discountText.getSelectionStart(), String.valueOf(digit));
        }
        ((EditText) row.findViewById(R.id.product_shipping_fee_edittext)).setText(shipping);
    }

    static void quantity(Activity add, int quantity) {
        openRow(add, 4);
        // This dialog's view is the EditText itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(String.valueOf(quantity));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
    }

    /** Fills every field the form checks and submits it. */
    static void list(Activity add, String title, int price, int quantity, int category) throws Exception {
        // Condition 0 means new.
        list(add, title, price, quantity, category, 0);
    }

    /** The same, new (condition 0) or used (1). */
    static void list(Activity add, String title, int price, int quantity, int category, int condition) throws Exception {
        // The colours default to "Natural".
        list(add, title, price, quantity, category, condition, "Natural");
    }

    /** The same, offering the colours (comma-separated). */
    static void list(Activity add, String title, int price, int quantity, int category, int condition, String colors) throws Exception {
        // The photo is added first, before the rows are filled.
        addPhoto(add, 0x3366cc);
        text(add, 0, title);
        text(add, 1, title + ", as new");
        pick(add, 2, category);
        // Discount and shipping are always "10" and "5", whatever the price.
        price(add, String.valueOf(price), "10", "5");
        quantity(add, quantity);
        pick(add, 5, condition);
        pick(add, 6, 1);
        pick(add, 7, 0);
        text(add, 8, colors);
        text(add, 10, "1 year");
        text(add, 11, title.toLowerCase());
        Flows.click(add, R.id.product_submit_btn);
    }
}
