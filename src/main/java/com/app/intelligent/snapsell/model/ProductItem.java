/*
 * Holds one product listing. It is built from JSON, written back to JSON by toJSON, and passed
 * between Android components as a Parcelable. parseJSonString walks a JSON array and hands each
 * element to parseJSONObject. That method requires most keys, treats a few as optional, and maps
 * three integer codes to type objects through their newInstance methods. getSellingPrice derives
 * the shown price from price, discount percentage, shipping fee and a service fee. writeToParcel
 * and the private Parcel constructor share a fixed field order, so any change must be made in both
 * together.
 */
package com.app.intelligent.snapsell.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem implements Parcelable {

    public String id;
    /**
     * disabled and sold are kept as the strings read from JSON; nothing here turns them into
     * booleans.
     */
    public String disabled;
    public boolean isRemoveListing;
    public String createdDateTime;
    public String updatedDateTime;
    public int quantity;
    public int quantitySold;
    public String sold;
    public String userID;
    public String sellerName;
    public String title;
    public String description;
    public String keywords;
    public String location;
    public double price;
    public String currencyID;
    public String currencyLabel;
    /**
     * Used as a percentage from 0 to 100 by the price helpers. For example, 10 keeps 90% of price.
     */
    public double discountPercentage;
    /**
     * Read from and written to JSON, but getSellingPrice computes its own figure and does not use
     * this value.
     */
    public double actualPrice;
    public double shippingFee;
    public String color;
    public String size;
    public int productLike;
    public int viewCounts;
    public String warranty;
    /**
     * Kept as the raw string from JSON; any structure inside it is not parsed here.
     */
    public String reviewArray;
    public String mainImageURL;
    public int mainImageWidth;
    public int mainImageHeight;
    public String sellerAvatarURL;
    public String sellerID;
    public String requestUserLike;

    /**
     * These three are written with writeSerializable and read back with casts, so their types must
     * stay Serializable.
     */
    public ProductCategoryType productCategoryType;
    public ProductConditionType productConditionType;
    public ProductDealingMethodType productDealingMethodType;

    /**
     * photoURLArray comes from a JSON array, while photoArray comes from one comma-separated
     * string.
     */
    public List<String> photoURLArray;
    public List<String> photoArray;

    public ProductItem () {

    }

    // Service fee rate is currently 0%
    public double getServiceFee() {
        // The base is the discounted price plus shipping, and 0.0 is the rate in percent. With a
        // rate of 5 on a base of 185, the fee would be 9.25.
        return (price * (100 - discountPercentage) / 100 + shippingFee) * 0.0 / 100;
    }

    /**
     * Example: price 200, discount 10 and shipping 5 give 200 * 90 / 100 = 180, then 180 + 5 =
     * 185, plus a service fee of 0, for 185.
     */
    public double getSellingPrice() {
        return price * (100 - discountPercentage) / 100 + shippingFee + getServiceFee();
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Returns an empty list for null input. On a JSON error it returns the items parsed before the
     * failing element, and the error is only printed.
     */
    public static List<ProductItem> parseJSonString(String jsonString) {
        List<ProductItem> result = new ArrayList<>();
        if (jsonString != null) {
            try {
                JSONArray response = new JSONArray(jsonString);
                for (int i = 0, ei = response.length(); i < ei; i++) {
                    JSONObject tmp = response.getJSONObject(i);
                    ProductItem item = parseJSONObject(tmp);
                    result.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Throws JSONException as soon as a required key is missing or has the wrong type. Only the
     * keys guarded by has() below are optional.
     */
    public static ProductItem parseJSONObject(JSONObject jsonObject) throws JSONException {
        ProductItem result = new ProductItem();
        // Created up front so the photo URL loop at the end can append to it.
        result.photoURLArray = new ArrayList<>();

        result.id = jsonObject.getString("id");
        result.disabled = jsonObject.getString("disabled");
        // Note the JSON key is "isRemovedListing". An absent key gives false, and any value above
        // 0, such as 2, gives true.
        result.isRemoveListing = jsonObject.has("isRemovedListing") && jsonObject.getInt("isRemovedListing") > 0;
        result.createdDateTime = jsonObject.getString("createdDateTime");
        result.updatedDateTime = jsonObject.getString("updatedDateTime");
        result.quantity = jsonObject.getInt("quantity");
        result.quantitySold = jsonObject.getInt("quantitySold");
        result.sold = jsonObject.getString("sold");
        result.userID = jsonObject.getString("userID");
        result.sellerName = jsonObject.getString("sellerName");
        result.title = jsonObject.getString("title");
        result.description = jsonObject.getString("description");
        result.keywords = jsonObject.getString("keywords");
        // The regex also strips spaces around commas, so "a.jpg , b.jpg" becomes ["a.jpg",
        // "b.jpg"]. Arrays.asList returns a fixed-size list, so calling add or remove on it throws
        // UnsupportedOperationException. An empty string gives a one-element list holding "".
        result.photoArray = Arrays.asList(jsonObject.getString("photoArray").split("\\s*,\\s*"));
        result.location = jsonObject.getString("location");
        result.price = jsonObject.getDouble("price");
        result.currencyID = jsonObject.getString("currencyID");
        result.currencyLabel = jsonObject.getString("currencyLabel");
        result.discountPercentage = jsonObject.getDouble("discountPercentage");
        result.actualPrice = jsonObject.getDouble("actualPrice");
        result.shippingFee = jsonObject.getDouble("shippingFee");
        result.color = jsonObject.getString("color");
        result.size = jsonObject.getString("size");
        result.productLike = jsonObject.getInt("productLike");
        result.viewCounts = jsonObject.getInt("viewCounts");
        result.warranty = jsonObject.getString("warranty");
        // An absent key leaves null or 0. A value of the wrong type, such as a non-numeric width,
        // is caught here. The fields after it in this block keep their defaults, and parsing goes
        // on with the required codes below.
        try
        {
            result.reviewArray = jsonObject.has("reviewArray") ? jsonObject.getString("reviewArray") : null;
            result.mainImageURL = jsonObject.has("mainImageURL") ? jsonObject.getString("mainImageURL") : null;
            result.mainImageWidth = jsonObject.has("mainImageWidth") ? jsonObject.getInt("mainImageWidth") : 0;
            result.mainImageHeight = jsonObject.has("mainImageHeight") ? jsonObject.getInt("mainImageHeight") : 0;
            result.sellerAvatarURL = jsonObject.has("sellerAvatarURL") ? jsonObject.getString("sellerAvatarURL") : null;
            result.sellerID = jsonObject.has("sellerID") ? jsonObject.getString("sellerID") : null;
            result.requestUserLike = jsonObject.has("requestUserLike") ? jsonObject.getString("requestUserLike") : null;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // These codes are read outside the try block, so a missing code makes the whole method
        // throw.
        int category = jsonObject.getInt("category");
        int itemCondition = jsonObject.getInt("itemCondition");
        int dealingMethod = jsonObject.getInt("dealingMethod");

        result.productCategoryType = ProductCategoryType.newInstance(category);
        result.productConditionType = ProductConditionType.newInstance(itemCondition);
        result.productDealingMethodType = ProductDealingMethodType.newInstance(dealingMethod);

        // Required: it must be a JSON array, and each element is read as a string.
        JSONArray photoURLJSONArray = jsonObject.getJSONArray("photoURLArray");
        for (int i = 0, ei = photoURLJSONArray.length(); i < ei; i++) {
            String url = photoURLJSONArray.getString(i);
            result.photoURLArray.add(url);
        }

        return result;
    }

    /**
     * Uses the same keys as parseJSONObject, so the output can be parsed back. The removal flag is
     * written as 1 or 0. Under org.json, putting a null value removes the key, so null optional
     * fields are left out, which parseJSONObject allows for. Returns null if a put throws.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("id", id);
            result.put("disabled", disabled);
            result.put("isRemovedListing", isRemoveListing ? 1 : 0);
            result.put("createdDateTime", createdDateTime);
            result.put("updatedDateTime", updatedDateTime);
            result.put("quantity", quantity);
            result.put("quantitySold", quantitySold);
            result.put("sold", sold);
            result.put("userID", userID);
            result.put("sellerName", sellerName);
            result.put("title", title);
            result.put("description", description);
            result.put("keywords", keywords);
            // Joined with "," and no spaces; the split in parseJSONObject accepts either form.
            result.put("photoArray", TextUtils.join(",", photoArray));
            result.put("location", location);
            result.put("price", price);
            result.put("currencyID", currencyID);
            result.put("currencyLabel", currencyLabel);
            result.put("discountPercentage", discountPercentage);
            result.put("actualPrice", actualPrice);
            result.put("shippingFee", shippingFee);
            result.put("color", color);
            result.put("size", size);
            result.put("productLike", productLike);
            result.put("viewCounts", viewCounts);
            result.put("warranty", warranty);
            result.put("reviewArray", reviewArray);
            result.put("mainImageURL", mainImageURL);
            result.put("mainImageWidth", mainImageWidth);
            result.put("mainImageHeight", mainImageHeight);
            result.put("sellerAvatarURL", sellerAvatarURL);
            result.put("sellerID", sellerID);
            result.put("requestUserLike", requestUserLike);

            // The three type objects must be non-null here. Their ids go back under the same keys
            // that parseJSONObject reads.
            result.put("category", productCategoryType.id);
            result.put("itemCondition", productConditionType.id);
            result.put("dealingMethod", productDealingMethodType.id);

            // JSONArray builds its own array from the list's elements.
            JSONArray photoURLJSONArray = new JSONArray(photoURLArray);
            result.put("photoURLArray", photoURLJSONArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is a contract with the Parcel constructor below; each write there has a
        // matching read in the same position.
        out.writeString(id);
        out.writeString(disabled);
        out.writeByte((byte)(isRemoveListing ? 1 : 0));
        out.writeString(createdDateTime);
        out.writeString(updatedDateTime);
        out.writeInt(quantity);
        out.writeInt(quantitySold);
        out.writeString(sold);
        out.writeString(userID);
        out.writeString(sellerName);
        out.writeString(title);
        out.writeString(description);
        out.writeString(keywords);
        out.writeString(location);
        out.writeDouble(price);
        out.writeString(currencyID);
        out.writeString(currencyLabel);
        out.writeDouble(discountPercentage);
        out.writeDouble(actualPrice);
        out.writeDouble(shippingFee);
        out.writeString(color);
        out.writeString(size);
        out.writeInt(productLike);
        out.writeInt(viewCounts);
        out.writeString(warranty);
        out.writeString(mainImageURL);
        out.writeInt(mainImageWidth);
        out.writeInt(mainImageHeight);

        // On the reading side these lists are refilled into new ArrayLists. After unparceling,
        // photoArray can be changed, unlike the fixed-size list from JSON parsing.
        out.writeStringList(photoURLArray);
        out.writeStringList(photoArray);

        out.writeString(sellerAvatarURL);
        out.writeString(sellerID);
        out.writeString(requestUserLike);

        out.writeSerializable(productCategoryType);
        out.writeSerializable(productConditionType);
        out.writeSerializable(productDealingMethodType);
    }

    public static final Creator<ProductItem> CREATOR = new Creator<ProductItem>() {
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any mismatch shifts every later
     * value.
     */
    private ProductItem(Parcel in) {
        id = in.readString();
        disabled = in.readString();
        isRemoveListing = in.readByte() != 0;
        createdDateTime = in.readString();
        updatedDateTime = in.readString();
        quantity = in.readInt();
        quantitySold = in.readInt();
        sold = in.readString();
        userID = in.readString();
        sellerName = in.readString();
        title = in.readString();
        description = in.readString();
        keywords = in.readString();
        location = in.readString();
        price = in.readDouble();
        currencyID = in.readString();
        currencyLabel = in.readString();
        discountPercentage = in.readDouble();
        actualPrice = in.readDouble();
        shippingFee = in.readDouble();
        color = in.readString();
        size = in.readString();
        productLike = in.readInt();
        viewCounts = in.readInt();
        warranty = in.readString();
        mainImageURL = in.readString();
        mainImageWidth = in.readInt();
        mainImageHeight = in.readInt();

        // readStringList fills an existing list, so both lists must be created before it is
        // called.
        photoURLArray = new ArrayList<>();
        photoArray = new ArrayList<>();
        in.readStringList(photoURLArray);
        in.readStringList(photoArray);
        sellerAvatarURL = in.readString();
        sellerID = in.readString();
        requestUserLike = in.readString();

        // These casts work only if the same three types were written, in this order, by
        // writeToParcel.
        productCategoryType = (ProductCategoryType)in.readSerializable();
        productConditionType = (ProductConditionType)in.readSerializable();
        productDealingMethodType = (ProductDealingMethodType)in.readSerializable();
    }
}
