/*
 * Shows one list row per shop cart, each with a header checkbox and a freshly built list of item
 * rows. Selection state lives in mSelections, which runs parallel to mShoppingCarts and holds one
 * Boolean per cart item at the same index. The constructor fills it, and header and item checkbox
 * clicks write to it. Each write calls notifyDataSetChanged and then hands both lists to the
 * listener. Edit mode switches each item row between a quantity picker and a read-only info block.
 * mSelections is built only in the constructor, so its index alignment holds only for the carts
 * and items present at that time.
 */
package com.app.intelligent.snapsell.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.model.ShoppingCart;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartAdapter extends BaseAdapter {
    private List<ShoppingCart> mShoppingCarts;
    /**
     * The outer index is the cart position and the inner index is the item position in that cart's
     * cartItems; the sizes match those lists as they stood when the adapter was built.
     */
    private List<List<Boolean>> mSelections;

    /**
     * Set once in the constructor; it decides the initial selections, the row layout and whether
     * out-of-stock checkboxes are enabled.
     */
    private Boolean mIsEditMode;

    /**
     * May be null; every call site checks it before use.
     */
    private OnSelectionChangedListener mListener;

    public interface OnSelectionChangedListener {
        /**
         * Receives the adapter's live lists, not copies, so a listener that changes them changes
         * the adapter's state.
         */
        void onSelectionChanged(List<List<Boolean>> selections, List<ShoppingCart> shoppingCarts);
        void onShopClicked(String shopID);
    }

    public ShoppingCartAdapter(List<ShoppingCart> shoppingCarts, boolean isEditMode) {

        mIsEditMode = Boolean.valueOf(isEditMode);

        this.mShoppingCarts = shoppingCarts;
        this.mSelections = new ArrayList<>();

        int ei = this.mShoppingCarts.size();
        for (int i = 0; i < ei; ++i) {
            List<Boolean> selection = new ArrayList<>();
            ShoppingCart sc = this.mShoppingCarts.get(i);
            int ej = sc.cartItems.size();
            for (int j = 0; j < ej; ++j) {

                // Out-of-stock items always start unselected; other items start selected outside
                // edit mode and unselected in edit mode. Example: a cart holding an in-stock item
                // and an out-of-stock item, outside edit mode, gives [true, false].
                if (sc.cartItems.get(j).outOfStock) {
                    selection.add(Boolean.FALSE);
                } else {
                    selection.add(Boolean.valueOf(!mIsEditMode.booleanValue()));
                }

            }
            mSelections.add(selection);
        }
    }

    /**
     * Returns the live list that the checkbox clicks mutate.
     */
    public List<List<Boolean>> getSelections() {
        return this.mSelections;
    }

    public List<ShoppingCart> getShoppingCarts() {
        return this.mShoppingCarts;
    }

    /**
     * Returns true for a cart with no items, so an empty section shows its header checkbox
     * checked. Out-of-stock items cannot be selected, so they are not counted.
     */
    private boolean isAllChildChecked(int sectionIndex) {
        List<Boolean> selections = this.mSelections.get(sectionIndex);
        List<CartItem> items = this.mShoppingCarts.get(sectionIndex).cartItems;
        boolean isAllChecked = true;
        // The loop is bounded by the selection count, so it relies on cartItems having at least
        // that many entries.
        int ei = selections.size();
        for (int i = 0; i < ei; ++i) {
            if (items.get(i).outOfStock) {
                continue;
            }
            isAllChecked = selections.get(i).booleanValue();
            if (!isAllChecked) {
                break;
            }
        }
        return isAllChecked;
    }

    /**
     * Returns true when every item is out of stock, and also for an empty cart because the loop
     * never runs. Example: [out, in] stops at index 1 and returns false. The result disables the
     * header checkbox.
     */
    private boolean isAllChildOutOfStock(int sectionIndex) {
        List<CartItem> items = this.mShoppingCarts.get(sectionIndex).cartItems;
        boolean isAllOutOfStock = true;
        int ei = items.size();
        for (int i = 0; i < ei; ++i) {
            isAllOutOfStock = items.get(i).outOfStock;
            if (!isAllOutOfStock) {
                break;
            }
        }
        return isAllOutOfStock;
    }

    @Override
    public int getCount() {
        return this.mShoppingCarts.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mShoppingCarts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when carts are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old views; every field and listener is reset below, and the
        // item container is cleared in addCartItemsToContainer.
        if (convertView == null) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_section_item_layout, parent, false);
            convertView = v;
        }

        final ShoppingCart shoppingCart = this.mShoppingCarts.get(position);
        final List<Boolean> selections = this.mSelections.get(position);

        LinearLayout cartItemsContainer = (LinearLayout) convertView.findViewById(R.id.cart_item_container);
        TextView sellerNameTextView = (TextView) convertView.findViewById(R.id.seller_name_text);
        TextView itemCountTextView = (TextView) convertView.findViewById(R.id.item_count_text);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

        View availableVoucherContainer = convertView.findViewById(R.id.llVouchersAvailable);
        TextView availableVoucher = (TextView) convertView.findViewById(R.id.tvVouchersAvailable);
        LinearLayout shopContainer = (LinearLayout) convertView.findViewById(R.id.llShop);

        sellerNameTextView.setText(shoppingCart.username);
        // The count includes out-of-stock items, e.g. three items render as "3" followed by the
        // localized items label.
        itemCountTextView.setText(String.format("%d %s", shoppingCart.cartItems.size(), parent.getContext().getString(R.string.shopping_cart_items)));
        checkBox.setChecked(isAllChildChecked(position));
        checkBox.setEnabled(!isAllChildOutOfStock(position));
        // A header click applies the new state to the whole cart, but out-of-stock items are
        // forced to false; isAllChildChecked leaves them out, so the header shows the new state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                List<CartItem> items = shoppingCart.cartItems;
                boolean isChecked = cb.isChecked();
                int ei = selections.size();
                for (int i = 0; i < ei; ++i) {
                    selections.set(i, items.get(i).outOfStock ? false : isChecked);
                }

                // Redraws every row, so item checkboxes pick up the new state and the header
                // recomputes from isAllChildChecked.
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onSelectionChanged(mSelections, mShoppingCarts);
                }
            }
        });

        // Hidden when the voucher list is null or empty, so a recycled row never keeps another
        // cart's voucher text.
        if (shoppingCart.createdVoucherArray != null && shoppingCart.createdVoucherArray.size() > 0) {
            availableVoucherContainer.setVisibility(View.VISIBLE);
            int voucherArraySize = shoppingCart.createdVoucherArray.size();
            // The voucher count picks the plural form and is also formatted into it.
            availableVoucher.setText(String.format(SnapSellApplication.instance().getResources().getQuantityText(R.plurals.shopping_cart_vouchers_available, voucherArraySize).toString(), voucherArraySize));
        } else {
            availableVoucherContainer.setVisibility(View.GONE);
        }

        shopContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShopClicked(shoppingCart.id);
                }
            }
        });

        addCartItemsToContainer(cartItemsContainer, shoppingCart.cartItems, selections, mIsEditMode.booleanValue());
        return convertView;
    }

    private void addCartItemsToContainer(LinearLayout container,
                                         List<CartItem> cartItems, final List<Boolean> selections, boolean isEditMode) {
        // Every call clears the container and inflates one new view per item; item views are not
        // reused, and each notifyDataSetChanged rebuilds them.
        container.removeAllViews();
        int ei = cartItems.size();
        for (int i = 0; i < ei; ++i) {

            final CartItem item = cartItems.get(i);
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.cart_item_item_layout, container, false);
            TextView titleTextView = (TextView) v.findViewById(R.id.product_title_text);
            NetworkImageView productPicture = (NetworkImageView) v.findViewById(R.id.product_image);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.number_picker);
            TextView outOfStockTextView = (TextView) v.findViewById(R.id.out_of_stock_text);
            View infoContainer = (View) v.findViewById(R.id.info_container);

            if (isEditMode) {
                numberPicker.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.INVISIBLE);
                // The picker range runs from 1 to the units not yet sold, e.g. quantity 10 and
                // quantitySold 7 give 1..3.
                numberPicker.setMaxValue(item.productItem.quantity - item.productItem.quantitySold);
                numberPicker.setMinValue(1);
                numberPicker.setValue(item.quantity);
                numberPicker.setOnValueChangeListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int newVal) {
                        // Writes straight into the cart item without calling the selection
                        // listener.
                        item.quantity = newVal;
                    }
                });
            } else {
                numberPicker.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
                TextView colorTextView = (TextView) v.findViewById(R.id.color_text);
                TextView priceTextView = (TextView) v.findViewById(R.id.price_text);
                TextView sizeTextView = (TextView) v.findViewById(R.id.size_text);
                TextView quantityTextView = (TextView) v.findViewById(R.id.quantity_text);

                colorTextView.setText(item.color);
                priceTextView.setText(String.format("%s %.2f", item.productItem.currencyLabel, item.productItem.actualPrice));
                sizeTextView.setText(item.size);
                quantityTextView.setText("" + item.quantity);
            }

            // Only the first photo URL is used, so each product needs at least one.
            productPicture.setImageURL(item.productItem.photoURLArray.get(0));
            titleTextView.setText(item.productItem.title);

            outOfStockTextView.setVisibility(item.outOfStock ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selections.get(i).booleanValue());
            // In edit mode every checkbox is enabled; outside it an out-of-stock item's checkbox
            // is disabled. Example: an out-of-stock item is clickable only in edit mode.
            checkBox.setEnabled(mIsEditMode || !item.outOfStock);

            // Copied to a final local so the click listener can write to this item's slot.
            final int index = i;
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // In edit mode this can mark an out-of-stock item true; isAllChildChecked
                    // skips such items, so the header ignores them.
                    selections.set(index, cb.isChecked());
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onSelectionChanged(mSelections, mShoppingCarts);
                    }
                }
            });

            // Queues the image download on every row build, including the rebuild after each
            // selection change.
            DownloadManager.getInstance().addDownloadTaskToAndStartExecute(productPicture.getDownloadTask());
            container.addView(v);

        }
    }

    /**
     * Pass null to stop the selection and shop-click callbacks.
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mListener = listener;
    }
}
