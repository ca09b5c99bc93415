/*
 * Builds the screen for entering a product listing, either a new one or an existing one passed in
 * as an argument for editing, and submits it to the marketplace API. A twelve-row list shows the
 * fields of one shared ProductItem, with each row's icon, label and hint taken from three parallel
 * resource arrays indexed by row position. Tapping a row opens a text dialog or a picker that
 * writes into that item and redraws the list, while the price row updates the item live through
 * text watchers. Photos and videos are chosen on a separate screen and come back as a media list
 * held by the thumbnail pager adapter. Submitting checks the fields and requires a logged-in user,
 * then a background task uploads each local media file, collects upload IDs and URLs, and posts
 * the item form. On success a new item clears the form, while an edited item is handed back to the
 * caller and the activity finishes.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.MediaInfoHolder;
import com.app.intelligent.snapsell.model.ProductCategoryType;
import com.app.intelligent.snapsell.model.ProductConditionType;
import com.app.intelligent.snapsell.model.ProductDealingMethodType;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.ObservableScrollView;
import com.app.intelligent.snapsell.view.ThumbnailPagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewProductFragment extends BaseFragment 
        implements ObservableScrollView.Callbacks, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Key for the item both ways: read from the fragment arguments in onCreate, and written into
     * the result intent after a successful edit.
     */
    public static final String EXTRA_PRODUCT_ITEM = "product_item";
    /**
     * Request code passed to the media picker screen and matched again in onActivityResult.
     */
    private static final int REQ_CODE_SELECT_IMAGE = 100;

    private ObservableScrollView mObservableScrollView;
    private View mParallaxView;
    private ViewPager mThumbnailViewPager;
    private ListView mProductDetailFieldList;
    /**
     * The single model that every dialog, picker and price watcher writes into and that the list
     * rows read from. It is replaced by the argument item in edit mode and by a fresh instance in
     * resetFields.
     */
    private ProductItem mProductItem = new ProductItem();
    /**
     * Chosen once in onCreate. It selects the title, which submit button is shown, whether
     * existing photos are preloaded, the upload endpoint, and whether an "id" field is sent.
     */
    private boolean mEditMode = false;
   
    /**
     * One icon per list row, in row order. This array, primaryStringResID and fieldHintStringResID
     * must keep the same length and order, because every row position indexes all three.
     */
    private int[] iconResID= new int[] {R.drawable.new_title_icon, 
            R.drawable.new_description_icon, 
            R.drawable.new_category_icon, 
            R.drawable.new_price_icon, 
            R.drawable.new_quantity_icon, 
            R.drawable.new_condition_icon, 
            R.drawable.new_dealing_method_icon, 
            R.drawable.new_location_icon, 
            R.drawable.new_color_icon, 
            R.drawable.new_size_icon, 
            R.drawable.new_warranty_icon, 
            R.drawable.new_keyword_icon};
    
    /**
     * Row labels. Its length is the row count the adapter reports, so the other two arrays must
     * have at least as many entries.
     */
    private int[] primaryStringResID = new int[] {R.string.new_title, 
            R.string.new_description, 
            R.string.new_category, 
            R.string.new_price, 
            R.string.new_stock_quantity, 
            R.string.new_condition, 
            R.string.new_dealing_method, 
            R.string.new_location,
            R.string.new_color, 
            R.string.new_size, 
            R.string.new_warranty, 
            R.string.new_keywords};
    /**
     * A non-zero hint marks a row that is edited through the free-text dialog (positions 0, 1 and
     * 8 to 11). A zero sends the row to a picker branch in onItemClick or, for position 3, to the
     * inline price layout.
     */
    private int[] fieldHintStringResID = new int[] { R.string.new_hint_title, 
            R.string.new_hint_description, 
            0, 
            0, 
            0, 
            0, 
            0, 
            0, 
            R.string.new_hint_color, 
            R.string.new_hint_size, 
            R.string.new_hint_warranty, 
            R.string.new_hint_keyword};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getArguments() must be non-null here. The item is optional, and its presence alone is
        // what turns on edit mode.
        ProductItem productItem = getArguments().getParcelable(EXTRA_PRODUCT_ITEM);
        if (productItem != null) {
            mProductItem = productItem;
            mEditMode = true;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_new_product, container, false);
        if (mEditMode){
            setTitle(R.string.product_edit_title);
        } else {
            setTitle(R.string.add_new_product_title);
        }
        mThumbnailViewPager = (ViewPager) v.findViewById(R.id.product_photo_viewpager);
        // Gap of 5 pixels between thumbnail pages.
        mThumbnailViewPager.setPageMargin(5);
        // The pager is the view that the scroll callback shifts, which gives the parallax effect.
        mParallaxView = mThumbnailViewPager;
        
        mProductDetailFieldList = (ListView) v.findViewById(R.id.product_details_field_list);
        mProductDetailFieldList.setAdapter(new ProductDetailFieldAdapter());
        mProductDetailFieldList.setOnItemClickListener(this);
        
        mObservableScrollView = (ObservableScrollView) v.findViewById(R.id.scroll_view);
        mObservableScrollView.setCallbacks(this);
        
        Button addPhotoVideoButton = (Button) v.findViewById(R.id.add_photo_video_btn);
        addPhotoVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the current media list, if any, so the picker screen opens with the
                // photos already chosen. On the first visit the bundle stays empty.
                Bundle bundle = new Bundle();
                ThumbnailPagerAdapter adapter = (ThumbnailPagerAdapter) mThumbnailViewPager.getAdapter();
                if (adapter != null) {
                    bundle.putParcelableArrayList("ARG_MEDIA_INFO_LIST", adapter.getMediaLists()) ;
                }
                FragmentContainerActivity.launchForResult(AddNewProductFragment.this,
                        AddNewProductPhotoVideoFragment.class,
                        bundle,
                        REQ_CODE_SELECT_IMAGE);
            }
        });

        // Re-applies the parallax offset after every layout pass, so the pager stays in the right
        // place when content changes size without the user scrolling. The listener is never
        // removed.
        mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            public void onGlobalLayout() {
                onScrollChanged(mObservableScrollView.getScrollY());
            }
        });
        
        // Both submit buttons share the fragment's onClick. Only one is visible, depending on the
        // mode.
        Button submitEditBtn = (Button) v.findViewById(R.id.edit_button);
        Button submitBtn = (Button) v.findViewById(R.id.product_submit_btn);
        submitBtn.setOnClickListener(this);
        submitEditBtn.setOnClickListener(this);
        
        View editModeView = v.findViewById(R.id.edit_mode_container);
        editModeView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        submitBtn.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
        
        if (mEditMode){
            // Rebuilds media entries for the photos already on the server, pairing photoArray[i]
            // (the upload ID) with photoURLArray[i] (its URL). The URL list must therefore be at
            // least as long as the ID list.
            ArrayList<MediaInfoHolder> mediaInfoList = new ArrayList<MediaInfoHolder>();
            int photoCount = mProductItem.photoArray.size();
            for (int i = 0; i < photoCount; i++){
                Uri uri = Uri.parse(mProductItem.photoURLArray.get(i));
                String uploadId = mProductItem.photoArray.get(i);
                mediaInfoList.add(new MediaInfoHolder(uploadId, uri, true, false));
                // Sets a new adapter on every pass. After the loop the pager holds all of the
                // item's photos, and if the item has none, no adapter is set.
                mThumbnailViewPager.setAdapter(new ThumbnailPagerAdapter(getActivity(),  mediaInfoList));
            }
        }
        
        return v;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch(requestCode) { 
            case REQ_CODE_SELECT_IMAGE:
                // The returned list replaces the whole media set. A cancelled picker leaves the
                // previous photos in place.
                if(resultCode == Activity.RESULT_OK){
                    ArrayList<MediaInfoHolder> mediaInfoList = returnedIntent.getParcelableArrayListExtra("ARG_MEDIA_INFO_LIST");
                    mThumbnailViewPager.setAdapter(new ThumbnailPagerAdapter(getActivity(),  mediaInfoList));
                }
            break;
        }
    }
    
    @Override
    public void onScrollChanged(int scrollY) {
        // Moves the pager down by half the scroll distance, so it scrolls at half speed. For
        // example, scrollY 200 gives a translation of 100, and the pager rises only 100 pixels on
        // screen.
        mParallaxView.setTranslationY(scrollY * 0.5f);
    }
    
    /**
     * Touch events are not used; only the scroll position drives the parallax.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Text rows go through a full-screen input dialog preloaded with the current value, and a
        // confirmed value is stored by setFieldValue. Position 3 (price) matches no branch here,
        // because it is edited inline in its own row layout.
        if (fieldHintStringResID[position] != 0) {
            String title = getString(primaryStringResID[position]);
            String hint = getString(fieldHintStringResID[position]);
            String value = getFieldValue(position);
            
            TextInputDialogFragment fragment = TextInputDialogFragment.newInstance(title, hint, value);
            // A cancelled dialog leaves the item untouched. Only a confirmed dialog reads
            // "ARG_VALUE" and redraws the list.
            fragment.setOnDismissListener(new FillScreenDialogFragment.OnDismissListener(){
                public void onDismissed(boolean cancel, Bundle bundle) {
                    if (!cancel){
                        String newData = bundle.getString("ARG_VALUE");
                        setFieldValue(position, newData);
                        updateFields();
                    }
                }
            });
            fragment.show(getFragmentManager(), "TextInputDialogFragment");
        } else if (position == 2) {
            ProductCategoryType[] categoryTypes = ProductCategoryType.values();
            List<ProductCategoryType> categoryTypeList = new ArrayList<ProductCategoryType>(); 
            categoryTypeList.addAll(Arrays.asList(categoryTypes));
            categoryTypeList.remove(ProductCategoryType.I_FEEL_LUCKY.id);
            
            // The picker names start at list entry 1, so the first category never appears and the
            // array is one shorter than the list.
            String[] categoryName = new String[categoryTypeList.size() - 1];
            for (int i = 1, n = categoryTypeList.size(); i < n; i++){
                categoryName[i - 1] = getString(categoryTypeList.get(i).stringID);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.new_category);
            builder.setItems(categoryName, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    // Maps dialog index "which" back to an enum value by adding 1, matching the
                    // one-entry offset used when the names were built. For example, the first name
                    // shown (which 0) selects values()[1].
                    ProductCategoryType productCategory = ProductCategoryType.values()[which + 1];
                    mProductItem.productCategoryType = productCategory;
                    dialog.dismiss();
                    updateFields();
                }
            });
            builder.show();
        } else if (position == 4){
             AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
             alert.setTitle(R.string.new_stock_quantity);
             final EditText input = new EditText(getActivity());
             // Numeric keyboard with a single-line field. The OK handler parses the text with 1
             // passed as the default.
             input.setInputType(InputType.TYPE_CLASS_NUMBER);
             input.setSingleLine();
             alert.setView(input);
             alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                     mProductItem.quantity = Utils.parseInteger(input.getText().toString(), 1);
                     updateFields();
                 }
             });
             alert.setNegativeButton("Cancel",
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                         }
                     });
             alert.show();
        } else if (position == 5){
            String[] conditionName;

            List<ProductConditionType> conditionTypes = new ArrayList<ProductConditionType>(Arrays.asList(ProductConditionType.values()));
            // As with categories, the first condition value is left out of the picker, so the name
            // array is one shorter and a choice maps back with which + 1.
            conditionName = new String[conditionTypes.size() - 1];
            for (int i = 1, n = conditionTypes.size(); i < n; i++){
                conditionName[i - 1] = getString(conditionTypes.get(i).stringID);
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.new_condition);
            builder.setItems(conditionName, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    ProductConditionType productCondition = ProductConditionType.values()[which + 1];
                    mProductItem.productConditionType = productCondition;
                    dialog.dismiss();
                    updateFields();
                }
            });
            builder.show();
           
        } else if (position == 6){
            String[] dealingMethodName;

            List<ProductDealingMethodType> dealingMethodTypes = new ArrayList<ProductDealingMethodType>(Arrays.asList(ProductDealingMethodType.values()));
            // Every dealing method is offered, so the dialog index maps directly onto values()
            // with no offset.
            dealingMethodName = new String[dealingMethodTypes.size()];
            for (int i = 0, n = dealingMethodTypes.size(); i < n; i++){
                dealingMethodName[i] = getString(dealingMethodTypes.get(i).stringID);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.new_dealing_method);
            builder.setItems(dealingMethodName, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    ProductDealingMethodType dealingMethod = ProductDealingMethodType.values()[which];
                    mProductItem.productDealingMethodType = dealingMethod;
                    dialog.dismiss();
                    updateFields();
                }
            });
            builder.show();
        } else if (position == 7){
            // Locations come from a string-array resource, and the chosen string is stored on the
            // item as-is.
            final String[] locations= getResources().getStringArray(R.array.location);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.new_location);
            builder.setItems(locations, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    String location = locations[which];
                    mProductItem.location = location;
                    dialog.dismiss();
                    updateFields();
                }
            });
            builder.show();
        }
        
    }
    
    /**
     * Makes the list call getView again for every row, which re-reads all values from
     * mProductItem. Each setter path calls this after changing the item.
     */
    private void updateFields() {
        ((BaseAdapter) mProductDetailFieldList.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Used after a successful new submission. Clears the model and the photos so another product
     * can be entered.
     */
    private void resetFields() {
        mProductItem = new ProductItem();
        mThumbnailViewPager.setAdapter(null);
        updateFields();
    }
    
    /**
     * Returns the message for the first failing check in a fixed order (photos first, keywords
     * last), or null when all pass. Size is the only text field not checked, and the submit task
     * sends a null size as an empty string. The task reads the other checked text fields and enum
     * types without null checks, so it relies on this check running first.
     */
    private String verifyFields() {
        String message = null;
        if (mThumbnailViewPager.getAdapter() == null || mThumbnailViewPager.getAdapter().getCount() == 0){
            message = getString(R.string.new_verify_photo_field);
        } else if (Utils.isStringEmpty(mProductItem.title)){
            message = getString(R.string.new_verify_title_field);
        } else if (Utils.isStringEmpty(mProductItem.description)){
            message = getString(R.string.new_verify_description_field);
        } else if (mProductItem.productCategoryType == null){
            message = getString(R.string.new_verify_category_field);
        } else if (mProductItem.price <= 0){
            // Zero and negative prices are rejected, so the price row's fallback of 0 for empty
            // text never passes.
            message = getString(R.string.new_verify_price_field);
        } else if (mProductItem.quantity <= 0){
            message = getString(R.string.new_verify_stock_quantity_field);
        } else if (mProductItem.productConditionType == null){
            message = getString(R.string.new_verify_condition_field);
        } else if (mProductItem.productDealingMethodType == null){
            message = getString(R.string.new_verify_dealing_method_field);
        } else if (Utils.isStringEmpty(mProductItem.location)){
            message = getString(R.string.new_verify_location_field);
        } else if (Utils.isStringEmpty(mProductItem.color)){
            message = getString(R.string.new_verify_color_field);
        } else if (Utils.isStringEmpty(mProductItem.warranty)){
            message = getString(R.string.new_verify_warranty_field);
        } else if (Utils.isStringEmpty(mProductItem.keywords)){
            message = getString(R.string.new_verify_keywords_field);
        }
        
        return message;
    }
    
    /**
     * Writes text from the input dialog into the item field for that row. Positions with no case,
     * such as 2 to 6, are ignored.
     */
    private void setFieldValue(int position, String value) {
        if (position == 0){
            mProductItem.title = value;
        } else if (position == 1){
            mProductItem.description = value;
        } else if (position == 7){
            mProductItem.location = value;
        } else if (position == 8){
            mProductItem.color = value;
        } else if (position == 9){
            mProductItem.size = value;
        } else if (position == 10){
            mProductItem.warranty = value;
        } else if (position == 11){
            mProductItem.keywords = value;
        }
    }
    
    /**
     * Reverse of setFieldValue for the same positions. Any other position gives an empty string,
     * which fills the dialog's initial value and the rows' secondary text.
     */
    private String getFieldValue(int position) {
        return position == 0 ? mProductItem.title : 
            (position == 1 ? mProductItem.description : 
            (position == 7 ? mProductItem.location : 
            (position == 8 ? mProductItem.color : 
            (position == 9 ? mProductItem.size :
            (position == 10 ? mProductItem.warranty :
            (position == 11 ? mProductItem.keywords : ""))))));
    }
    
    /**
     * Builds one row per label. getItem returns null, because every row reads its data straight
     * from mProductItem by position.
     */
    private class ProductDetailFieldAdapter extends BaseAdapter {

        public int getCount() {
            return primaryStringResID.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new view on every call and ignores convertView, so each redraw after
         * updateFields also creates new price watchers bound to the new row's fields.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            
            if (position == 3){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_new_item_price_layout, parent, false);
                ImageView iconView = (ImageView) v.findViewById(R.id.icon);
                iconView.setImageResource(iconResID[position]);
                
                final EditText priceEditText = (EditText) v.findViewById(R.id.product_price_edittext);
                final EditText discountEditText = (EditText) v.findViewById(R.id.product_discount_edittext);
                final EditText shippingFeeEditText = (EditText) v.findViewById(R.id.product_shipping_fee_edittext);
                TextView serviceFeeTitleTextView = (TextView) v.findViewById(R.id.product_service_fee_title_textview);
                final TextView serviceFeeTextView = (TextView) v.findViewById(R.id.product_service_fee_textview);
                final TextView sellingPriceTextView = (TextView) v.findViewById(R.id.product_selling_price_textview);
                
                // The service-fee label is formatted with a fixed 0.0 argument, whatever the
                // item's fee value.
                serviceFeeTitleTextView.setText(getString(R.string.new_service_fee, 0.0f));
                
                // Price and shipping use two decimals and discount uses none. For example, a price
                // of 12.5 shows as "12.50" and a discount of 10.0 as "10".
                priceEditText.setText(String.format("%.2f", mProductItem.price));
                discountEditText.setText(String.format("%.0f", mProductItem.discountPercentage));
                shippingFeeEditText.setText(String.format("%.2f", mProductItem.shippingFee));
                serviceFeeTextView.setText(String.format("%.2f", mProductItem.getServiceFee()));
                sellingPriceTextView.setText(String.format("%.2f", mProductItem.getSellingPrice()));
                
                
                TextWatcher textWatcher = new TextWatcher() {

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        double price = Utils.parseDouble(priceEditText.getText().toString(), 0);
                        // The discount is parsed as an integer and capped at 99, so "150" becomes
                        // 99 and empty text becomes 0. The field is then rewritten with the capped
                        // value.
                        double discount = Math.min(99, Utils.parseInteger(discountEditText.getText().toString(), 0));
                        double shippingFee = Utils.parseDouble(shippingFeeEditText.getText().toString(), 0);
                        
                        mProductItem.shippingFee = shippingFee;
                        mProductItem.price = price;
                        mProductItem.discountPercentage = discount;
                        // Caches the computed selling price on the item, so the submitted
                        // actualPrice matches the value shown below.
                        mProductItem.actualPrice = mProductItem.getSellingPrice();
                        
                        // Detach while rewriting the clamped discount so this watcher is not re-triggered;
                        // the cursor goes back to the end, where the next digit is typed.
                        discountEditText.removeTextChangedListener(this);
                        discountEditText.setText(String.format("%.0f", discount));
                        discountEditText.setSelection(discountEditText.length());
                        discountEditText.addTextChangedListener(this);
                        
                        serviceFeeTextView.setText(String.format("%.2f", mProductItem.getServiceFee()));
                        sellingPriceTextView.setText(String.format("%.2f", mProductItem.actualPrice));
                    }

                    public void afterTextChanged(Editable s) {
                    }
                };
                
                // One watcher serves all three fields, since any change recomputes price,
                // discount, shipping fee, service fee and selling price together.
                priceEditText.addTextChangedListener(textWatcher);
                discountEditText.addTextChangedListener(textWatcher);
                shippingFeeEditText.addTextChangedListener(textWatcher);
            }
            else
            {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_new_item_layout, parent, false);
               
                ImageView iconView = (ImageView) v.findViewById(R.id.icon);
                iconView.setImageResource(iconResID[position]);
                String primaryText = parent.getContext().getString(primaryStringResID[position]);
                TextView primaryTextView = (TextView) v.findViewById(R.id.primary_text);
                primaryTextView.setText(primaryText);
                
                TextView secondaryTextView = (TextView) v.findViewById(R.id.secondary_text);
                if (fieldHintStringResID[position] != 0){
                    // Text rows show their stored value. Rows without a hint are filled by the
                    // branches below from the enum's string resource, the quantity or the
                    // location.
                    secondaryTextView.setText(getFieldValue(position));
                } else if (position == 2){
                    if (mProductItem.productCategoryType != null){
                        secondaryTextView.setText(mProductItem.productCategoryType.stringID);
                    }
                } else if (position == 4){
                    // Quantity is always written, so this row's secondary text is never empty and
                    // stays visible even at 0.
                    secondaryTextView.setText(String.format("%d", mProductItem.quantity));
                } else if (position == 5){
                    if (mProductItem.productConditionType != null){
                        secondaryTextView.setText(mProductItem.productConditionType.stringID);
                    }
                } else if (position == 6){
                    if (mProductItem.productDealingMethodType != null){
                        secondaryTextView.setText(mProductItem.productDealingMethodType.stringID);
                    }
                } else if (position == 7){
                    secondaryTextView.setText(mProductItem.location);
                }
                
               
                // Hides the second line when it is blank, for example a category not yet chosen,
                // so the row shows only its label.
                if (secondaryTextView.getText().toString().trim().length() == 0){
                    secondaryTextView.setVisibility(View.GONE);
                } else {
                    secondaryTextView.setVisibility(View.VISIBLE);
                }
            }
            
            return v;
        }
    }

    /**
     * Serves both submit buttons. A validation failure shows a toast, a missing user opens the
     * login screen without submitting, and otherwise the upload task starts.
     */
    public void onClick(View v) {
        String message = verifyFields();
        if (message != null){
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } else {
            SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
            if (user == null){
                FacebookLoginFragment.LaunchActivity(getActivity());
            } else {
                ThumbnailPagerAdapter adapter = (ThumbnailPagerAdapter) mThumbnailViewPager.getAdapter();
                // The adapter is non-null here, because verifyFields has already required at least
                // one page. The task gets the same ProductItem object, so its changes also appear
                // on the fragment's model.
                new SubmitProductTask(mEditMode, user.id, mProductItem, adapter.getMediaLists()).execute();
            }
        }
    }
    
    private class SubmitProductTask extends AsyncTask<Void, Void, Boolean> {

        private String mUserID;
        private List<MediaInfoHolder> mMediaInfoList;
        private ProductItem mProductItem;
        private ProgressDialog mDialog;
        private boolean mEditMode;

        /**
         * Runs on the UI thread, where getString is available. The currency ID and label are set
         * on the shared item before any upload.
         */
        public SubmitProductTask(boolean editMode, String userID, ProductItem productItem, ArrayList<MediaInfoHolder> mediaInfoList) {
            super();
            mEditMode = editMode;
            mUserID = userID;
            mProductItem = productItem;
            mMediaInfoList = mediaInfoList;
            mProductItem.currencyID = "1";
            mProductItem.currencyLabel = getString(R.string.currency_label);
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.add_new_product_submitting_data));
            // Non-cancelable, so the form cannot be changed or submitted again while the upload
            // runs.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Parallel lists of upload IDs and URLs, filled in the same order as the media list.
            List<String> mediaUploadIds = new ArrayList<String>();
            List<String> mediaUploadUrl = new ArrayList<String>();
            
            try {
                // One timestamp for the whole submission, so file names differ only by the media
                // index. Index 3, for example, adds "00003" after the timestamp.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateString = dateFormat.format(new Date());
                int mediaCount = mMediaInfoList.size();
                for (int i = 0; i < mediaCount; i++) {
                    MediaInfoHolder mediaInfo = mMediaInfoList.get(i);
                    // Media already on the server are reused by ID and URL without another upload.
                    if (!mediaInfo.isLocal) {
                        mediaUploadIds.add(mediaInfo.uploadId);
                        mediaUploadUrl.add(mediaInfo.mediaUri.toString());
                    } else {
                        Uri uri = mediaInfo.mediaUri;
                        String responseBody;
                        
                        if (!mediaInfo.isImage) {
                            // Reads the whole video file into memory in 1 KB chunks, closing the
                            // stream even if a read fails. An IOException here ends the task with
                            // failure.
                            InputStream inputStream = new FileInputStream(new File(uri.getPath()));
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] b = new byte[1024];
                            int bytesRead = 0;
                            try {
                                while ((bytesRead = inputStream.read(b)) != -1) {
                                    bos.write(b, 0, bytesRead);
                                }
                            } finally {
                                inputStream.close();
                            }
                            byte[] bytes = bos.toByteArray();

                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                            String encodedData = Base64.encodeToString(bytes, Base64.DEFAULT);
                            // Name pattern: user ID, an underscore, the timestamp, the five-digit
                            // index, then the extension found from the path.
                            String filename = String.format("%s_%s%05d.%s", mUserID, dateString, i, fileExtension);

                            // The video upload also carries a mini-size frame compressed as JPEG
                            // at quality 100 and sent as a data URI. The video data itself is sent
                            // as plain Base64.
                            Bitmap bm = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                            ByteArrayOutputStream thumbnailOutput = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOutput);
                            bytes = thumbnailOutput.toByteArray();

                            String encodedThumbnailData = Base64.encodeToString(bytes, Base64.DEFAULT);
                            String thumbnailFilename = String.format("%s_%s%05d.jpg", mUserID, dateString, i);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("filefield", encodedData));
                            nameValuePairs.add(new BasicNameValuePair("recallid", filename));
                            nameValuePairs.add(new BasicNameValuePair("thumbnailFilefield", String.format("data:image/jpg;base64,%s",encodedThumbnailData)));
                            nameValuePairs.add(new BasicNameValuePair("thumbnailRecallid", thumbnailFilename));
                            nameValuePairs.add(new BasicNameValuePair("mode", "Base64"));
                            nameValuePairs.add(new BasicNameValuePair("type", "video"));

                            HttpPost httpMethod = new HttpPost();
                            httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                            String url = String.format("%svideoFileUpload.php", "https://www.marketplace.example/api/");
                            responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                        } else {
                            // Tries the URI's path as a file first. When that does not decode, it
                            // loads the image through the content resolver instead.
                            Bitmap oriBitmap = BitmapFactory.decodeFile(uri.getPath());
                            if (oriBitmap == null) {
                                oriBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            }

                            int height = oriBitmap.getHeight();
                            int width = oriBitmap.getWidth();

                            // Scale down so the longer side is at most 640 px, keeping the aspect ratio
                            float ratio = (float) height / (float) width;
                            // With an 960-wide, 1280-tall image the ratio is 1.333, so the height
                            // becomes 640 and the width (int)(640 / 1.333) = 480. With 1280 wide
                            // and 960 tall the ratio is 0.75, giving 640 by 480. An image of 500
                            // by 400 is left at its size.
                            if (Math.max(height, width) > 640) {
                                if (ratio > 1) {
                                    height = 640;
                                } else {
                                    height = (int) (640 * ratio);
                                }
                                if (ratio > 1) {
                                    width = (int) (640 / ratio);
                                } else {
                                    width = 640;
                                }
                            }

                            // Makes a bitmap of exactly the computed size. Because the aspect
                            // ratio is kept, the result is a scaled copy rather than a cropped
                            // one.
                            Bitmap bm = ThumbnailUtils.extractThumbnail(oriBitmap, width, height);

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Images are re-encoded as JPEG at quality 90 and sent as a data URI
                            // with a ".jpg" name, whatever their original format.
                            bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            byte[] bytes = bos.toByteArray();

                            String encodedData = Base64.encodeToString(bytes, Base64.DEFAULT);
                            String filename = String.format("%s_%s%05d.jpg", mUserID, dateString, i);

                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("filefield", String.format("data:image/jpg;base64,%s", encodedData)));
                            nameValuePairs.add(new BasicNameValuePair("recallid", filename));
                            nameValuePairs.add(new BasicNameValuePair("mode", "base64"));
                            nameValuePairs.add(new BasicNameValuePair("type", "image"));

                            HttpPost httpMethod = new HttpPost();
                            httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                            
                            String url = String.format("%simageupload.php", "https://www.marketplace.example/api/");
                            responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                        }

                        // If there is no response (an error page), or it is not JSON or lacks
                        // "apiUploadsID" or "fileurl", the whole submission fails, as it does on
                        // an I/O failure.
                        if (responseBody == null) {
                            return false;
                        }
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            String fileUploadID = json.getString("apiUploadsID");
                            String fileUrl = json.getString("fileurl");
                            mediaUploadIds.add(fileUploadID);
                            mediaUploadUrl.add(fileUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            
            // These lists replace the item's previous photo arrays. Remote media that were already
            // uploaded were carried over above in list order, so the submitted photo order matches
            // the pager order.
            mProductItem.photoArray = mediaUploadIds;
            mProductItem.photoURLArray = mediaUploadUrl;
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Puts a backslash before each apostrophe in free text, so "Bob's" is sent as
            // "Bob\'s".
            nameValuePairs.add(new BasicNameValuePair("title", mProductItem.title.replace("'", "\\'")));
            nameValuePairs.add(new BasicNameValuePair("description", mProductItem.description.replace("'", "\\'")));
            // The category is sent as its id minus one; an id of 3 is sent as "2". Condition and
            // dealing method are sent with their ids unchanged.
            nameValuePairs.add(new BasicNameValuePair("category", String.format("%s", mProductItem.productCategoryType.id - 1)));
            nameValuePairs.add(new BasicNameValuePair("price", String.format("%s", mProductItem.price)));
            nameValuePairs.add(new BasicNameValuePair("discountPercentage", String.format("%s", mProductItem.discountPercentage)));
            nameValuePairs.add(new BasicNameValuePair("actualPrice", String.format("%s", mProductItem.actualPrice)));
            nameValuePairs.add(new BasicNameValuePair("color", mProductItem.color.replace("'", "\\'")));
            nameValuePairs.add(new BasicNameValuePair("size", mProductItem.size == null ? "" : mProductItem.size.replace("'", "\\'")));
            nameValuePairs.add(new BasicNameValuePair("currencyID", mProductItem.currencyID));
            nameValuePairs.add(new BasicNameValuePair("currencyLabel", mProductItem.currencyLabel));
            nameValuePairs.add(new BasicNameValuePair("dealingMethod", String.format("%s", mProductItem.productDealingMethodType.id)));
            nameValuePairs.add(new BasicNameValuePair("itemCondition", String.format("%s", mProductItem.productConditionType.id)));
            nameValuePairs.add(new BasicNameValuePair("location", mProductItem.location.replace("'", "\\'")));
            nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
            nameValuePairs.add(new BasicNameValuePair("warranty", mProductItem.warranty.replace("'", "\\'")));
            // Only the upload IDs are sent, joined by commas, such as "11,12". The URLs stay on
            // the item.
            nameValuePairs.add(new BasicNameValuePair("photoArray", TextUtils.join(",", mProductItem.photoArray)));
            nameValuePairs.add(new BasicNameValuePair("quantity", String.format("%s", mProductItem.quantity)));
            nameValuePairs.add(new BasicNameValuePair("keywords", mProductItem.keywords.replace("'", "\\'")));

            if (mEditMode){
                // The edit endpoint receives the existing item ID, so it can identify which
                // listing to change.
                nameValuePairs.add(new BasicNameValuePair("id", mProductItem.id));
            }
            
            try {
                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                // The same base URL as the media uploads, with the endpoint chosen by mode.
                String url = String.format("%s%s", "https://www.marketplace.example/api/", mEditMode ? "addItemEdit.php" : "addItem.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                // Only a missing response counts as failure; the body's content is not checked.
                if (responseBody == null) {
                    return false;
                }
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean status) {
            // Once the fragment has left its activity, the activity and its dialog are gone.
            if (!isAdded()) {
                return;
            }
            // The dialog is closed before any outcome is shown.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            
            if (status) {
                Toast.makeText(getActivity(), R.string.add_new_product_submission_succeeded, Toast.LENGTH_SHORT).show();
                // After an edit, the updated item, with its new photo lists, goes back to the
                // caller and the activity closes. A new item instead clears the form for the next
                // entry.
                if (mEditMode){
                    Intent data = new Intent(); 
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_PRODUCT_ITEM, mProductItem);
                    data.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    resetFields();
                }
            } else {
                Toast.makeText(getActivity(), R.string.add_new_product_submission_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
