/*
 * Maps numeric review states from JSON to constants, each carrying a string resource id for
 * display.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum BankAccountReviewStatusType {
    REVIEWING(0, R.string.bank_account_reviewing),
    APPROVED(1, R.string.bank_account_approved),
    REJECTED_CANCELLED(2, R.string.bank_account_rejected_cancelled);

    public final int id;
    public final int stringResId;

    BankAccountReviewStatusType(final int id, final int stringResId) {
        this.id = id;
        this.stringResId = stringResId;
    }

    /**
     * Linear scan over values(). An id outside 0 to 2, for example 7, falls through to
     * REJECTED_CANCELLED, so unknown states read as rejected and never as null.
     */
    public static BankAccountReviewStatusType newInstance(final int id) {
        for (int i = 0, count = BankAccountReviewStatusType.values().length; i < count; i++) {
            BankAccountReviewStatusType type = BankAccountReviewStatusType.values()[i];
            if (type.id == id) {
                return type;
            }
        }
        return REJECTED_CANCELLED;
    }
}
