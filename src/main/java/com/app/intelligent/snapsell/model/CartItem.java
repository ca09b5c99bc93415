/*
 * Represents a cart entry that is parsed from JSON and passed between Android components as a
 * Parcelable. parseJSonString turns array text into a list through parseJSONObject, which also
 * parses the nested product under productDic. writeToParcel and the private Parcel constructor
 * must write and read the fields in exactly the same order and types, because a Parcel carries no
 * field names. CREATOR is how Android rebuilds instances.
 */
package com.app.intelligent.snapsell.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartItem implements Parcelable {

    public String id;
    public String createdDate;
    public String status;
    public String orderStatus;
    public String userID;
    public String productID;
    public String color;
    public String size;
    public int quantity;
    public String shopID;
    public String refundStatus;
    public String reviewStatus;
    public double cartAmount;
    public boolean outOfStock;
    public ProductItem productItem;

    /**
     * parseJSONObject relies on this constructor. Because the private Parcel constructor exists,
     * Java adds no implicit default one, so removing this would break new CartItem().
     */
    public CartItem() {
    }

    /**
     * Null input gives an empty list. Because the try wraps the loop, a failing element stops
     * parsing and only the items before it are kept.
     */
    public static List<CartItem> parseJSonString(String json) {
        List<CartItem> items = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray response = new JSONArray(json);

                for (int i = 0, count = response.length(); i < count; i++) {
                    JSONObject tmp = response.getJSONObject(i);
                    CartItem item = CartItem.parseJSONObject(tmp);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * The nested product is parsed first, so a missing productDic throws before any other field is
     * read. Dates stay raw strings here, while most other models parse them into Date.
     */
    public static CartItem parseJSONObject(JSONObject jsonObject) throws JSONException {
        CartItem item = new CartItem();
        item.productItem = ProductItem.parseJSONObject(jsonObject.getJSONObject("productDic"));
        item.id = jsonObject.getString("id");
        item.createdDate = jsonObject.getString("createdDate");
        item.status = jsonObject.getString("status");
        item.orderStatus = jsonObject.getString("orderStatus");
        item.userID = jsonObject.getString("userID");
        item.productID = jsonObject.getString("productID");
        item.color = jsonObject.getString("color");
        item.size = jsonObject.getString("size");
        item.quantity = jsonObject.getInt("quantity");
        item.shopID = jsonObject.getString("shopID");
        item.refundStatus = jsonObject.getString("refundStatus");
        item.reviewStatus = jsonObject.getString("reviewStatus");
        item.cartAmount = jsonObject.getDouble("cartAmount");
        // outOfStock is optional. If it is absent or not numeric, the exception is ignored and the
        // field keeps its default false. Only the value 1 means true, so 2 reads as false.
        try {
            int outOfStock = jsonObject.getInt("outOfStock");
            item.outOfStock = (outOfStock == 1);
        } catch (JSONException e) {
        }

        return item;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(createdDate);
        out.writeString(status);
        out.writeString(orderStatus);
        out.writeString(userID);
        out.writeString(productID);
        out.writeString(color);
        out.writeString(size);
        out.writeInt(quantity);
        out.writeString(shopID);
        out.writeString(refundStatus);
        out.writeString(reviewStatus);
        out.writeDouble(cartAmount);
        // The flag travels as 1 or 0 and is read back with != 0.
        out.writeInt(outOfStock ? 1 : 0);
        // The nested product is written last, so it must also be read last.
        out.writeParcelable(productItem, flags);
    }

    public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    /**
     * Reads in the same order that writeToParcel writes. A new field must be added at the same
     * position in both methods, or every later value shifts.
     */
    private CartItem(Parcel in) {
        id = in.readString();
        createdDate = in.readString();
        status = in.readString();
        orderStatus = in.readString();
        userID = in.readString();
        productID = in.readString();
        color = in.readString();
        size = in.readString();
        quantity = in.readInt();
        shopID = in.readString();
        refundStatus = in.readString();
        reviewStatus = in.readString();
        cartAmount = in.readDouble();
        outOfStock = in.readInt() != 0;
        // ProductItem's class loader lets the parcel find the nested type when it rebuilds it.
        productItem = in.readParcelable(ProductItem.class.getClassLoader());
    }
}
