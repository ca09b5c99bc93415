/*
 * Builds adapters and views on the Robolectric application context and inspects the rows they
 * produce. It checks how CategoryAdapter pairs categories two per row, how tall MyListView
 * measures, and that VouchersAdapter keeps a redeem across a rebind. It also checks what
 * NetworkImageView shows when its cached file is not an image.
 */
package com.app.intelligent.snapsell.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.Category;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.model.VoucherAvailableType;
import com.app.intelligent.snapsell.model.VoucherListViewType;
import com.app.intelligent.snapsell.model.VoucherType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * How the lists lay out their rows: the home grid's categories, the form's full-height list, a
 * redeemed voucher, and an image view of a fixed size whose cached file does not decode.
 */
@RunWith(RobolectricTestRunner.class)
public class RowsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The category names the grid's row shows, "-" for a hidden cell. */
    private static String row(CategoryAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
        View cell = holder.itemView.findViewById(R.id.flCateogry2);
        return ((TextView) holder.itemView.findViewById(R.id.tvCategory1)).getText() + ","
                + (cell.getVisibility() == View.VISIBLE ? ((TextView) holder.itemView.findViewById(R.id.tvCategory2)).getText() : "-");
    }

    @Test
    public void withoutBannersEachCategoryShowsOnceAndAnOddLastRowHasOneCell() {
        CategoryAdapter adapter = new CategoryAdapter(context);
        List<Category> categories = new ArrayList<>();
        for (String name : new String[]{"Men", "Women", "Kids", "Books", "Toys"}) {
            Category category = new Category();
            category.name = name;
            categories.add(category);
        }
        adapter.addCategories(categories);
        // A FrameLayout serves only as the parent to inflate into. The view type of position 0 is
        // used for all rows.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));

        // Five categories in pairs make ceil(5 / 2) = 3 rows.
        assertEquals(3, adapter.getItemCount());
        assertEquals("Men,Women", row(adapter, holder, 0));
        assertEquals("Kids,Books", row(adapter, holder, 1));
        // Earlier binds showed the second cell in this same holder. The "-" therefore also shows
        // that binding hides it again, rather than leaving it visible.
        assertEquals("Toys,-", row(adapter, holder, 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFullHeightListMeasuresWrappedRowsAtItsWidth() {
        MyListView list = new MyListView(context);
        // The text is long enough to wrap onto several lines at 120 px.
        String answer = "A long answer that needs several lines in a narrow list. ".repeat(6);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{answer}));
        list.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        View row = list.getAdapter().getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The same row is measured at the list's 120 px width. The list is expected to equal that
        // row's height plus a fixed 50 px.
        assertEquals(row.getMeasuredHeight() + 50, list.getMeasuredHeight());
    }

    @Test
    public void aRedeemedVoucherRowStaysRedeemedWhenBoundAgain() {
        // The listener does nothing, so any redeemed state seen later must be kept by the adapter
        // itself.
        VouchersAdapter adapter = new VouchersAdapter(context, VoucherAvailableType.AVAILABLE, VoucherListViewType.REDEEM,
                new VouchersAdapter.VoucherAdapterListener() {
                    public void onRedeemClicked(String voucherId) {
                    }

                    public void onVoucherClicked(Voucher voucher) {
                    }
                });
        Voucher voucher = new Voucher();
        voucher.voucherType = VoucherType.SHOP;
        voucher.quantity = 3;
        List<Voucher> vouchers = new ArrayList<>();
        vouchers.add(voucher);
        adapter.setVouchers(vouchers);
        VouchersAdapter.VoucherViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.btnRedeem).performClick();

        // Binding again rebuilds the row from the adapter's data, so the click's effect must
        // outlive the view changes it made.
        adapter.onBindViewHolder(holder, 0);

        assertFalse(holder.itemView.findViewById(R.id.btnRedeem).isEnabled());
        // Three vouchers minus the one redeemed leaves "2 left".
        assertEquals("2 left", ((TextView) holder.itemView.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFixedSizeImageWhoseCachedFileDoesNotDecodeShowsNothing() throws Exception {
        String url = "https://www.marketplace.example/snapSell/image.php?name=broken";
        // The cache file is named by the SHA-1 hash of the URL and holds bytes that are not an
        // image, so the lookup finds a file that will not decode.
        java.nio.file.Files.write(new java.io.File(com.app.intelligent.snapsell.misc.Utils.getStorageRootDir(),
                com.app.intelligent.snapsell.misc.Utils.sha1Hash(url)).toPath(), "not an image".getBytes());
        NetworkImageView image = new NetworkImageView(context, 64, 64);
        image.setImageURL(url);

        // No download task is started because a cached file exists, even though it cannot be
        // decoded.
        assertEquals(null, image.getDownloadTask());
        // The drawable is a BitmapDrawable without a bitmap, so nothing is drawn.
        assertEquals(null, ((android.graphics.drawable.BitmapDrawable) image.getImageView().getDrawable()).getBitmap());
    }
}
