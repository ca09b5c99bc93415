/*
 * Parses a push notification payload into flat fields: alert, sound and badge come from the nested
 * "aps" object, and type and fromID come from the nested "data" object.
 */
package com.app.intelligent.snapsell.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    public String alert;
    public String sound;
    public int badge;
    public String type;
    public String fromID;

    /**
     * Never returns null; null input gives an item with all fields unset. On a JSON error, fields
     * read before the failure keep their values and the rest stay null or 0.
     */
    public static PushMessage parseJsonString(String jsonString) {
        PushMessage item = new PushMessage();

        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                JSONObject aps = jsonObject.getJSONObject("aps");
                JSONObject data = jsonObject.getJSONObject("data");

                item.alert = aps.getString("alert");
                item.sound = aps.getString("sound");
                item.badge = aps.getInt("badge");

                item.type = data.getString("type");
                item.fromID = data.getString("fromID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return item;
    }
}
