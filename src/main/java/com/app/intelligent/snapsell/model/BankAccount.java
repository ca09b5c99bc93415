/*
 * Holds one bank account record. parseJSONObject fills every field from required keys and maps the
 * numeric status through BankAccountReviewStatusType.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAccount {

    public String id;
    public Date createdDate;
    public Date updatedDate;
    public String userID;
    public String accountNumber;
    public String accountName;
    public String bankName;
    public BankAccountReviewStatusType status;
    public String attachmentID;

    /**
     * Unlike AttachmentItem, this passes JSONException to the caller when a key is missing. Both
     * dates are parsed with local-time conversion on, and an unmatched status number becomes
     * REJECTED_CANCELLED.
     */
    public static BankAccount parseJSONObject(JSONObject jsonObject) throws JSONException {
        BankAccount item = new BankAccount();
        item.id = jsonObject.getString("id");
        item.createdDate = Utils.parseTimeDateFromString(jsonObject.getString("createdDate"), true);
        item.updatedDate = Utils.parseTimeDateFromString(jsonObject.getString("updatedDate"), true);
        item.userID = jsonObject.getString("userID");
        item.accountNumber = jsonObject.getString("accountNumber");
        item.accountName = jsonObject.getString("accountName");
        item.bankName = jsonObject.getString("bankName");
        item.status = BankAccountReviewStatusType.newInstance(jsonObject.getInt("status"));
        item.attachmentID = jsonObject.getString("attachmentID");
        return item;
    }
}
