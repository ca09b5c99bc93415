/*
 * Pairs a product with its FAQ question counts, parsed from JSON and passed between Android
 * components as a Parcelable. parseJSonString hands each element of a JSON array to
 * parseJSONObject. parseJSONObject reads the product through ProductItem.parseJSONObject and then
 * the two counts. writeToParcel and the private Parcel constructor share one field order: product,
 * total, then unanswered. Any change to one of them must be made in the other as well.
 */
package com.app.intelligent.snapsell.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFaqOverviewItem implements Parcelable {

    public ProductItem productItem;
    public int totalFAQQuestion;
    public int totalFAQUnanswered;

    public ProductFaqOverviewItem() {

    }

    /**
     * Returns an empty list for null input. On a JSON error the exception is only printed, and the
     * list holds just the items parsed before the failing element.
     */
    public static List<ProductFaqOverviewItem> parseJSonString(String jsonString) {
        List<ProductFaqOverviewItem> result = new ArrayList<>();
        if (jsonString != null) {
            try {
                JSONArray response = new JSONArray(jsonString);
                for (int i = 0, ei = response.length(); i < ei; i++) {
                    JSONObject tmp = response.getJSONObject(i);
                    ProductFaqOverviewItem item = parseJSONObject(tmp);
                    result.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static ProductFaqOverviewItem parseJSONObject(JSONObject jsonObject) throws JSONException {
        ProductFaqOverviewItem item = new ProductFaqOverviewItem();
        // The product fields are read from the top level of the same object that holds the two
        // counts, not from a nested object.
        item.productItem = ProductItem.parseJSONObject(jsonObject);
        item.totalFAQQuestion = jsonObject.getInt("totalFAQQuestion");
        item.totalFAQUnanswered = jsonObject.getInt("totalFAQUnanswered");

        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(productItem, flags);
        out.writeInt(totalFAQQuestion);
        out.writeInt(totalFAQUnanswered);
    }

    public static final Creator<ProductFaqOverviewItem> CREATOR = new Creator<ProductFaqOverviewItem>() {
        public ProductFaqOverviewItem createFromParcel(Parcel in) {
            return new ProductFaqOverviewItem(in);
        }

        public ProductFaqOverviewItem[] newArray(int size) {
            return new ProductFaqOverviewItem[size];
        }
    };

    private ProductFaqOverviewItem(Parcel in) {
        // ProductItem's class loader is needed to rebuild the nested Parcelable. The reads must
        // follow the order used in writeToParcel.
        productItem = in.readParcelable(ProductItem.class.getClassLoader());
        totalFAQQuestion = in.readInt();
        totalFAQUnanswered = in.readInt();
    }
}
