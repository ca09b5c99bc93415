/*
 * Parses chat list entries that combine a message's fields with opponentID, username, avatarURL
 * and an unread count. parseJsonString builds an array and maps each element through
 * parseJSONObject, passing the local-time flag down to the date parser.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagePeek {

    /**
     * Null input gives an empty list. A failing element stops the loop, and the earlier items are
     * kept.
     */
    public static List<ChatMessagePeek> parseJsonString(String json, boolean convertToLocalTime) {
        List<ChatMessagePeek> items = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray response = new JSONArray(json);

                for (int i = 0, count = response.length(); i < count; i++) {
                    JSONObject tmp = response.getJSONObject(i);
                    ChatMessagePeek item = ChatMessagePeek.parseJSONObject(tmp, convertToLocalTime);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Every key is required, and a missing one throws to the caller. status stays a raw string
     * here, while ChatMessage maps it to ChatMessageStatusType. An unmatched type code becomes
     * UNKNOWN.
     */
    public static ChatMessagePeek parseJSONObject(JSONObject jsonObject, boolean convertToLocalTime) throws JSONException {
        ChatMessagePeek item = new ChatMessagePeek();
        item.opponentID = jsonObject.getString("opponentID");
        item.unreadMessageCount = jsonObject.getInt("unreadMessageCount");
        item.username = jsonObject.getString("username");
        item.avatarURL = jsonObject.getString("avatarURL");
        item.id = jsonObject.getString("id");
        item.toID = jsonObject.getString("toID");
        item.fromID = jsonObject.getString("fromID");
        item.type = ChatMessageType.newInstance(jsonObject.getInt("type"));
        item.message = jsonObject.getString("message");
        item.attachmentID = jsonObject.getString("attachmentID");
        item.status = jsonObject.getString("status");
        item.createdDate = Utils.parseTimeDateFromString(jsonObject.getString("createdDate"), convertToLocalTime);
        return item;
    }

    public int unreadMessageCount;
    public String opponentID;
    public String username;
    public String avatarURL;
    public String id;
    public String toID;
    public String fromID;
    public Date createdDate;
    public ChatMessageType type;
    public String message;
    public String attachmentID;
    public String status;
}
