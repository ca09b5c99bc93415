/*
 * Maps a product condition id to NEW, USED or the ALL filter, each with a label resource.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum ProductConditionType {
    ALL(-1, R.string.condition_all),
    NEW(0, R.string.condition_new),
    USED(1, R.string.condition_used);

    public final int id;
    public final int stringID;

    private ProductConditionType(int id, int stringID){
        this.id = id;
        this.stringID = stringID;
    }

    /**
     * Only 0 and 1 are matched. Every other id returns ALL, including ALL's own -1 and unknown
     * values.
     */
    public static ProductConditionType newInstance(int id){
        switch (id){
            case 0:
                return ProductConditionType.NEW;
            case 1:
                return ProductConditionType.USED;
            default:
                return ProductConditionType.ALL;
        }
    }
}
