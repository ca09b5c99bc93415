/*
 * Represents one entry in a user's fund balance history, with its type, date and amount and the
 * ids of the related order, payment, withdrawal or cart. parseJsonString turns a JSON array into a
 * list by passing each element to parseJSONObject.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.misc.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FundBalanceTransaction {
    public String id;
    public String userID;
    public FundBalanceType type;
    public Date transactionDate;
    public double totalAmount;
    public String transactionReference;
    public String orderShopID;
    public String orderPaymentID;
    public String withdrawalHistoryID;
    public String cartID;

    /**
     * Null input gives an empty list. A JSONException ends the loop and keeps only the
     * transactions parsed before the failing element.
     */
    public static List<FundBalanceTransaction> parseJsonString(String jsonString){
        List<FundBalanceTransaction> items = new ArrayList<>();
        if(jsonString != null){
            try {
                JSONArray response = new JSONArray(jsonString);
                int ei = response.length();
                for(int i=0; i < ei; i++){
                    JSONObject tmp = response.getJSONObject(i);
                    FundBalanceTransaction item = parseJSONObject(tmp);
                    items.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * All ten keys are required; a missing one throws JSONException.
     */
    public static FundBalanceTransaction parseJSONObject(JSONObject jsonObject) throws JSONException {
        FundBalanceTransaction item = new FundBalanceTransaction();
        item.id = jsonObject.getString("id");
        item.userID = jsonObject.getString("userID");
        // An unrecognised numeric type becomes FundBalanceType.UNKNOWN instead of failing the
        // parse.
        item.type = FundBalanceType.newInstance(jsonObject.getInt("type"));
        // The date string is converted by Utils.parseTimeDateFromString with its flag set to true,
        // the same call ProductFaqItem uses for its dates.
        item.transactionDate = Utils.parseTimeDateFromString(jsonObject.getString("transactionDate"), true);
        item.totalAmount = jsonObject.getDouble("totalAmount");
        item.transactionReference = jsonObject.getString("transactionReference");
        item.orderShopID = jsonObject.getString("orderShopID");
        item.cartID= jsonObject.getString("cartID");
        item.orderPaymentID = jsonObject.getString("orderPaymentID");
        item.withdrawalHistoryID = jsonObject.getString("withdrawalHistoryID");
        return item;
    }
}
