/*
 * Maps a numeric order status to a constant.
 */
package com.app.intelligent.snapsell.model;

public enum OrderType {
    EXPIRED(-2),
    AWAITING_PAYMENT(0),
    AWAITING_SHIP_OUT(1),
    AWAITING_RECEIVE(2),
    AWAITING_REVIEW(3),
    UNKNOWN(-100);

    public final int id;

    OrderType(int id){
        this.id = id;
    }

    /**
     * Ids are not contiguous (-2 and 0 to 3), so the lookup scans by id instead of indexing
     * values(); any other id returns UNKNOWN.
     */
    public static OrderType newInstance(int id){
        for(int i=0,ei=OrderType.values().length; i < ei; i++){
            OrderType type = OrderType.values()[i];
            if(type.id == id){
                return type;
            }
        }
        return OrderType.UNKNOWN;
    }
}
