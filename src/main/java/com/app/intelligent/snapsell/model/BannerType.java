/*
 * Maps the numeric banner type codes 0 to 3 to constants.
 */
package com.app.intelligent.snapsell.model;

public enum BannerType {

    LINK(0),
    CATEGORY(1),
    PRODUCT(2),
    PROFILE(3);

    public final int id;

    BannerType(int id) {
        this.id = id;
    }

    /**
     * Unmatched codes fall back to LINK instead of null, so a parsed banner always has a type.
     */
    public static BannerType newInstance(int id) {
        for (int i = 0, count = BannerType.values().length; i < count; i++) {
            BannerType type = BannerType.values()[i];
            if (type.id == id) {
                return type;
            }
        }
        return LINK;
    }
}
