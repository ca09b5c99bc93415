/*
 * Holds a user's shop profile read from one flat JSON object. It covers identity and contact
 * details, avatar and push data, two notification settings, and several list-like fields.
 * parseJSONObject reads every field in a single try block.
 */
package com.app.intelligent.snapsell.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem {
    public String id;
    public double rate;
    public String usersAdvancedID;
    public String timezone;
    public String username;
    public String countryCode;
    public String contactNumber;
    public String facebookID;
    public String firstName;
    public String lastName;
    public String name;
    public String avatarURL;
    public String pushID;
    /**
     * This field and the other *Array fields below are kept as plain strings from getString. Any
     * list structure inside them is not parsed here.
     */
    public String deviceIDArray;
    public int pushNotificationBadgeCount;
    public String qrCodeID;
    public String shopDescription;
    public String addressBookArray;
    public String watchListsArray;
    public String likeListsArray;
    public String viewListsArray;
    public String orderListsArray;
    public String productListsArray;
    public String voucherListsArray;
    public String createdVoucherListsArray;
    /**
     * Read as ints and kept as given; nothing here limits them to 0 or 1.
     */
    public int questionFromBuyerNotification;
    public int answerFromSellerNotification;
    public String onlineStatus;

    /**
     * jsonObject must not be null. A missing or mistyped key stops reading at that field. The
     * fields read before it keep their values and the later ones stay null or 0. The error is only
     * printed, so callers get a partly filled item with no sign of failure.
     */
    public static ShopItem parseJSONObject(JSONObject jsonObject) {
        ShopItem item = new ShopItem();

        try {
            item.id = jsonObject.getString("id");
            // Read as a double, unlike the other numeric fields here, which are ints.
            item.rate = jsonObject.getDouble("rate");
            item.usersAdvancedID = jsonObject.getString("usersAdvancedID");
            item.timezone = jsonObject.getString("timezone");
            item.username = jsonObject.getString("username");
            item.countryCode = jsonObject.getString("countryCode");
            item.contactNumber = jsonObject.getString("contactNumber");
            item.facebookID = jsonObject.getString("facebookID");
            item.firstName = jsonObject.getString("firstName");
            item.lastName = jsonObject.getString("lastName");
            item.name = jsonObject.getString("name");
            item.avatarURL = jsonObject.getString("avatarURL");
            item.pushID = jsonObject.getString("pushID");
            item.deviceIDArray = jsonObject.getString("deviceIDArray");
            // getInt fails on a non-numeric value, which ends reading here. Every later field,
            // down to onlineStatus, then stays null or 0.
            item.pushNotificationBadgeCount = jsonObject.getInt("pushNotificationBadgeCount");
            item.qrCodeID = jsonObject.getString("qrCodeID");
            item.shopDescription = jsonObject.getString("shopDescription");
            item.addressBookArray = jsonObject.getString("addressBookArray");
            item.watchListsArray = jsonObject.getString("watchListsArray");
            item.likeListsArray = jsonObject.getString("likeListsArray");
            item.viewListsArray = jsonObject.getString("viewListsArray");
            item.orderListsArray = jsonObject.getString("orderListsArray");
            item.productListsArray = jsonObject.getString("productListsArray");
            item.voucherListsArray = jsonObject.getString("voucherListsArray");
            item.createdVoucherListsArray = jsonObject.getString("createdVoucherListsArray");
            item.questionFromBuyerNotification = jsonObject.getInt("questionFromBuyerNotification");
            item.answerFromSellerNotification = jsonObject.getInt("answerFromSellerNotification");
            item.onlineStatus = jsonObject.getString("onlineStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }
}
