/*
 * Models a user account, filled either from a Facebook Graph user or from server JSON.
 * parseJSONString reads two flags from the outer object, then descends into userProfileDic when
 * present and takes the remaining profile fields from there. Profile fields read with get are
 * required, and any missing one makes the whole result null. Balances, the bank account and the
 * rating counters are optional groups that keep their defaults when absent. List-valued fields
 * arrive as comma-joined strings and are split into lists.
 */
package com.app.intelligent.snapsell.model;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapSellUser {
	
	public String id;
	public String username;
	public String email;
	public String facebookID;
	public String firstName;
	public String lastName;
	public String name;
	public String avatarURL;
	public BankAccount bankAccountDic;
	public int pushNotificationBadgeCount;
	public String pushID;
	public List<String> deviceIDArray;
	public String qrCodeID;
	public String shopDescription;
	public double rate;
	public String usersAdvancedID;
	public String timezone;
	public String contactNumber;
	public String countryCode;
	public int questionFromBuyerNotification;
	public int answerFromSellerNotification;
	public int totalSoldItem;
	public int totalSellingItem;
	public int onlineStatus;
	public double points;
	public double fundBalance;
	public double availableBalance;
	public List<String> addressBookArray;
	public List<String> watchListsArray;
	public List<String> likeListsArray;
	public List<String> viewListsArray;
	public List<String> orderListsArray;
	public List<String> productListsArray;
	public List<String> voucherListsArray;
	public List<String> createdVoucherListsArray;
	public boolean isFirstTimeLogin;
	public boolean isTransactionPasswordSet;
	public double rating;
	
	// Set some necessary user's info
	public void setUserInfo(GraphUser graphUser) {
		// Only the Facebook-derived fields are set; server fields such as id and email are left as
		// they were.
		this.facebookID = graphUser.getId();
		this.firstName = graphUser.getFirstName();
		this.lastName = graphUser.getLastName();
		this.name = graphUser.getName();
		this.username = graphUser.getUsername();
		this.avatarURL = facebookProfilePictureUrl(graphUser.getId());
	}
		
	public static String facebookProfilePictureUrl(String facebookID) {
	    // Builds the Graph picture address for a Facebook ID at 256 by 256 pixels, inserting the
	    // ID as given.
	    return String.format("https://graph.facebook.com/%s/picture?width=256&height=256", facebookID);
	}

	public static SnapSellUser parseJSONString(String json) {
		if (json == null)
			return null;
		
		SnapSellUser user = new SnapSellUser();
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
			// These flags are read before descending into userProfileDic. optInt yields 0 for a
			// missing key, so isFirstTimeLogin defaults to false, while the fallback of 1 makes
			// isTransactionPasswordSet default to true.
			user.isFirstTimeLogin = jsonObj.optInt("isFirstTimeLogin") > 0;
			user.isTransactionPasswordSet = jsonObj.optInt("isTransactionPasswordSet", 1) > 0;
			
			try {
				// If userProfileDic is missing, jsonObj stays the outer object and email stays
				// null. If userProfileDic exists but lacks email, jsonObj has already been
				// switched to it, so the reads below still use the nested object.
				jsonObj = jsonObj.getJSONObject("userProfileDic");
				user.email = jsonObj.getString("email");
			} catch (JSONException e) {}
			
			user.id = jsonObj.getString("id");
			user.username = jsonObj.getString("username");
			user.rate = jsonObj.getDouble("rate");
			user.usersAdvancedID = jsonObj.getString("usersAdvancedID");
			user.timezone = jsonObj.getString("timezone");
			user.countryCode = jsonObj.getString("countryCode");
			user.contactNumber = jsonObj.getString("contactNumber");
			user.facebookID = jsonObj.getString("facebookID");
			user.firstName = jsonObj.getString("firstName");
			user.lastName = jsonObj.getString("lastName");
			user.name = jsonObj.getString("name");
			user.avatarURL = jsonObj.getString("avatarURL");
			user.pushID = jsonObj.getString("pushID");
			user.pushNotificationBadgeCount = jsonObj.getInt("pushNotificationBadgeCount");
			user.qrCodeID = jsonObj.getString("qrCodeID");
			user.shopDescription = jsonObj.getString("shopDescription");
			
			user.deviceIDArray = parseDelimitedArrayString(jsonObj.getString("deviceIDArray"));
			user.addressBookArray = parseDelimitedArrayString(jsonObj.getString("addressBookArray"));
			user.watchListsArray = parseDelimitedArrayString(jsonObj.getString("watchListsArray"));
			user.likeListsArray = parseDelimitedArrayString(jsonObj.getString("likeListsArray"));
			user.viewListsArray = parseDelimitedArrayString(jsonObj.getString("viewListsArray"));
			user.orderListsArray = parseDelimitedArrayString(jsonObj.getString("orderListsArray"));
			user.productListsArray = parseDelimitedArrayString(jsonObj.getString("productListsArray"));
			user.voucherListsArray = parseDelimitedArrayString(jsonObj.getString("voucherListsArray"));
			user.createdVoucherListsArray = parseDelimitedArrayString(jsonObj.getString("createdVoucherListsArray"));
			
			user.questionFromBuyerNotification = jsonObj.getInt("questionFromBuyerNotification");
			user.answerFromSellerNotification = jsonObj.getInt("answerFromSellerNotification");
			user.onlineStatus = jsonObj.getInt("onlineStatus");
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Any required field missing from the block above ends parsing with null, never a
			// partly filled user.
			return null;
		}
		
		try { 
			// Within each optional group, a missing key stops the rest of that group. Without
			// fundBalance, points is kept but fundBalance and availableBalance stay 0.
			user.points = jsonObj.getDouble("points");
			user.fundBalance = jsonObj.getDouble("fundBalance");
			user.availableBalance = jsonObj.getDouble("availableBalance");
			
		} catch (JSONException e) {}
	
		try { user.bankAccountDic = BankAccount.parseJSONObject(jsonObj.getJSONObject("bankAccountDic")); }
		catch (JSONException e1) { }
		
		try {
			user.rating = jsonObj.getDouble("rating");
			user.totalSoldItem = jsonObj.getInt("totalSoldItem");
			user.totalSellingItem = jsonObj.getInt("totalSellingItem");
			
		} catch (JSONException e) {}
		return user;
	}
	
	private static List<String> parseDelimitedArrayString(String delimitedString) {
		// Splits on commas into a modifiable list, so "a,b,c" gives [a, b, c]. String.split drops
		// trailing empty entries, such as the one in "a,b,".
		return new ArrayList<String>(Arrays.asList(delimitedString.split(",")));
	}
}
