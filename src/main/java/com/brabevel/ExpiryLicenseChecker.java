/*
 * Supplies LicenseChecker a fixed expiry date as day, month, year.
 */
package com.brabevel;

public final class ExpiryLicenseChecker extends LicenseChecker {
    @Override
    protected final Integer[] getExpiryDate() {
        return new Integer[] { 20, 8, 2019 }; // DD-MM-YYYY
    }
}
