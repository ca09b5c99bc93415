/*
 * Names the three voucher kinds, each with a numeric id and a text label used in server JSON. Both
 * lookups scan values() in declaration order and fall back to UNKNOWN when nothing matches.
 */
package com.app.intelligent.snapsell.model;

public enum VoucherType {
	SHOP(0, "shopVoucher"),
	CASH(1, "cashVoucher"),
	UNKNOWN(2, "");
	
	public final int id;
	public final String voucherType;
	
	VoucherType(int id, String voucherType) {
		this.id = id;
		this.voucherType = voucherType;
	}
	
	/**
	 * Matching ignores case, so "CashVoucher" resolves to CASH.
	 */
	public static VoucherType newInstanceName(String name) {
		int length = VoucherType.values().length;
		for (int i = 0; i < length; i++) {
			VoucherType type = VoucherType.values()[i];
			String tempName = type.voucherType.toLowerCase();
			if (tempName.equals(name.toLowerCase())) {
				return type;
			}
		}
		return UNKNOWN;
	}

	/**
	 * An unrecognized number, such as 7, yields UNKNOWN rather than null.
	 */
	public static VoucherType newInstance(int type) {
		int length = VoucherType.values().length;
		for (int i = 0; i < length; i++) {
			VoucherType voucherType = VoucherType.values()[i];
			if (voucherType.id == type) {
				return voucherType;
			}
		}
		return UNKNOWN;
	}
}
