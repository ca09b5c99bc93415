/*
 * Holds a fixed set of product-list filter values. The no-argument constructor means all
 * categories with no price bounds, and the full constructor puts the price range into order.
 */
package com.app.intelligent.snapsell.model;

public class ProductListFilter {
    public final ProductCategoryType productCategoryType;
    public final int minPrice;
    public final int maxPrice;
    public final int sortType;
    public final int productType;

    public ProductListFilter () {
        productCategoryType = ProductCategoryType.ALL;
        minPrice = 0;
        maxPrice = Integer.MAX_VALUE;
        sortType = 0;
        productType = 0;
    }

    public ProductListFilter (ProductCategoryType productCategoryType, int minPrice, int maxPrice, int sortType, int productType) {
        this.productCategoryType = productCategoryType;
        // A reversed range is swapped and a negative minimum becomes 0. For example, 500 and 100
        // give min 100 and max 500, and -5 and 50 give 0 and 50. Equal bounds, such as 100 and
        // 100, give min 100 and max Integer.MAX_VALUE, so the top of the range is left open.
        this.minPrice = Math.max(0, Math.min(minPrice, maxPrice));
        this.maxPrice = (minPrice == maxPrice) ? Integer.MAX_VALUE : Math.max(minPrice, maxPrice);
        this.sortType = sortType;
        this.productType = productType;
    }
}
