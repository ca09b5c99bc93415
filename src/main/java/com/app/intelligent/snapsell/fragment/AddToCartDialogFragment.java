/*
 * Shows a dialog where a signed-in user picks a colour, a size and a quantity for one product and
 * adds it to the cart. onCreateView reads the title and product from the arguments and turns the
 * comma-separated colour and size fields into option lists. Those lists feed OptionAdapter, whose
 * rows write the user's choices into the fragment's selection fields. The Add button checks those
 * fields, then hands a copy of them to AddToCartTask. That task posts the form off the main thread
 * and, back on it, shows a toast and closes the dialog on success.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.NetworkImageView;
import com.app.intelligent.snapsell.view.NumberPicker;
import com.app.intelligent.snapsell.view.ToggleButtonFlowLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Build instances with newInstance so that the title and product travel in the arguments bundle
 * and are still there when the system recreates the fragment.
 */
public class AddToCartDialogFragment extends DialogFragment {
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_PRODUCT_ITEM = "ARG_PRODUCT_ITEM";

    private ProductItem mProductItem;
    /**
     * Stays null until a colour button is tapped. Add accepts null only when the product offers no
     * colours, and the same rule holds for mSelectedSize.
     */
    private String mSelectedColor;
    private String mSelectedSize;
    /**
     * Starts at 1 to match the picker's minimum, so a user who never touches the picker orders one
     * unit.
     */
    private int mSelectedQuantity = 1;

    public AddToCartDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The product must be Parcelable. onCreateView reads both values back with the same two keys.
     */
    public static AddToCartDialogFragment newInstance(String title, ProductItem productItem) {
        AddToCartDialogFragment fragment = new AddToCartDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelable(ARG_PRODUCT_ITEM, productItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_to_cart_dialog, container, false);

        final Bundle bundle = getArguments();
        // The empty default keeps the title blank when no title was given.
        getDialog().setTitle(bundle.getString(ARG_TITLE, ""));
        mProductItem = (ProductItem)bundle.getParcelable(ARG_PRODUCT_ITEM);

        // The regex also eats spaces around commas, so "Red , Blue" becomes ["Red", "Blue"]. The
        // split lists are copied into ArrayLists because Arrays.asList lists cannot have entries
        // removed.
        final List<String> colorOptions = new ArrayList<>(Arrays.asList(mProductItem.color.split("\\s*,\\s*")));
        final List<String> sizeOptions = new ArrayList<>(Arrays.asList(mProductItem.size.split("\\s*,\\s*")));

        List<String> tempColor = new ArrayList<>();
        List<String> tempSize = new ArrayList<>();

        // Entries that Utils.isStringEmpty flags are gathered first and removed after the loop.
        // Removing from the list while the for-each loop runs over it would throw
        // ConcurrentModificationException.
        for(String option : colorOptions) {
            if(Utils.isStringEmpty(option))
                tempColor.add(option);
        }
        colorOptions.removeAll(tempColor);

        for(String option : sizeOptions) {
            if(Utils.isStringEmpty(option))
                tempSize.add(option);
        }
        sizeOptions.removeAll(tempSize);

        NetworkImageView productThumbnail = (NetworkImageView) rootView.findViewById(R.id.product_thumbnail);
        TextView titleText = (TextView) rootView.findViewById(R.id.product_title_text);
        TextView priceText = (TextView) rootView.findViewById(R.id.product_price_text);
        TextView unitRemainText = (TextView) rootView.findViewById(R.id.product_unit_remaining);
        TextView selectionMsgText = (TextView) rootView.findViewById(R.id.selection_msg_text);
        ListView optionListView = (ListView) rootView.findViewById(android.R.id.list);
        Button addButton = (Button) rootView.findViewById(R.id.add_button);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

        // Assumes the product has at least one photo URL. The first one is used as the thumbnail.
        productThumbnail.setImageURL(mProductItem.photoURLArray.get(0));
        titleText.setText(mProductItem.title);
        priceText.setText(String.format("%s %.2f", mProductItem.currencyLabel, mProductItem.actualPrice));
        // Units left are quantity minus quantitySold, so 10 stocked and 3 sold shows "(7 …)".
        unitRemainText.setText(String.format("(%d %s)", (mProductItem.quantity - mProductItem.quantitySold), getString(R.string.unit_remain)));
        // Only the option kinds actually offered are named. With colours and sizes it reads "
        // color, size, quantity", with neither just " quantity", using the lower-cased resource
        // strings.
        selectionMsgText.setText(String.format(" %s%s%s",
                colorOptions.isEmpty()?"":(getString(R.string.add_to_cart_color).toLowerCase()+", "),
                sizeOptions.isEmpty()?"":(getString(R.string.add_to_cart_size).toLowerCase()+", "),
                getString(R.string.add_to_cart_quantity).toLowerCase()));

        // The units-left figure becomes the quantity picker's maximum.
        optionListView.setAdapter(new OptionAdapter(colorOptions, sizeOptions,
                (mProductItem.quantity - mProductItem.quantitySold)));
        // Rows have no click action of their own. All input comes from the widgets inside each
        // row.
        optionListView.setOnItemClickListener(null);

        // Queued only after setImageURL has been given the first photo, so the download started
        // belongs to that URL.
        DownloadManager.getInstance().addDownloadTaskToAndStartExecute(productThumbnail.getDownloadTask());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();

                // With no signed-in user the login screen opens and the dialog stays up with its
                // choices intact.
                if (user == null) {
                    FacebookLoginFragment.LaunchActivity(getActivity());
                } else {
                    // Colour is checked before size, so one tap shows at most one reminder toast.
                    if(mSelectedColor == null && !colorOptions.isEmpty())
                        Toast.makeText(getActivity(), R.string.add_to_cart_color_verify, Toast.LENGTH_SHORT).show();
                    else if(mSelectedSize == null && !sizeOptions.isEmpty())
                        Toast.makeText(getActivity(), R.string.add_to_cart_size_verify, Toast.LENGTH_SHORT).show();
                    else {
                        // The product's userID is sent as the shop id. The selections are copied
                        // into the task at this moment.
                        new AddToCartTask(user.id, mProductItem.userID,
                                mSelectedQuantity,
                                mSelectedColor,
                                mSelectedSize,
                                mProductItem.id).execute();
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Lays out one row per option kind present: colour first if any colours exist, size next if
     * any sizes exist, and quantity always last.
     */
    private class OptionAdapter extends BaseAdapter {
        private List<String> mColorOptions;
        private List<String> mSizeOptions;
        private int mMaxQuantity;
        /**
         * Both flags are fixed when the adapter is built, so later changes to the lists do not
         * change the row count.
         */
        private boolean isColorOptAvailable;
        private boolean isSizeOptAvailable;

        public OptionAdapter(List<String> colorOptions, List<String> sizeOptions,
                             int maxQuantity) {
            mColorOptions = colorOptions;
            mSizeOptions = sizeOptions;
            mMaxQuantity = maxQuantity;

            isColorOptAvailable = (mColorOptions.size() > 0);
            isSizeOptAvailable = (mSizeOptions.size() > 0);
        }

        /**
         * Colours and sizes gives 3 rows, only sizes gives 2, and neither gives 1, the quantity
         * row alone.
         */
        @Override
        public int getCount() {
            int count = 0;

            count += (isColorOptAvailable)?1:0;
            count += (isSizeOptAvailable)?1:0;
            count += 1;

            return count;
        }

        @Override
        public Object getItem(int position) {
            // There are no item objects. Each row is built straight from the option lists.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final int colorPosition = 0;
            // Size sits just above quantity when sizes exist. With both kinds, count 3 gives size
            // 1 and quantity 2. With sizes only, count 2 gives size 0, the same as colorPosition.
            // With colours only, sizePosition equals quantityPosition and is never reached.
            final int sizePosition = getCount()-1-((isSizeOptAvailable)?1:0);
            final int quantityPosition = getCount()-1;

            // convertView is not reused, so every call inflates a fresh row and adds its buttons
            // and listeners again.
            View rootView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_cart_option_item_layout, parent, false);
            ImageView iconView = (ImageView) rootView.findViewById(R.id.icon);
            TextView titleTextView = (TextView) rootView.findViewById(R.id.primary_text);
            ToggleButtonFlowLayout optionContainer = (ToggleButtonFlowLayout)rootView.findViewById(R.id.option_container);

            // The order of tests matters because positions can coincide. Quantity wins over size,
            // and size wins over colour, which yields the layouts traced above.
            if(position == quantityPosition) {
                iconView.setImageResource(R.drawable.new_quantity_icon);
                titleTextView.setText(R.string.add_to_cart_quantity);

                NumberPicker numberPicker = new NumberPicker(getActivity());
                // Allowed values run from 1 up to the units left. Each change is written straight
                // into mSelectedQuantity.
                numberPicker.setMaxValue(mMaxQuantity);
                numberPicker.setMinValue(1);
                numberPicker.setOnValueChangeListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int newVal) {
                        mSelectedQuantity = newVal;
                    }
                });

                optionContainer.addView(numberPicker,new ViewGroup.MarginLayoutParams(
                        (int) Utils.convertDpToPixel(150), ViewGroup.MarginLayoutParams.WRAP_CONTENT));
            } else if(position == sizePosition) {
                iconView.setImageResource(R.drawable.new_size_icon);
                titleTextView.setText(R.string.add_to_cart_size);

                int optionSize = mSizeOptions.size();
                for(int i=0; i<optionSize; i++) {
                    RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.styled_radio_button,
                            parent, false);
                    radioButton.setText(mSizeOptions.get(i));

                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                            ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                    // 15 pixels of right and bottom margin space the buttons apart as they wrap in
                    // the flow layout.
                    lp.setMargins(0, 0, 15, 15);

                    optionContainer.addView(radioButton,lp );
                }

                // The label of the chosen button becomes the selected size. It is the exact text
                // from the split list, so it is what gets sent.
                optionContainer.setOnSelectionChangedListener(new ToggleButtonFlowLayout.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(int id, String text) {
                        mSelectedSize = text;
                    }
                });
            } else if(position == colorPosition) {
                iconView.setImageResource(R.drawable.new_color_icon);
                titleTextView.setText(R.string.add_to_cart_color);

                int optionSize = mColorOptions.size();
                for(int i=0; i<optionSize; i++) {
                    RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.styled_radio_button,
                            parent, false);
                    radioButton.setText(mColorOptions.get(i));

                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                            ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 15, 15);

                    optionContainer.addView(radioButton,lp );
                }

                optionContainer.setOnSelectionChangedListener(new ToggleButtonFlowLayout.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(int id, String text) {
                        mSelectedColor = text;
                    }
                });
            }

            return rootView;
        }
    }

    /**
     * Sends one add-to-cart request. Its result is true when a response string came back and false
     * otherwise.
     */
    private class AddToCartTask extends AsyncTask<Void,Void,Boolean> {
        private String mUserID;
        private String mShopID;
        private int mQuantity;
        private String mColor;
        private String mSize;
        private String mProductID;

        public AddToCartTask(String userID, String shopID, int quantity,
                             String color, String size, String productID) {
            mUserID = userID;
            mShopID = shopID;
            mQuantity = quantity;
            mColor = color;
            mSize = size;
            mProductID = productID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpPost httpMethod = new HttpPost();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("userID",mUserID));
                nameValuePairs.add(new BasicNameValuePair("shopID",mShopID));
                // The quantity is sent as decimal text, for example "3".
                nameValuePairs.add(new BasicNameValuePair("quantity", "" + mQuantity));
                // Colour and size may be null here when the product offers no such options.
                nameValuePairs.add(new BasicNameValuePair("color",mColor));
                nameValuePairs.add(new BasicNameValuePair("size",mSize));
                nameValuePairs.add(new BasicNameValuePair("productID",mProductID));

                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String url = String.format("%scartAdd.php", "https://www.market-api.example/app/");
                // Any non-null response counts as success. Its contents are not inspected.
                String response = Utils.getStringResponseFromUrl(url, httpMethod);

                if (response == null)
                    return false;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Once the dialog has left its activity there is nothing to tell or close.
            if (!isAdded()) {
                return;
            }
            // Failure leaves the dialog open so the user can try again.
            if(result == false) {
                Toast.makeText(getActivity(), "Unable to add to cart, please try again",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Item is added to cart", Toast.LENGTH_SHORT).show();
                // The activity may already have saved its state (sent to the background).
                dismissAllowingStateLoss();
            }
        }
    }

}
