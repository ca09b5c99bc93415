/*
 * Shows a filter form for the product list (category, minimum and maximum price, product type and
 * sort order) and, when Done is pressed, packs its state into a ProductListFilter for a registered
 * listener. onCreateView finds the widgets, wires the category chooser dialog and the Reset and
 * Done buttons, then fills in defaults through initDefaultValue. The chosen category lives in
 * mProductCategory, which the dialog, setCategory and initDefaultValue all write. setCategory
 * writes the category label view, so it needs onCreateView to have run first.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductCategoryType;
import com.app.intelligent.snapsell.model.ProductListFilter;
import com.app.intelligent.snapsell.view.ToggleButtonGroupGridLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductFilterFragment extends BaseFragment {
    private EditText mPriceMinText;
    private EditText mPriceMaxText;
    private RadioGroup mProductTypeGroup;
    private ToggleButtonGroupGridLayout mSortByGroup;
    private TextView mProductCategoryText;

    /**
     * Starts null; the dialog and setCategory set it, and initDefaultValue falls back to ALL. Done
     * passes its current value into the filter.
     */
    private ProductCategoryType mProductCategory;

    /**
     * Receives the filter built on Done; while it is null, Done does nothing.
     */
    private OnProductListFilterSetListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_filter, container, false);
        ViewGroup categoryViewGroup = (ViewGroup) v.findViewById(R.id.filter_category);
        Button resetButton = (Button) v.findViewById(R.id.filter_reset_btn);
        Button doneButton = (Button) v.findViewById(R.id.filter_done_btn);
        mProductTypeGroup = (RadioGroup) v.findViewById(R.id.filter_product_type_group);
        mSortByGroup = (ToggleButtonGroupGridLayout) v.findViewById(R.id.filter_sort_group);
        mPriceMinText = (EditText) v.findViewById(R.id.filter_price_min);
        mPriceMaxText = (EditText) v.findViewById(R.id.filter_price_max);
        mProductCategoryText = (TextView) v.findViewById(R.id.filter_category_text);

        categoryViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels follow the order of ProductCategoryType.values(), so a dialog
                // position maps back to the constant at the same index.
                List<ProductCategoryType> categoryTypes = new ArrayList<ProductCategoryType>(Arrays.asList(ProductCategoryType.values()));
                String[] categoryName = new String[categoryTypes.size()];
                Context context = ProductFilterFragment.this.getActivity();
                int i = 0;
                for (int count = categoryTypes.size(); i < count; i++) {
                    categoryName[i] = context.getString(categoryTypes.get(i).stringID);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ProductFilterFragment.this.getActivity());
                builder.setTitle(R.string.filter_category);
                builder.setItems(categoryName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the tapped label, and values() returns the same
                        // order used to build the labels, so index 2 picks the third constant.
                        mProductCategory = ProductCategoryType.values()[which];
                        mProductCategoryText.setText(getActivity().getString(mProductCategory.stringID));
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset restores the price, type and sort defaults but keeps the chosen category,
                // because mProductCategory is no longer null at this point.
                initDefaultValue();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Empty or unparsable price text falls back to 0 for the minimum and to no
                    // upper bound for the maximum.
                    int minPrice = Utils.parseInteger(mPriceMinText.getText().toString(), 0);
                    int maxPrice = Utils.parseInteger(mPriceMaxText.getText().toString(), Integer.MAX_VALUE);
                    int sortType = getSortType();
                    int productType = getProductType();

                    // The category comes from field state, while prices, sort and type are read
                    // fresh from the widgets at the moment Done is pressed.
                    ProductListFilter filter = new ProductListFilter(mProductCategory, minPrice, maxPrice, sortType, productType);
                    mListener.onProductListFilterSet(filter);
                }
            }
        });

        initDefaultValue();

        return v;
    }

    /**
     * Lets the host preselect a category. ProductListFragment calls it from its own onCreateView,
     * after this fragment's views exist.
     */
    public void setCategory(ProductCategoryType type) {
        mProductCategory = type;
        mProductCategoryText.setText(getActivity().getString(mProductCategory.stringID));
    }

    private void initDefaultValue() {
        // Min shows "0" while max is left empty, so Done reads no upper bound unless the user
        // types a max.
        mPriceMinText.setText("0");
        mPriceMaxText.setText("");
        // The defaults are all product types and newest first, which getSortType and
        // getProductType turn into code 0 for each.
        mProductTypeGroup.check(R.id.filter_all_radio);
        mSortByGroup.check(R.id.filter_date_desc_radio);

        // This only replaces a null category, so a category set earlier through setCategory or the
        // dialog survives Reset.
        if (mProductCategory == null) {
            mProductCategory = ProductCategoryType.ALL;
        }

        mProductCategoryText.setText(getActivity().getString(mProductCategory.stringID));
    }

    /**
     * Maps the checked sort button to the integer code sent in the filter: date newest 0, date
     * oldest 1, price high 2, price low 3, likes high 4, likes low 5, views high 6, views low 7.
     * Any other id, including none checked, gives -1.
     */
    private int getSortType() {
        int id = mSortByGroup.getCheckedRadioButtonId();
        return id == R.id.filter_date_desc_radio ? 0 :
               id == R.id.filter_date_asc_radio ? 1 :
               id == R.id.filter_price_desc_radio ? 2 :
               id == R.id.filter_price_asc_radio ? 3 :
               id == R.id.filter_like_desc_radio ? 4 :
               id == R.id.filter_like_asc_radio ? 5 :
               id == R.id.filter_view_desc_radio ? 6 :
               id == R.id.filter_view_asc_radio ? 7 : -1;

    }

    /**
     * Gives 0 for all, 1 for new and 2 for used; any other id, including no selection, gives -1.
     */
    private int getProductType() {
        int id = mProductTypeGroup.getCheckedRadioButtonId();
        return id == R.id.filter_all_radio ? 0 :
               id == R.id.filter_new_radio ? 1 :
               id == R.id.filter_used_radio ? 2 : -1;
    }

    public void setOnProductListFilterSetListener(OnProductListFilterSetListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the fragment that shows the list, which reloads with the filter it receives.
     */
    public interface OnProductListFilterSetListener {
        void onProductListFilterSet(ProductListFilter filter);
    }
}
