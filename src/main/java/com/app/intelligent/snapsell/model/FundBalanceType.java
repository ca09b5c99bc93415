/*
 * Maps a fund transaction's numeric type to a constant that carries the string resource used as
 * its label.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum FundBalanceType {
    SETTLEMENT(0, R.string.fund_balance_type_settlement),
    WITHDRAWAL(1, R.string.fund_balance_type_withdrawal),
    REFUND(2, R.string.fund_balance_type_refund),
    PAYMENT(3, R.string.fund_balance_type_payment),
    UNKNOWN(-100, R.string.unknown);

    public final int id;
    public final int stringID;

    FundBalanceType(int id, int stringID){
        this.id = id;
        this.stringID = stringID;
    }

    /**
     * Looks ids up by scanning. Any id outside 0 to 3 returns UNKNOWN, whose own id is -100 and
     * whose label is R.string.unknown.
     */
    public static FundBalanceType newInstance(int id){
        for(int i=0, ei=FundBalanceType.values().length; i < ei; i++){
            FundBalanceType type = FundBalanceType.values()[i];
            if(type.id == id){
                return type;
            }
        }
        return FundBalanceType.UNKNOWN;
    }
}
