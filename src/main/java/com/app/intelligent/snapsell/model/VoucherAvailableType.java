/*
 * Lists voucher availability states, each carrying a fixed integer code from 0 to 2.
 */
package com.app.intelligent.snapsell.model;

public enum VoucherAvailableType {
	AVAILABLE(0),
	USED(1),
	EXPIRED(2);
	
	public final int id;
	VoucherAvailableType(int id) {
		this.id = id;
	}
}
