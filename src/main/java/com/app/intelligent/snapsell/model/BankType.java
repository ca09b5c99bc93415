/*
 * Fixed list of six banks, each pairing a numeric id from 0 to 5 with a string resource id for its
 * display name.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum BankType {
    MAYBANK(0, R.string.bank_maybank),
    PUBLICBANK(1, R.string.bank_public),
    AMBANK(2, R.string.bank_ambank),
    HONGLEONG(3, R.string.bank_hongleong),
    CIMB(4, R.string.bank_cimb),
    CITIBANK(5, R.string.bank_citibank);

    public final int id;
    public final int stringID;

    private BankType(int id, int stringID) {
        this.id = id;
        this.stringID = stringID;
    }
}
