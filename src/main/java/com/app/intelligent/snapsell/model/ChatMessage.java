/*
 * Converts chat messages between JSON and objects. parseJsonString turns array text into a list
 * through parseJSONObject and passes down a flag that decides whether timestamps are converted to
 * local time. toJson writes the same keys back, storing the enums by their numeric ids and nesting
 * the attachment and product objects when they are set. Nested content is parsed and serialized by
 * AttachmentItem and ProductItem.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

    /**
     * Null input gives an empty list. A failing element ends the loop, and the earlier items are
     * kept.
     */
    public static List<ChatMessage> parseJsonString(String json, boolean convertToLocalTime) {
        List<ChatMessage> items = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray response = new JSONArray(json);

                for (int i = 0, count = response.length(); i < count; i++) {
                    JSONObject tmp = response.getJSONObject(i);
                    ChatMessage item = ChatMessage.parseJSONObject(tmp, convertToLocalTime);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Required keys throw to the caller. The numeric type, status and userType codes map to enums
     * that fall back to UNKNOWN for unmatched values instead of failing.
     */
    public static ChatMessage parseJSONObject(JSONObject jsonObject, boolean convertToLocalTime) throws JSONException {
        ChatMessage item = new ChatMessage();
        item.id = jsonObject.getString("id");
        item.messageID = jsonObject.getString("messageID");
        item.createdDate = Utils.parseTimeDateFromString(jsonObject.getString("createdDate"), convertToLocalTime);
        item.updatedTimestamp = Utils.parseTimeDateFromString(jsonObject.getString("updatedTimestamp"), convertToLocalTime);
        item.toID = jsonObject.getString("toID");
        item.fromID = jsonObject.getString("fromID");
        item.type = ChatMessageType.newInstance(jsonObject.getInt("type"));
        item.message = jsonObject.getString("message");
        item.attachmentID = jsonObject.getString("attachmentID");
        item.status = ChatMessageStatusType.newInstance(jsonObject.getInt("status"));
        item.userType = ChatMessageUserType.newInstance(jsonObject.getInt("userType"));
        item.avatarURL = jsonObject.getString("avatarURL");

        // The attachment fields are optional. A missing attachmentURL becomes an empty string and
        // a missing attachmentDic stays null. A JSONException here is printed and ignored so the
        // message still parses, and AttachmentItem.parseJSONObject itself returns null for bad
        // content.
        try {
            item.attachmentURL = (jsonObject.has("attachmentURL") ? jsonObject.getString("attachmentURL") : "");
            item.attachmentDic = (jsonObject.has("attachmentDic") ? AttachmentItem.parseJSONObject(jsonObject.getJSONObject("attachmentDic")) : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // productDic may arrive as a nested object or as a string that holds JSON. The string form
        // is parsed with new JSONObject first, and a string that is not valid JSON throws to the
        // caller.
        if (jsonObject.has("productDic")) {
            Object productDic = jsonObject.get("productDic");
            if (productDic instanceof String) {
                item.productItem = ProductItem.parseJSONObject(new JSONObject((String) productDic));
            } else {
                item.productItem = ProductItem.parseJSONObject(jsonObject.getJSONObject("productDic"));
            }
        }

        return item;
    }

    /**
     * Returns null if any put throws. type, status and userType must be non-null, because their id
     * is read directly, and a NullPointerException there is not caught. Unmatched codes were
     * stored as UNKNOWN, so they come back out as its id, for example -1 for type.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("messageID", this.messageID);
            jsonObject.put("createdDate", Utils.formatDateTime(this.createdDate));
            jsonObject.put("updatedTimestamp", Utils.formatDateTime(this.updatedTimestamp));
            jsonObject.put("toID", this.toID);
            jsonObject.put("fromID", this.fromID);
            jsonObject.put("type", this.type.id);
            jsonObject.put("message", this.message);
            jsonObject.put("attachmentID", this.attachmentID);
            jsonObject.put("status", this.status.id);
            jsonObject.put("userType", this.userType.id);
            jsonObject.put("avatarURL", this.avatarURL);
            jsonObject.put("attachmentURL", this.attachmentURL);
            if (this.attachmentDic != null) {
                jsonObject.put("attachmentDic", this.attachmentDic.toJson());
            }
            if (this.productItem != null) {
                jsonObject.put("productDic", this.productItem.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    public String id;
    public String messageID;
    public Date createdDate;
    public Date updatedTimestamp;
    public String toID;
    public String fromID;
    public ChatMessageType type;
    public String message;
    public String attachmentID;
    public ChatMessageStatusType status;
    public ChatMessageUserType userType;
    public String avatarURL;
    public String attachmentURL;
    public AttachmentItem attachmentDic;
    public ProductItem productItem;
}
