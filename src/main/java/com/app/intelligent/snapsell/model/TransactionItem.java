/*
 * Represents one payment transaction, which groups the per-shop orders it paid for.
 * parseJSonString turns JSON array text into a list through parseJSONObject. parseJSONObject keeps
 * dates as raw strings and delegates the nested shopOrderArray to ShopOrderItem.parseJSonArray.
 */
package com.app.intelligent.snapsell.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionItem {

	public String id;
	public String status;
	public String transactionNumber;
	public String orderDate;
	public String updatedDate;
	public String userID;
	public String orderShopArray;
	public String paymentSuccessDate;
	public double totalBillAmount;
	public int totalVoucherUsed;
	public PaymentMethodType paymentMethod;
	public OrderType orderType;
	public List<ShopOrderItem> shopOrderItems;
		
	/**
	 * Null text gives an empty list; a bad transaction ends the loop, and earlier ones are kept.
	 */
	public static List<TransactionItem> parseJSonString(Context context, String json) {
		List<TransactionItem> items = new ArrayList<TransactionItem>();
		TransactionItem item;
		if (json != null) {
			try {
				JSONArray response = new JSONArray(json);
				for (int i = 0, ei = response.length(); i < ei; i++) {
					JSONObject tmp = response.getJSONObject(i);
					item = parseJSONObject(context, tmp);
					items.add(item);
				}	
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return items;
	}
	
	public static TransactionItem parseJSONObject(Context context, JSONObject jsonObject) throws JSONException {
		TransactionItem item = new TransactionItem();
		item.id = jsonObject.getString("id");
		item.status = jsonObject.getString("status");
		item.transactionNumber = jsonObject.getString("transactionNumber");
		item.orderDate = jsonObject.getString("orderDate");
		item.updatedDate = jsonObject.getString("updatedDate");
		item.paymentSuccessDate = jsonObject.getString("paymentSuccessDate");
		item.orderShopArray = jsonObject.getString("orderShopArray");
		item.paymentMethod = PaymentMethodType.newInstance(context, jsonObject.getString("paymentMethod"));
		item.totalBillAmount = jsonObject.getDouble("totalBillAmount");
		item.totalVoucherUsed = jsonObject.getInt("totalVoucherUsed");
		item.userID = jsonObject.getString("userID");
		item.orderType = OrderType.newInstance(jsonObject.getInt("orderType"));
		
		// Unlike the fields above, failures inside individual shop orders do not reach this
		// method: ShopOrderItem.parseJSonArray returns the orders parsed before the first bad one.
		// Only a missing shopOrderArray key throws.
		item.shopOrderItems = ShopOrderItem.parseJSonArray(context, jsonObject.getJSONArray("shopOrderArray"));
		
		return item;
	}
}
