/*
 * Converts an attachment record between a JSON object and public fields. parseJSONObject reads
 * nine keys into a new instance, and toJson writes the same nine keys back, so a parsed item can
 * be serialized again. Both methods catch JSONException, print its trace and return null instead
 * of a partial result, so callers must check for null.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentItem {

    /**
     * Every key is read with a get call, so a single missing key throws and the whole item becomes
     * null, not partly filled. The upload date string is parsed with the local-time flag set to
     * true.
     */
    public static AttachmentItem parseJSONObject(JSONObject jsonObject) {
        AttachmentItem item = new AttachmentItem();
        try {
            item.id = jsonObject.getString("id");
            item.uploadDate = Utils.parseTimeDateFromString(jsonObject.getString("uploadDate"), true);
            item.fileSize = jsonObject.getInt("fileSize");
            item.recallID = jsonObject.getString("recallID");
            item.thumbnailPath = jsonObject.getString("thumbnailPath");
            item.filePath = jsonObject.getString("filePath");
            item.imageWidth = jsonObject.getInt("imageWidth");
            item.imageHeight = jsonObject.getInt("imageHeight");
            item.thumbnailURL = jsonObject.getString("thumbnailURL");
        } catch (JSONException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            // The date goes out through Utils.formatDateTime, so that call and the parser must
            // agree on the format for the output to parse back into the same date.
            jsonObject.put("uploadDate", Utils.formatDateTime(this.uploadDate));
            jsonObject.put("fileSize", this.fileSize);
            jsonObject.put("recallID", this.recallID);
            jsonObject.put("thumbnailPath", this.thumbnailPath);
            jsonObject.put("filePath", this.filePath);
            jsonObject.put("imageWidth", this.imageWidth);
            jsonObject.put("imageHeight", this.imageHeight);
            jsonObject.put("thumbnailURL", this.thumbnailURL);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    public String id;
    public Date uploadDate;
    public int fileSize;
    public String recallID;
    public String filePath;
    public String thumbnailPath;
    public int imageWidth;
    public int imageHeight;
    public String thumbnailURL;
}
