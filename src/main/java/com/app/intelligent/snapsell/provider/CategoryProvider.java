/*
 * Fetches all categories with a GET request to categoryGet.php under the API base prefix and
 * passes the raw response text to Category.parseJsonString.
 */
package com.app.intelligent.snapsell.provider;

import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.Category;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class CategoryProvider {
    public List<Category> getCategories() {
        HttpGet httpMethod = new HttpGet();
        final String url = String.format("%scategoryGet.php", "https://www.marketplace.example/api/");
        String jsonString = Utils.getStringResponseFromUrl(url, httpMethod);
        return Category.parseJsonString(jsonString);
    }
}
