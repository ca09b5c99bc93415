/*
 * Holds one buyer's review of a product, parsed from JSON. parseJSonString walks a JSON array and
 * calls parseJSONObject for each element. parseJSONObject requires every key, including the two
 * dates, and converts both date strings with Utils.parseTimeDateFromString.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductReviewItem {
    public String id;
    public String buyerID;
    public String sellerID;
    public String productID;
    public String cartID;
    public String orderShopID;
    public String reviewText;
    public double rating;
    public Date addedDate;
    public Date updatedDate;
    public String orderListID;
    public String username;
    public String avatarURL;

    /**
     * Null input gives an empty list. On a JSON error the list holds only the reviews parsed
     * before the failing element, and the error is only printed.
     */
    public static List<ProductReviewItem> parseJSonString(String jsonString) {
        List<ProductReviewItem> result = new ArrayList<ProductReviewItem>();
        if (jsonString != null) {
            try {
                JSONArray response = new JSONArray(jsonString);
                for (int i = 0, ei = response.length(); i < ei; i++) {
                    JSONObject tmp = response.getJSONObject(i);
                    ProductReviewItem item = parseJSONObject(tmp);

                    result.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * No key is optional: the first missing or mistyped key throws JSONException, and that also
     * stops parseJSonString's loop.
     */
    public static ProductReviewItem parseJSONObject(JSONObject jsonObject) throws JSONException {
        ProductReviewItem result = new ProductReviewItem();

        result.id = jsonObject.getString("id");
        result.buyerID = jsonObject.getString("buyerID");
        result.sellerID = jsonObject.getString("sellerID");
        result.productID = jsonObject.getString("productID");
        result.cartID = jsonObject.getString("cartID");
        result.orderShopID = jsonObject.getString("orderShopID");
        result.reviewText = jsonObject.getString("reviewText");
        result.rating = jsonObject.getDouble("rating");
        // Both dates go through the same helper with the same flag, so they are parsed the same
        // way.
        result.addedDate = Utils.parseTimeDateFromString(jsonObject.getString("addedDate"), true);
        result.updatedDate = Utils.parseTimeDateFromString(jsonObject.getString("updatedDate"), true);
        result.orderListID = jsonObject.getString("orderListID");
        result.username = jsonObject.getString("username");
        result.avatarURL = jsonObject.getString("avatarURL");

        return result;
    }
}
