/*
 * Groups vouchers into available, used and expired lists and fills them from a JSON object holding
 * one array per state. Each array is parsed through Voucher.parseJsonArray, so the lists hold
 * Voucher objects built by parseJSONObject.
 */
package com.app.intelligent.snapsell.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherGroups {
	public List<Voucher> available;
	public List<Voucher> used;
	public List<Voucher> expired;

	/**
	 * Starts with empty lists, so a group whose key is missing from the response is empty rather
	 * than null.
	 */
	public VoucherGroups() {
		available = new ArrayList<Voucher>();
		used = new ArrayList<Voucher>();
		expired = new ArrayList<Voucher>();
	}
	
	/**
	 * Stores the given list references directly, without copying them.
	 */
	public VoucherGroups(List<Voucher> available, List<Voucher> used, List<Voucher> expired) {
		this.available = available;
		this.used = used;
		this.expired = expired;
	}
	
	public static VoucherGroups parseJsonString(String jsonString) {
		VoucherGroups voucherGroups = new VoucherGroups();
		
		if (jsonString == null)
			return voucherGroups;
		
		// Keys are read in order. If "used" is present but is not an array, for example,
		// "available" stays parsed while "used" and "expired" stay empty.
		try {
			JSONArray data = null;
			JSONObject vouchers = new JSONObject(jsonString);
			if (vouchers.has("available")) {
				data = vouchers.getJSONArray("available");
				voucherGroups.available = Voucher.parseJsonArray(data);
			}
			if (vouchers.has("used")) {
				data = vouchers.getJSONArray("used");
				voucherGroups.used = Voucher.parseJsonArray(data);
			}
			if (vouchers.has("expired")) {
				data = vouchers.getJSONArray("expired");
				voucherGroups.expired = Voucher.parseJsonArray(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return voucherGroups;
	}
}
