/*
 * Holds badge counts for the buyer and seller sides of transactions, parsed from a response with
 * buy and sell objects.
 */
package com.app.intelligent.snapsell.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionNotifications {
	public int buyAwaitingPayment;
	public int buyAwaitingShipment;
	public int buyAwaitingShipOut;
	public int buyAwaitingReview;
	public int buyShoppingCart;
	
	public int sellAwaitingPayment;
	public int sellNewOrders;
	public int sellShippedOut;
	public int sellItemReceived;
	public int sellFaq;
	
	/**
	 * Returns null, never a partly filled object, when the response is not a JSON object or any of
	 * the ten counts is missing.
	 */
	public static TransactionNotifications parseJSONString(String response) {
		TransactionNotifications notif = new TransactionNotifications();
		try {
			JSONObject json = new JSONObject(response);
			JSONObject buyJson = json.getJSONObject("buy");
			JSONObject sellJson = json.getJSONObject("sell");
			// The buy and sell objects share the awaitingPayment key name, so each side's value
			// goes to its own prefixed field.
			notif.buyAwaitingPayment = buyJson.getInt("awaitingPayment");
			notif.buyAwaitingShipOut = buyJson.getInt("awaitingShipOut");
			notif.buyAwaitingShipment = buyJson.getInt("awaitingShipment");
			notif.buyAwaitingReview = buyJson.getInt("awaitingReview");
			notif.buyShoppingCart = buyJson.getInt("shoppingCart");
			
			notif.sellAwaitingPayment = sellJson.getInt("awaitingPayment");
			notif.sellNewOrders = sellJson.getInt("newOrders");
			notif.sellShippedOut = sellJson.getInt("shippedOut");
			notif.sellItemReceived = sellJson.getInt("itemReceived");
			notif.sellFaq = sellJson.getInt("faq");
			
		} catch (JSONException e) {
			e.printStackTrace();
			notif = null;
		}
		return notif;
	}
	// {"buy":{"awaitingPayment":0,"awaitingShipment":0,"awaitingShipOut":0,"awaitingReview":0,"shoppingCart":0},"sell":{"awaitingPayment":0,"newOrders":0,"shippedOut":0,"itemReceived":0,"faq":0}}

}
