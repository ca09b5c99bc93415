/*
 * Holds one shipping option's id, name and tracking URL, read from a JSON object.
 */
package com.app.intelligent.snapsell.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingItem {
    public String id;
    public String name;
    public String trackingURL;


    /**
     * Null input returns null. A missing key still returns an item with the fields read so far and
     * the rest null.
     */
    public static ShippingItem parseJsonObject(JSONObject json) {
        if(json == null) {
            return null;
        }

        ShippingItem item = new ShippingItem();
        try {
            item.id = json.getString("id");
            item.name = json.getString("name");
            item.trackingURL = json.getString("trackingURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }
}
