/*
 * Turns server JSON for one shop's part of an order into a plain ShopOrderItem, and JSON arrays of
 * such orders into lists. parseJSonArray feeds each element to parseJSONObject. That method reads
 * the flat top-level keys, gathers the shipping-prefixed keys into one ContactItem, and hands
 * nested data to the CartItem, ShopItem, SnapSellUser and ShippingItem parsers. Most keys are
 * required, and a missing one aborts that order, while the shop, buyer and shipping sub-objects
 * are optional. The Context is passed through only for PaymentMethodType.
 */
package com.app.intelligent.snapsell.model;

import android.content.Context;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopOrderItem {

	public String id;
	public String claimRecordID;
	public Date orderDate;
	public Date updatedDate;
	public String noteToSeller;
	public String orderPaymentID;
	public String userID;
	public String shopID;
	public String cartItemArray;
	public String shopVoucherID;
	public String shopVoucherRecordID;
	public double totalShopAmount;
	public ContactItem shippingContact;
	public Date paymentSuccessDate;
	public Date orderShipOutDate;
	public Date orderReceivedDate;
	public String shippingCode;
	public PaymentMethodType paymentMethod;
	public String transactionNumber;
	public String status;
	public String orderStatus;
	public String settlement;
	public SnapSellUser buyer;
	public ShopItem shopItem;
	public List<CartItem> cartItems;
	public String shippingCompanyURL;
	public ShippingCompanyType shippingCompanyType;
	public ShippingItem shippingItem;
	
	/**
	 * Null input gives an empty list. A JSONException from any element ends the loop: orders
	 * parsed before it are kept, and the failing one and all after it are dropped. With five
	 * elements and a bad third, the caller gets two.
	 */
	public static List<ShopOrderItem> parseJSonArray(Context context, JSONArray json) {
		List<ShopOrderItem> items = new ArrayList<ShopOrderItem>();
		if (json != null) {
			try {
				JSONObject tmp;
				ShopOrderItem item;
				for (int i = 0, ei = json.length(); i < ei; i++) {
					tmp = json.getJSONObject(i);
					item = parseJSONObject(context, tmp);
					items.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return items;
	}

	/**
	 * Throws JSONException when any key read with a get method is absent, including the cart
	 * array; the caller's loop then stops at this order.
	 */
	public static ShopOrderItem parseJSONObject(Context context, JSONObject jsonObject) throws JSONException {
		ShopOrderItem item = new ShopOrderItem();
		
		item.id = jsonObject.getString("id");
		item.claimRecordID = jsonObject.getString("claimRecordID");
		item.orderDate = Utils.parseTimeDateFromString(jsonObject.getString("orderDate"), true);
		item.updatedDate = Utils.parseTimeDateFromString(jsonObject.getString("updatedDate"), true);
		item.noteToSeller = jsonObject.getString("noteToSeller");
		item.orderPaymentID = jsonObject.getString("orderPaymentID");
		item.userID = jsonObject.getString("userID");
		item.shopID = jsonObject.getString("shopID");
		item.cartItemArray = jsonObject.getString("cartItemArray");
		item.shopVoucherID = jsonObject.getString("shopVoucherID");
		item.shopVoucherRecordID = jsonObject.getString("shopVoucherRecordID");
		item.totalShopAmount = jsonObject.getDouble("totalShopAmount");
		
		// Shipping details
		ContactItem contact = new ContactItem();
		// The server sends the shipping address as flat shippingX keys on the order itself; they
		// are regrouped here into one ContactItem.
		contact.address1 = jsonObject.getString("shippingAddress1");
		contact.address2 = jsonObject.getString("shippingAddress2");
		contact.address3 = jsonObject.getString("shippingAddress3");
		contact.city = jsonObject.getString("shippingCity");
		contact.state = jsonObject.getString("shippingState");
		contact.countryType = CountryType.newInstanceName(jsonObject.getString("shippingCountry"));
		contact.postcode = jsonObject.getString("shippingPostcode");
		contact.name = jsonObject.getString("shippingName");
		contact.contact = jsonObject.getString("shippingContact");
		item.shippingContact = contact;
		
		item.paymentSuccessDate = Utils.parseTimeDateFromString(jsonObject.getString("paymentSuccessDate"), true);
		item.orderShipOutDate = Utils.parseTimeDateFromString(jsonObject.getString("orderShipOutDate"), true);
		item.orderReceivedDate = Utils.parseTimeDateFromString(jsonObject.getString("orderReceivedDate"), true);
		// The company arrives as a numeric ID and is mapped to a type, while shippingCompanyURL
		// and shippingCode are stored as sent.
		item.shippingCompanyType = ShippingCompanyType.newInstance( jsonObject.getInt("shippingCompanyID") );
		item.shippingCompanyURL = jsonObject.getString("shippingCompanyURL");
		item.shippingCode = jsonObject.getString("shippingCode");
		
		item.paymentMethod = PaymentMethodType.newInstance(context, jsonObject.getString("paymentMethod")); 
		item.transactionNumber = jsonObject.getString("transactionNumber");
		item.status = jsonObject.getString("status");
		item.orderStatus = jsonObject.getString("orderStatus");
		item.settlement = jsonObject.getString("settlement");
		
		// The cart array is serialized back to text because CartItem.parseJSonString takes a
		// string; the raw cartItemArray string read above is kept separately.
		item.cartItems = CartItem.parseJSonString(jsonObject.getJSONArray("cart").toString());
		
		// Each nested dictionary is optional: if its key is missing, or its parser throws
		// JSONException, the field stays null and parsing goes on.
		try { item.shopItem = ShopItem.parseJSONObject(jsonObject.getJSONObject("shopDic")); }
		catch (JSONException e1) { }
		
		// SnapSellUser.parseJSONString reports its own failures by returning null rather than
		// throwing, so buyer can be null even when buyerDic is present.
		try { item.buyer = SnapSellUser.parseJSONString(jsonObject.getJSONObject("buyerDic").toString()); }
		catch (JSONException e1) { }
		
		try { item.shippingItem = ShippingItem.parseJsonObject(jsonObject.getJSONObject("shippingDic")); }
		catch (JSONException e1) { }
		
		return item;
	}
	
}
