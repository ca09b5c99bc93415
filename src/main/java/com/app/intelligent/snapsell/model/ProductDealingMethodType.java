/*
 * Maps a product dealing method id to COD, POSTAGE or COD_POSTAGE, each with a label resource.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum  ProductDealingMethodType {
    COD(0, R.string.dealing_method_cod),
    POSTAGE(1, R.string.dealing_method_postage),
    COD_POSTAGE(2, R.string.dealing_method_cod_postage);

    public final int id;
    public final int stringID;

    private ProductDealingMethodType(int id, int stringID){
        this.id = id;
        this.stringID = stringID;
    }

    /**
     * Indexes values() directly, which works because ids 0 to 2 match declaration order; any other
     * id throws ArrayIndexOutOfBoundsException.
     */
    public static ProductDealingMethodType newInstance(int id){
        return ProductDealingMethodType.values()[id];
    }
}
