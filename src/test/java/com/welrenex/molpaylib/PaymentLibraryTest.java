/*
 * Exercises Validator's card-number check, JSONnString's amount formats and its lookup of resource
 * ids by name in the host app's package.
 */
package com.welrenex.molpaylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card-number checks, the amount formats and the by-name resource lookup the library rests on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentLibraryTest {

    @Test
    public void cardNumbersNeedTheLuhnDigitAndVisaALeadingFour() {
        // This number passes the Luhn check and starts with 4. Changing its last digit breaks the
        // Luhn sum.
        assertTrue(Validator.validate("4111111111111111", (byte) 0));
        assertFalse(Validator.validate("4111111111111112", (byte) 0));
        assertTrue(Validator.validate("5555555555554444", (byte) 1));
        // A valid number that does not start with 4 passes with type 1 but fails type 0.
        assertFalse(Validator.validate("5555555555554444", (byte) 0));
        // Spaces are not stripped, so the grouped form fails.
        assertFalse(Validator.validate("4111 1111 1111 1111", (byte) 0));
    }

    @Test
    public void amountsAreFormattedPerCurrency() {
        // The ".0" is dropped and thousands are grouped with dots. The true flag adds the "Rp "
        // prefix.
        assertEquals("1.500.000", JSONnString.toRupiahFormat("1500000.0", false));
        assertEquals("Rp 2.500", JSONnString.toRupiahFormat("2500", true));
        // The amount is grouped with commas and shown with two decimals.
        assertEquals("1,234.50", JSONnString.printAmount(1234.5f));
    }

    @Test
    public void resourcesAreFoundByNameInTheHostApp() {
        assertEquals(R.layout.payment_cc_, JSONnString.getResourseIdByName("com.app.intelligent.snapsell", "layout", "payment_cc_"));
        // A name with no resource gives 0 rather than an exception.
        assertEquals(0, JSONnString.getResourseIdByName("com.app.intelligent.snapsell", "layout", "missing"));
    }
}
