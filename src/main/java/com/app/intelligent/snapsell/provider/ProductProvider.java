/*
 * Calls the product endpoints. getProductDetail GETs one product's details for the current user
 * and parses them into a ProductItem. addRemoveProduct POSTs a listing change and reads back a
 * status flag. Both methods catch every exception and report failure as null or false.
 */
package com.app.intelligent.snapsell.provider;

import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProductProvider {
    public ProductItem getProductDetail(String productId) {
        // A current user must be set, because its id is read before any request is made.
        final String userId = SnapSellApplication.instance().getCurrentUser().id;
        ProductItem itemDetail = null;
        final HttpGet httpMethod = new HttpGet();
        final String url = String.format("%sproductDicGet.php?productID=%s&userID=%s", "https://www.marketplace.example/api/", productId, userId);
        String jsonString = Utils.getStringResponseFromUrl(url, httpMethod);
        try {
            // A null or malformed response throws here, and the method returns null.
            final JSONObject jsonObject = new JSONObject(jsonString);
            itemDetail = ProductItem.parseJSONObject(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemDetail;
    }

    public boolean addRemoveProduct(String product_id, boolean shouldRemove, int quantity){
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("productID", product_id));
        // isRemoveFromListing is 1 when shouldRemove is true and 0 otherwise. quantity is sent as
        // decimal text.
        pairs.add(new BasicNameValuePair("isRemoveFromListing", shouldRemove ? "1" : "0"));
        pairs.add(new BasicNameValuePair("quantity", String.valueOf(quantity)));

        final HttpPost httpMethod = new HttpPost();
        try {
            httpMethod.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            final String url = String.format("%saddRemoveListing.php?", "https://www.marketplace.example/api/");
            String jsonString = Utils.getStringResponseFromUrl(url, httpMethod);
            JSONObject jsonObject = new JSONObject(jsonString);
            // Returns true only for a positive status. A missing status key, a non-numeric value
            // or any exception falls through to false.
            if (jsonObject.has("status"))
                return jsonObject.getInt("status") > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
