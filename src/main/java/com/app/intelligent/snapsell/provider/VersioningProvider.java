/*
 * Asks the server whether the given app version must be updated, sending the version as a query
 * parameter on versionRequestAndroid.php.
 */
package com.app.intelligent.snapsell.provider;

import com.app.intelligent.snapsell.misc.Utils;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class VersioningProvider {

    public boolean isUpdateRequired(String versionNumber) {
        boolean isUpdateRequired = false;
        final HttpGet httpMethod = new HttpGet();
        final String url = String.format("%sversionRequestAndroid.php?version=%s", "https://www.marketplace.example/api/", versionNumber);
        String jsonString = Utils.getStringResponseFromUrl(url, httpMethod);
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // optInt yields 0 for a missing or non-numeric status, so only a status of exactly
                // 1 requires an update. A status of 2 returns false.
                isUpdateRequired = (jsonObject.optInt("status") == 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  isUpdateRequired;
    }
}
