/*
 * Applies the license server's answer to the checker's storage and, only when the check was
 * blocking, reports the outcome to the caller.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.nativecore.wrappers.Plog;

final class LicenseResponseCallback implements NetworkCoordinatorCallback {

    private final LicenseChecker checker;
    private final LicenseChecker.ValidationCallback callback;
    /**
     * Holds LicenseChecker's shouldInterrupt; when false, the caller already received a result
     * before the request.
     */
    private final boolean isFinalAttempt;

    private LicenseResponseCallback(LicenseChecker checker, final boolean isFinalAttempt,
                                    final LicenseChecker.ValidationCallback callback) {
        this.checker = checker;
        this.isFinalAttempt = isFinalAttempt;
        this.callback = callback;
    }

    public static NetworkCoordinatorCallback create(final LicenseChecker licenseChecker,
                                                    final boolean isFinalAttempt,
                                                    final LicenseChecker.ValidationCallback callback) {
        return new LicenseResponseCallback(licenseChecker, isFinalAttempt, callback);
    }

    @Override
    public final void onResponseReceived(APIResponse response) {
        if (response.isSuccessful()) {
            Plog.v("License OK");
            // Success resets the day counter and marks the license valid, which keeps later
            // validate calls out of Cases A and B.
            checker.storage.setDaysSinceLastValidation(0);
            checker.storage.setLicenseValidation(true);

            if (isFinalAttempt) {
                callback.onResult(false);
            }
        } else if (response.getStatus() != null) {
            Plog.w("License response unsuccessful");

            // Only 403 marks the license invalid. Other codes leave stored validity unchanged but
            // still report true to a blocking caller. A failed response with no status does
            // nothing.
            switch (response.getStatus().code) {
                case 403:
                    Plog.e("Invalid key");
                    checker.storage.setLicenseValidation(false);
                    break;
            }

            if (isFinalAttempt) {
                callback.onResult(true);
            }
        }
    }
}
