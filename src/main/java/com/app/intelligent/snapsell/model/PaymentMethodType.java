/*
 * Lists payment methods, each with a numeric id, a label string resource, an icon drawable and a
 * channel code. FUND_BALANCE and MANUAL_TRANSFER have empty channel codes and share one icon. A
 * method can be looked up by its id or by its localized label.
 */
package com.app.intelligent.snapsell.model;

import android.content.Context;

import com.app.intelligent.snapsell.R;

public enum PaymentMethodType {
    MAYBANK(0, R.string.payment_method_maybank, R.drawable.payment_maybank, "maybank2u"),
    CIMB(1, R.string.payment_method_cimb, R.drawable.payment_cimb, "cimb"),
    HONGLEONG(2, R.string.payment_method_hongleong, R.drawable.payment_hongleong, "hlb"),
    RHB(3, R.string.payment_method_rhb, R.drawable.payment_rhb, "rhb"),
    AMBANK(4, R.string.payment_method_ambank, R.drawable.payment_ambank, "amb"),
    FPX(5, R.string.payment_method_fpx, R.drawable.payment_fpx, "fpx"),
    FUND_BALANCE(6, R.string.payment_method_fund_balance, R.drawable.payment_fund_balance, ""),
    MANUAL_TRANSFER(7, R.string.payment_method_manual_transfer, R.drawable.payment_fund_balance, "");

    public final int id;
    public final int stringID;
    public final int drawableID;
    public final String channelCode;

    private PaymentMethodType(int id, int stringID, int drawableID, String channelCode){
        this.id = id;
        this.stringID = stringID;
        this.drawableID = drawableID;
        this.channelCode = channelCode;
    }

    /**
     * Indexes values() directly, which works because ids 0 to 7 match declaration order. Any other
     * id throws ArrayIndexOutOfBoundsException, and reordering the constants would change the
     * mapping.
     */
    public static PaymentMethodType newInstance(int id){
        return PaymentMethodType.values()[id];
    }


    /**
     * Compares type against each label as resolved through context, ignoring case, so the result
     * depends on the current locale's strings. No match returns MANUAL_TRANSFER. type must be
     * non-null.
     */
    public static PaymentMethodType newInstance(Context context, String type){
        type = type.toUpperCase();
        for(int i=0, ei=PaymentMethodType.values().length; i < ei; i++){
            PaymentMethodType paymentMethodType = PaymentMethodType.values()[i];
            String tempName = context.getString(paymentMethodType.stringID).toUpperCase();
            if(tempName.equals(type)){
                return paymentMethodType;
            }
        }
        return PaymentMethodType.MANUAL_TRANSFER;
    }
}
