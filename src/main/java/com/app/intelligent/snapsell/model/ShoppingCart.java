/*
 * Holds one shopper's cart as the server sends it, together with the owner's account fields, cart
 * lines and vouchers, and converts it both ways. parseJSonString and parseJSONObject read server
 * arrays into carts. getCartTotalPrice and getOverallTotalPrice sum line prices. toJson serializes
 * a cart with Gson and then renames keys to the server's names. newInstance makes a shallow copy
 * that shares its lists with the source.
 */
package com.app.intelligent.snapsell.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart {

	public String id;
	public String username;
	public String email;
	public String facebookID;
	public String avatarURL;
	public String addressBookArray;
	public String watchListsArray;
	public String orderListsArray;
	public String productListsArray;
	public String voucherListsArray;
	public String createdVoucherListsArray;
	public List<CartItem> cartItems;
	public String noteToSeller;
	public Voucher selectedVoucher;
	public List<Voucher> availableVoucherArray;
	public List<Voucher> createdVoucherArray;
	
	/**
	 * Only references are copied, so edits to the copy's cartItems or createdVoucherArray lists
	 * show in the original. selectedVoucher and availableVoucherArray are not carried over and
	 * start null in the copy.
	 */
	public static ShoppingCart newInstance(ShoppingCart sc) {

		ShoppingCart newSc = new ShoppingCart();
		
		newSc.id = sc.id;
		newSc.username = sc.username;
		newSc.email = sc.email;
		newSc.facebookID = sc.facebookID;
		newSc.avatarURL = sc.avatarURL;
		newSc.addressBookArray = sc.addressBookArray;
		newSc.watchListsArray = sc.watchListsArray;
		newSc.orderListsArray = sc.orderListsArray;
		newSc.productListsArray = sc.productListsArray;
		newSc.voucherListsArray = sc.voucherListsArray;
		newSc.createdVoucherListsArray = sc.createdVoucherListsArray;
		newSc.cartItems = sc.cartItems;
		newSc.noteToSeller = sc.noteToSeller;
		newSc.createdVoucherArray = sc.createdVoucherArray;
		
		return newSc;
	}
	
	/**
	 * Null input gives an empty list; a bad element ends parsing, and the carts before it are
	 * returned.
	 */
	public static List<ShoppingCart> parseJSonString(String json) {
		List<ShoppingCart> items = new ArrayList<ShoppingCart>();
		ShoppingCart item;
		if (json != null) {
			try {
				JSONArray response = new JSONArray(json);
				for (int i = 0, ei = response.length(); i < ei; i++) {
					JSONObject tmp = response.getJSONObject(i);
					item = parseJSONObject(tmp);
					items.add(item);
					
				}	
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return items;
	}
	
	public static ShoppingCart parseJSONObject(JSONObject jsonObject) throws JSONException {
		
		ShoppingCart item = new ShoppingCart();
		// A missing cart array, any listed string key or createdVoucherArray throws JSONException.
		// The note is not read from the server and starts blank.
		item.cartItems = CartItem.parseJSonString(jsonObject.getJSONArray("cart").toString());
		item.id = jsonObject.getString("id");
		item.username = jsonObject.getString("username");
		item.email = jsonObject.getString("email");
		item.facebookID = jsonObject.getString("facebookID");
		item.avatarURL = jsonObject.getString("avatarURL");
		item.addressBookArray = jsonObject.getString("addressBookArray");
		item.watchListsArray = jsonObject.getString("watchListsArray");
		item.orderListsArray = jsonObject.getString("orderListsArray");
		item.productListsArray = jsonObject.getString("productListsArray");
		item.voucherListsArray = jsonObject.getString("voucherListsArray");
		item.createdVoucherListsArray = jsonObject.getString("createdVoucherListsArray");
		item.noteToSeller = "";
		
		JSONArray voucherArray = jsonObject.getJSONArray("createdVoucherArray");
		item.createdVoucherArray = Voucher.parseJsonArray(voucherArray);
		return item;
	}

	public static double getOverallTotalPrice(List<ShoppingCart> items) {
		double totalPrice = 0.0;
		ShoppingCart item;
		// Sums getCartTotalPrice per cart, so carts totalling 7.00 and 3.50 give 10.50; every cart
		// needs a non-null cartItems list.
		for (int i = 0, ei = items.size(); i < ei; i++) {
			item = items.get(i);
			totalPrice += getCartTotalPrice(item.cartItems);
		}			
		
		return totalPrice;
	}
	
	public static double getCartTotalPrice(List<CartItem> cartItems) {
		double totalPrice = 0.0;
		CartItem cart;
		for (int j = 0, ej = cartItems.size(); j < ej; j++) {
			cart = cartItems.get(j);
			// Each line adds quantity times the product's actualPrice: 2 × 3.50 plus 1 × 4.00
			// gives 11.00. An empty list gives 0.0.
			totalPrice += (cart.quantity * cart.productItem.actualPrice);
		}
		
		return totalPrice;
	}

	public JSONObject toJson() {
		
		JSONObject jsonObject = null;
		Gson gson = new Gson();
		// Gson skips null fields, so a cart with null cartItems has no cartItems key. getJSONArray
		// then throws, and the object is returned without the cart and totalAmount keys.
		String jsonString = gson.toJson(this);
		try {
			
			jsonObject = new JSONObject(jsonString);
			
			JSONArray cartItemsJson = jsonObject.getJSONArray("cartItems");
			for (int i = 0, ei = cartItemsJson.length(); i < ei; i++) {
				JSONObject item = cartItemsJson.getJSONObject(i);
				JSONObject productItemJson = item.getJSONObject("productItem");
				// Each line's productItem is moved under productDic, and the whole list is then
				// moved under cart, the key parseJSONObject reads.
				item.remove("productItem");
				item.put("productDic", productItemJson);
			}
			
			jsonObject.remove("cartItems");
			jsonObject.put("cart", cartItemsJson);
			
			if (selectedVoucher != null) {
				jsonObject.remove("selectedVoucher");
				jsonObject.put("selectedVoucherDic", selectedVoucher.toShopVoucherJson());
			}
			// The total is sent as a string, so 11.0 becomes "11.0". It covers only this cart's
			// lines, with no voucher taken off.
			jsonObject.put("totalAmount", Double.toString(getCartTotalPrice(cartItems)));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
		
	}
}
