/*
 * Turns JSON array text into Banner objects. parseJsonString builds a JSONArray and hands it to
 * parseJsonArray, which calls parseJSONObject for each element. Errors are caught and printed at
 * the list level, so callers get a list back, possibly empty or cut short.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner {

    /**
     * A null string, or text that is not a JSON array, yields an empty list.
     */
    public static List<Banner> parseJsonString(String json) {
        List<Banner> items = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray response = new JSONArray(json);
                items = parseJsonArray(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * The try wraps the whole loop, so a bad element at index 3 stops parsing there and returns
     * the three items already added.
     */
    public static List<Banner> parseJsonArray(JSONArray array) {
        List<Banner> items = new ArrayList<>();
        if (array != null) {
            try {
                for (int i = 0, count = array.length(); i < count; i++) {
                    JSONObject tmp = array.getJSONObject(i);
                    Banner item = Banner.parseJSONObject(tmp);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Every key except sellerID is required. optString turns a missing sellerID into an empty
     * string. A type number outside 0 to 3 becomes LINK. The JSON keys imageURL, productID and
     * categoryID fill fields that are spelled differently.
     */
    public static Banner parseJSONObject(JSONObject jsonObject) throws JSONException {
        Banner item = new Banner();
        item.id = jsonObject.getString("id");
        item.createdDate = Utils.parseTimeDateFromString(jsonObject.getString("createdDate"), true);
        item.updatedDate = Utils.parseTimeDateFromString(jsonObject.getString("updatedDate"), true);
        item.active = jsonObject.getInt("active");
        item.position = jsonObject.getInt("position");
        item.type = BannerType.newInstance(jsonObject.getInt("type"));
        item.imageUrl = jsonObject.getString("imageURL");
        item.title = jsonObject.getString("title");
        item.description = jsonObject.getString("description");
        item.productId = jsonObject.getString("productID");
        item.categoryId = jsonObject.getString("categoryID");
        item.url = jsonObject.getString("url");
        item.sellerId = jsonObject.optString("sellerID");
        return item;
    }

    public String id;
    public Date createdDate;
    public Date updatedDate;
    public int active;
    public int position;
    public BannerType type;
    public String imageUrl;
    public String title;
    public String description;
    public String productId;
    public String categoryId;
    public String url;
    public String sellerId;
}
