/*
 * Fetches the banner list with a GET request to bannerGet.php under the API base prefix and hands
 * the raw response text to Banner.parseJsonString.
 */
package com.app.intelligent.snapsell.provider;

import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.Banner;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class BannerProvider {
    public List<Banner> getBanner() {
        HttpGet httpMethod = new HttpGet();
        final String url = String.format("%sbannerGet.php", "https://www.marketplace.example/api/");
        String jsonString = Utils.getStringResponseFromUrl(url, httpMethod);
        return Banner.parseJsonString(jsonString);
    }
}
