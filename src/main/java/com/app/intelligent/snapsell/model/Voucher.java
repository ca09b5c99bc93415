/*
 * Holds one voucher record and converts it between server JSON and Java objects. parseJsonString
 * turns JSON array text into a list through parseJsonArray, which builds each element with
 * parseJSONObject. Both list helpers swallow JSON errors and return whatever was parsed before the
 * failure, never null. parseJSONObject requires id, startDate and endDate and reads every other
 * key only when present, so absent keys leave Java defaults (null, 0, false). The two to...Json
 * methods go the other way, emitting the subset of fields used for cash or shop vouchers, mostly
 * as strings.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Voucher implements Serializable {
	public String id;
	public Date startDate;
	public Date endDate;
	/**
	 * Set from either the text key voucherType or the numeric key type during parsing; when both
	 * are present, the numeric one wins.
	 */
	public VoucherType voucherType;
	public double value;
	public boolean used;
	public String orderShopId;
	public String orderPaymentId;
	public String userId;
	public String voucherUniqueId;
	public String voucherName;
	public String shopName;
	public String shopId;
	public boolean permanent;
	public int redeemed;
	public double minimumSpent;
	public double discountRate;
	public int quantity;
	public boolean userRedeemed;
	public String voucherRecordId;
	public boolean enabled;
	
	/**
	 * A null input or text that is not a JSON array gives an empty list.
	 */
	public static List<Voucher> parseJsonString(String jsonString) {
		List<Voucher> items = new ArrayList<Voucher>();
		if (jsonString == null)
			return items;
		
		try {
			JSONArray response = new JSONArray(jsonString);
			items = parseJsonArray(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}
	
	public static List<Voucher> parseJsonArray(JSONArray data) {
		List<Voucher> items = new ArrayList<Voucher>();
		
		if (data == null)
			return items;

		try {
			// A JSONException on any element stops the loop, and the vouchers already added are
			// still returned. For example, if the third of five entries is not an object, the list
			// holds two vouchers.
			for (int i = 0, count = data.length(); i < count; i++) {
				JSONObject t = data.getJSONObject(i);
				Voucher item = parseJSONObject(t);
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * The three getString calls throw when id, startDate or endDate is missing, and the caller's
	 * catch then drops this voucher. All other keys are optional.
	 */
	public static Voucher parseJSONObject(JSONObject jsonObject) throws JSONException {
		Voucher item = new Voucher();
		item.id = jsonObject.getString("id");
		item.startDate = Utils.parseTimeDateFromString(jsonObject.getString("startDate"), true);
		item.endDate   = Utils.parseTimeDateFromString(jsonObject.getString("endDate"), true);
		
		if (jsonObject.has("voucherType"))
			item.voucherType = VoucherType.newInstanceName(jsonObject.getString("voucherType"));
		if (jsonObject.has("value"))
			item.value = jsonObject.getDouble("value");
		
		// Runs after the voucherType check, so a numeric type overrides a type already set from
		// its text name.
		if (jsonObject.has("type"))
			item.voucherType = VoucherType.newInstance(jsonObject.getInt("type"));
		if (jsonObject.has("used"))
			item.used = jsonObject.getInt("used") != 0;
		if (jsonObject.has("orderShopID"))
			item.orderShopId = jsonObject.getString("orderShopID");
		if (jsonObject.has("orderPaymentID"))
			item.orderPaymentId = jsonObject.getString("orderPaymentID");
		if (jsonObject.has("userID"))
			item.userId = jsonObject.getString("userID");
		if (jsonObject.has("voucherUniqueID"))
			item.voucherUniqueId = jsonObject.getString("voucherUniqueID");
		if (jsonObject.has("voucherName"))
			item.voucherName = jsonObject.getString("voucherName");
		if (jsonObject.has("shopName"))
			item.shopName = jsonObject.getString("shopName");
		if (jsonObject.has("shopID"))
			item.shopId = jsonObject.getString("shopID");
		if (jsonObject.has("permanent"))
			item.permanent = jsonObject.getInt("permanent") != 0;
		if (jsonObject.has("redeemed"))
			item.redeemed = jsonObject.getInt("redeemed");
		if (jsonObject.has("minimumSpent"))
			item.minimumSpent = jsonObject.getDouble("minimumSpent");
		if (jsonObject.has("discountRate"))
			item.discountRate = jsonObject.getDouble("discountRate");
		if (jsonObject.has("quantity"))
			item.quantity = jsonObject.getInt("quantity");
		if (jsonObject.has("userRedeemed"))
			item.userRedeemed = jsonObject.getInt("userRedeemed") != 0;
		// redeemStatus is read after userRedeemed, so when both keys exist the redeemStatus value
		// is the one kept.
		if (jsonObject.has("redeemStatus"))
			item.userRedeemed = jsonObject.getInt("redeemStatus") != 0;
		if (jsonObject.has("voucherRecordID"))
			item.voucherRecordId = jsonObject.getString("voucherRecordID");
		if (jsonObject.has("enabled"))
			item.enabled = jsonObject.getInt("enabled") == 0 ? false : true;
		
		return item;
	}

	/**
	 * Serializes the cash-voucher fields, with value and used written as strings ("1" or "0"). The
	 * method returns null if a put throws JSONException. startDate and endDate must be non-null
	 * because toString is called on them.
	 */
	@SuppressWarnings("unused")
	public JSONObject toCashVoucherJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("value", String.valueOf(value));
			jsonObject.put("startDate", startDate.toString());
			jsonObject.put("countryCode", endDate.toString());
			jsonObject.put("used", used ? "1" : "0");
			jsonObject.put("orderShopID", orderShopId);
			jsonObject.put("orderPaymentID", orderPaymentId);
			jsonObject.put("userID", userId);
			jsonObject.put("voucherUniqueID", voucherUniqueId);
			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Serializes the shop-voucher fields. The flags are written as "1" or "0" strings and the
	 * doubles as text, while quantity and redeemed stay JSON numbers.
	 */
	@SuppressWarnings("unused")
	public JSONObject toShopVoucherJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("startDate", startDate.toString());
			jsonObject.put("countryCode", endDate.toString());
			jsonObject.put("enabled", enabled ? "1" : "0");
			jsonObject.put("voucherName", voucherName);
			jsonObject.put("quantity", quantity);
			jsonObject.put("redeemed", redeemed);
			jsonObject.put("shopID", shopId);
			jsonObject.put("permanent", permanent ? "1" : "0");
			jsonObject.put("minimumSpent", String.valueOf(minimumSpent));
			jsonObject.put("discountRate", String.valueOf(discountRate));
			jsonObject.put("userRedeemed", userRedeemed ? "1" : "0");
			jsonObject.put("voucherRecordID", voucherRecordId);

			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
