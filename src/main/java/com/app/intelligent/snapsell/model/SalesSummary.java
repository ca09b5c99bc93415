/*
 * Parses a flat JSON object of sales totals, settled amounts and a rate into doubles.
 */
package com.app.intelligent.snapsell.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesSummary {
    public double totalAmount;
    public double totalDiscount;
    public double totalSettlement;
    public double totalSettle;
    public double toBeSettle;
    public double rate;

    /**
     * Never returns null. If a key is missing, the totals read before it keep their values and the
     * rest stay 0. The error is only printed, so callers cannot tell a failed parse from real
     * zeros.
     */
    public static SalesSummary parseJsonString(String jsonString) {
        SalesSummary result = new SalesSummary();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            result.totalAmount = jsonObject.getDouble("totalAmount");
            result.totalDiscount = jsonObject.getDouble("totalDiscount");
            result.totalSettlement = jsonObject.getDouble("totalSettlement");
            result.totalSettle = jsonObject.getDouble("totalSettle");
            result.toBeSettle = jsonObject.getDouble("toBeSettle");
            result.rate = jsonObject.getDouble("rate");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
