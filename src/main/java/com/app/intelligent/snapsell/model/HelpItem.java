/*
 * Holds a help entry's id, title and link, parsed from a JSON array of objects.
 */
package com.app.intelligent.snapsell.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpItem {
    public String id;
    public String title;
    public String link;

    /**
     * Null input gives an empty list. A JSONException on any element ends the loop, so the list
     * keeps only earlier entries. For example, if element 1 lacks "link", only element 0 is
     * returned.
     */
    public static List<HelpItem> parseJsonString(String jsonString){
        List<HelpItem> items = new ArrayList<>();
        if(jsonString != null){
            try {
                JSONArray response = new JSONArray(jsonString);
                int ei = response.length();
                for(int i=0; i < ei; i++){
                    JSONObject tmp = response.getJSONObject(i);
                    HelpItem item = parseJSONObject(tmp);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * id, title and link are all required; a missing key throws back to parseJsonString.
     */
    public static HelpItem parseJSONObject(JSONObject jsonObject) throws JSONException {
        HelpItem item = new HelpItem();
        item.id = jsonObject.getString("id");
        item.title = jsonObject.getString("title");
        item.link = jsonObject.getString("link");
        return item;
    }
}
