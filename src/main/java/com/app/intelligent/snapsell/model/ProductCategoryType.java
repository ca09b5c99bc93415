/*
 * Lists product categories, each with a numeric id and a label string resource, with ALL at id 0.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum ProductCategoryType {
    ALL(0, R.string.category_all),
    FOR_MAN(1, R.string.man),
    FOR_WOMEN(2, R.string.category_women),
    BABY_KIDS(3, R.string.category_baby_kids),
    ELECTRONICS_GADGETS(4, R.string.category_electronic),
    MUSLIMAH(5, R.string.category_muslimah),
    CAMERA(6, R.string.category_camera),
    HEALTH_BEAUTY(7, R.string.category_health),
    HOME_GARDEN(8, R.string.category_home),
    JEWELLERY_WATCHES(9, R.string.category_jewellry),
    TOYS(10, R.string.category_toy),
    CARS_MOTORS(11, R.string.category_cars),
    MOVIES(12, R.string.category_movies),
    MUSIC(13, R.string.category_music),
    K_POP(14, R.string.category_kpop),
    GAMING(15, R.string.category_gaming),
    SPORTS(16, R.string.category_sports),
    ARTS_CRAFTS(17, R.string.category_arts),
    COLLECTIBLES(18, R.string.category_collectibles),
    BOOKS(19, R.string.category_books),
    FOODS(20, R.string.category_foods),
    REAL_ESTATE(21, R.string.category_real_estate),
    BUSINESS_INDUSTRIAL(22, R.string.category_business),
    SERVICES(23, R.string.category_services),
    ANTIQUES(24, R.string.category_antiques),
    COINS_CURRENCY(25, R.string.category_coins),
    STAMPS(26, R.string.category_stamps),
    EVERYTHING_ELSE(27, R.string.category_everything_else),
    IN_SEARCH_OF(28, R.string.category_in_search_of),
    I_FEEL_LUCKY(29, R.string.category_i_feel_lucky);

    public final int id;
    public final int stringID;

    private ProductCategoryType(int id, int stringID){
        this.id = id;
        this.stringID = stringID;
    }

    /**
     * Indexes values() by id, relying on ids 0 to 29 matching declaration order. Ids outside that
     * range throw ArrayIndexOutOfBoundsException.
     */
    public static ProductCategoryType newInstance(int id){
        return ProductCategoryType.values()[id];
    }

    /**
     * Returns the numeric id rather than the constant name, so string concatenation or
     * String.valueOf gives "10" for TOYS. name() still returns "TOYS".
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
