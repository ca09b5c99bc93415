package com.app.intelligent.snapsell.model;

public enum VoucherListViewType {
	MY_SHOP_VOUCHER(0),
	REDEEM(1),
	MY_VOUCHER(2);
	
	/**
	 * id is not final, so it can be reassigned at runtime, which would desync it from newInstance().
	 */
	public int id;
	VoucherListViewType(int id) {
		this.id = id;
	}
	
	/**
	 * Returns null for any id outside 0 to 2.
	 */
	public static VoucherListViewType newInstance(int id) {
		VoucherListViewType voucherListViewType = null;
		switch (id) {
		case 0:
			voucherListViewType = MY_SHOP_VOUCHER;
			break;
		case 1:
			voucherListViewType = REDEEM;
			break;
		case 2:
			voucherListViewType = MY_VOUCHER;
			break;
		}
		return voucherListViewType;
	}
}
