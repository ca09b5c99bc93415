/*
 * Models a fund withdrawal request and parses it from server JSON. parseJsonString reads a JSON
 * array and builds each element with parseJSONObject, which also parses the nested bank account
 * through BankAccount.parseJSONObject. getStatusResId maps the textual status code to a string
 * resource for display.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalTransaction {
	public String id;
	public String userID;
	public String status;
	public double amount;
	public String bankAccountID;
	public Date createdDate;
	public Date updatedDate;
	public BankAccount bankAccountDic;
	
	/**
	 * A null input gives an empty list. A JSONException on any element ends parsing, and the
	 * transactions built so far are kept.
	 */
	public static List<WithdrawalTransaction> parseJsonString(String jsonString) {
        List<WithdrawalTransaction> items = new ArrayList<WithdrawalTransaction>();

        if (jsonString != null) {
            try {
                JSONArray response = new JSONArray(jsonString);
                for (int i = 0, count = response.length(); i < count; i++) {
                    JSONObject t = response.getJSONObject(i);
                    WithdrawalTransaction item = parseJSONObject(t);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
	}

	/**
	 * Every key, including the nested bankAccountDic object, is required. A missing key throws
	 * JSONException, which parseJsonString catches.
	 */
	public static WithdrawalTransaction parseJSONObject(JSONObject jsonObject) throws JSONException {
		WithdrawalTransaction item = new WithdrawalTransaction();
		item.id = jsonObject.getString("id");
		item.userID = jsonObject.getString("userID");
		item.status = jsonObject.getString("status");
		item.amount = jsonObject.getDouble("amount");
		item.bankAccountID = jsonObject.getString("bankAccountID");
		
		item.createdDate = Utils.parseTimeDateFromString(jsonObject.getString("createdDate"), true);
		item.updatedDate = Utils.parseTimeDateFromString(jsonObject.getString("updatedDate"), true);
		
		item.bankAccountDic = BankAccount.parseJSONObject(jsonObject.getJSONObject("bankAccountDic"));
		
		return item;
	}
	
	/**
	 * Status codes "0", "1" and "2" map to requesting, successful and failed texts. Any other code
	 * shows the unknown text. status must be non-null.
	 */
	public int getStatusResId() {
		int res;
		if (status.equals("0"))
			res = R.string.request_fund_requesting_fund;
		else if (status.equals("1"))
			res = R.string.fund_withdrawal_history_status_successful;
		else if (status.equals("2"))
			res = R.string.fund_withdrawal_history_status_failed;
		else
			res = R.string.unknown;
		return res;
	}
}
