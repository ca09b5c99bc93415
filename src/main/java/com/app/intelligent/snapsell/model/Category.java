/*
 * Parses category JSON into Category objects. parseJsonString builds an array and delegates to
 * parseJsonArray, which calls parseJSONObject for each element. Errors are caught and printed, so
 * the list methods return an empty or partial list instead of throwing.
 */
package com.app.intelligent.snapsell.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    public String id;
    public int position;
    public String name;
    public int viewCount;
    public String imageUrl;

    public static List<Category> parseJsonString(String json) {
        List<Category> items = new ArrayList<>();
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
     * Null input gives an empty list. A failure at one element ends the loop, and the items before
     * it are kept.
     */
    public static List<Category> parseJsonArray(JSONArray array) {
        List<Category> items = new ArrayList<>();
        if (array != null) {
            try {
                for (int i = 0, count = array.length(); i < count; i++) {
                    JSONObject tmp = array.getJSONObject(i);
                    Category item = Category.parseJSONObject(tmp);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * All five keys are required, and any missing key throws to the caller. The JSON key imageURL
     * fills imageUrl.
     */
    public static Category parseJSONObject(JSONObject jsonObject) throws JSONException {
        Category item = new Category();
        item.id = jsonObject.getString("id");
        item.position = jsonObject.getInt("position");
        item.name = jsonObject.getString("name");
        item.viewCount = jsonObject.getInt("viewCount");
        item.imageUrl = jsonObject.getString("imageURL");
        return item;
    }
}
