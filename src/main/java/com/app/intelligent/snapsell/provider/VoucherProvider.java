/*
 * Wraps the voucher endpoints of one HTTP API under a single base path. Each method builds a URL,
 * sends a GET or POST through Utils.getStringResponseFromUrl, and turns the text reply into a
 * Voucher list or VoucherGroups with their parseJsonString methods. The read calls put user and
 * shop ids in the query string. Redeem, create and edit send their fields as a UTF-8 url-encoded
 * POST body. Create and the seller lookup take the user id from SnapSellApplication's current user
 * rather than a parameter. The class keeps no state, so calls need no order.
 */
package com.app.intelligent.snapsell.provider;

import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.model.VoucherGroups;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class VoucherProvider {

    public List<Voucher> getCashVoucher(String userId) {

        HttpGet method = new HttpGet();
        String url = String.format("%svoucherCashGet.php?userID=%s",
                "https://api.market.example/app/",
                userId);
        String response = Utils.getStringResponseFromUrl(url, method);
        return Voucher.parseJsonString(response);
    }

    public VoucherGroups getVoucherList(String userId) {

        // Sent as a POST with no entity set, so the user id travels only in the query string.
        HttpPost method = new HttpPost();
        String url = String.format("%svouchersGet.php?userID=%s", "https://api.market.example/app/", userId);
        String response = Utils.getStringResponseFromUrl(url, method);
        // null when the request failed, so callers can tell it from an empty answer.
        return response == null ? null : VoucherGroups.parseJsonString(response);
    }

    /** Whether the server redeemed the voucher: it answers with the voucher now held. */
    public boolean redeemVoucher(String voucherId, String userId) {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("userID", userId));
        postParameters.add(new BasicNameValuePair("voucherID", voucherId));

        try {
            HttpPost method = new HttpPost();
            // The checked UnsupportedEncodingException comes from this constructor; the catch
            // below covers only that, after which the method falls through to false.
            method.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

            // The URL ends in a bare "?", so both ids reach the server only through the form body.
            String url = String.format("%svoucherUserRedeem.php?", "https://api.market.example/app/");
            String response = Utils.getStringResponseFromUrl(url, method);
            // A reply that parses to one voucher gives true; an empty list gives false.
            return Voucher.parseJsonString(response).size() > 0;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when building the form entity threw.
        return false;
    }

    public List<Voucher> getShopVoucher(String shopId, String userId) {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("userID", userId));
        postParameters.add(new BasicNameValuePair("shopID", shopId));

        HttpGet method = new HttpGet();
        // Shop and user ids go in the query, e.g. userId "7" and shopId "3" give
        // ...voucherShopUserGet.php?userID=7&shopID=3.
        String url = String.format("%svoucherShopUserGet.php?userID=%s&shopID=%s",
                "https://api.market.example/app/",
                userId,
                shopId);
        String response = Utils.getStringResponseFromUrl(url, method);
        return response == null ? null : Voucher.parseJsonString(response);
    }

    /**
     * The ints are sent as decimal text through String.valueOf, and the dates as whatever text
     * Utils.formatDate produces.
     */
    public void createShopVoucher(int minSpent,
                                  int discountRate,
                                  Date startDate,
                                  Date endDate,
                                  int quantity) {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("minSpent", String.valueOf(minSpent)));
        postParameters.add(new BasicNameValuePair("discountRate", String.valueOf(discountRate)));
        postParameters.add(new BasicNameValuePair("startDate", Utils.formatDate(startDate)));
        postParameters.add(new BasicNameValuePair("endDate", Utils.formatDate(endDate)));
        postParameters.add(new BasicNameValuePair("quantity", String.valueOf(quantity)));
        // The owner is the application's current user, not a parameter, so the voucher is created
        // for whoever is logged in when this runs.
        postParameters.add(new BasicNameValuePair("userID", SnapSellApplication.instance().getCurrentUser().id));

        try {
            HttpPost method = new HttpPost();
            method.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

            String url = String.format("%svoucherCreate.php?", "https://api.market.example/app/");
            // The reply is discarded, so the caller gets no sign of whether the voucher was
            // created.
            Utils.getStringResponseFromUrl(url, method);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the quantity is sent; the voucher's other fields are not part of this request.
     */
    public void editShopVoucher(String voucherId, int quantity) {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("quantity", String.valueOf(quantity)));
        postParameters.add(new BasicNameValuePair("voucherID", voucherId));

        try {
            HttpPost method = new HttpPost();
            method.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

            String url = String.format("%svoucherEdit.php?", "https://api.market.example/app/");
            // As in createShopVoucher, the reply is not read.
            Utils.getStringResponseFromUrl(url, method);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public VoucherGroups getSellerVoucher() {
        HttpGet method = new HttpGet();
        // The seller is the application's current user, read at call time.
        String url = String.format("%svouchersSellerGet.php?userID=%s",
                "https://api.market.example/app/",
                SnapSellApplication.instance().getCurrentUser().id);
        String response = Utils.getStringResponseFromUrl(url, method);
        return response == null ? null : VoucherGroups.parseJsonString(response);
    }
}
