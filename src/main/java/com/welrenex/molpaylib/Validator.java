package com.welrenex.molpaylib;

/**
 * Card number checks: digits only, 13 to 19 of them, a valid Luhn check digit, and for a Visa
 * card (type 0) a leading 4.
 */
public class Validator {

	public static boolean validate(String cardNo, byte type) {
		if (cardNo == null || !cardNo.matches("[0-9]{13,19}")) {
			return false;
		}
		// Only type 0 has a prefix rule; every other type is checked by length and Luhn alone.
		if (type == 0 && cardNo.charAt(0) != '4') {
			return false;
		}
		int sum = 0;
		boolean twice = false;
		// Luhn check: starting from the rightmost digit, every second digit is doubled. For
		// "4111111111111111" the sum is 30, which passes.
		for (int i = cardNo.length() - 1; i >= 0; i--) {
			int digit = cardNo.charAt(i) - '0';
			if (twice) {
				digit *= 2;
				if (digit > 9) {
					// Subtracting 9 equals adding the two digits of the product: 7 doubled is 14,
					// which counts as 5.
					digit -= 9;
				}
			}
			sum += digit;
			twice = !twice;
		}
		return sum % 10 == 0;
	}
}
