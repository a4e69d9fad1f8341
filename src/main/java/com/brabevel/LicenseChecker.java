/*
 * Decides from stored state whether a license key must be checked, then posts it to the server.
 * validate counts the calendar days on which it ran since the last successful check and records
 * the time of each run. A stored invalid license, too many unvalidated days, a clock moved back,
 * or a first run six or more months after getExpiryDate's date each force a blocking check. More
 * than half the day limit starts a background check instead. Subclasses supply only getExpiryDate,
 * and LicenseResponseCallback writes the server's answer back to storage.
 */
package com.brabevel;

import com.google.gson.Gson;
import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.DataManagerConfiguration;
import com.brabevel.core.configuration.SdkConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.Storage;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class LicenseChecker {

    /**
     * Above this many counted days a blocking check is forced; above half of it (8) a non-blocking
     * one starts.
     */
    static int maxDaysUnvalidated = 16; // max number of days without validation
    static int maxAgeDays = 180;
    static int secondsPerDay = 24*60*60;

    final Storage storage;
    private final CoreConfiguration coreConfiguration;
    private final NetworkCoordinator networkCoordinator;
    private final TimeUtils timeProvider;

    LicenseChecker() {
        storage = Injector.findObjectForClass(Storage.class);
        coreConfiguration = Injector.findObjectForClass(CoreConfiguration.class);
        networkCoordinator = Injector.objectForClass(NetworkCoordinator.class);
        timeProvider = Injector.objectForClass(TimeUtils.class);
    }

    // Template method
    public void validate(final LicenseKey licenseKey, final ValidationCallback validationCallback) { // validate the license key
        // A missing callback stops validation with nothing reported, while a null key reports true
        // at once.
        if (validationCallback == null) {
            Plog.e("License validation callback is missing - cannot continue");
            return;
        }
        if (licenseKey == null) {
            Plog.e("License key cannot be null - cannot continue");
            validationCallback.onResult(true);
            return;
        }

        long now = TimeUtils.getCurrentTimeMillis();
        int daysSinceLastValidation = storage.getDaysSinceLastValidation();
        // Read before it is overwritten below, so the day and clock-back comparisons use the
        // previous run's time.
        long lastCheckMillis = storage.getLicenseLastCheckDate();

        storage.setLicenseLastCheckDate(now);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);

        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        Calendar lastCallCalendar = Calendar.getInstance();
        lastCallCalendar.setTimeInMillis(lastCheckMillis);

        int lastCallDay = lastCallCalendar.get(Calendar.DAY_OF_MONTH);
        int lastCallMonth = lastCallCalendar.get(Calendar.MONTH) + 1;

        // Same day only if year, month and day of month all match; any other year or month counts
        // as a new day. The counter therefore rises at most once per calendar day, however often
        // validate runs.
        boolean isDifferentDay = ((year == lastCallCalendar.get(Calendar.YEAR)) && (month == lastCallMonth))
                ? (dd != lastCallDay)
                : true;

        if (isDifferentDay) {
            daysSinceLastValidation++;
            storage.setDaysSinceLastValidation(daysSinceLastValidation);
            Plog.v(daysSinceLastValidation + " days since last validation");
        }

        boolean shouldInterrupt = false;
        boolean shouldCheck = false;
        if (!storage.isLicenseValid()) {
            // Case A - invalid, check now
            Plog.v("Case A");
            shouldInterrupt = true;
            shouldCheck = true;
        } else if (daysSinceLastValidation > maxDaysUnvalidated) {
            // Case B - didn't check for too long, check now
            Plog.v("Case B");
            shouldInterrupt = true;
            shouldCheck = true;
        } else {
            // With the limit at 16, days 9 through 16 start a check but still hand the caller
            // false first.
            if (daysSinceLastValidation > maxDaysUnvalidated / 2) {
                // check without interrupting
                Plog.v("Good to check license (without blocking)");
                shouldCheck = true;
            }

            // A current time earlier than the stored one means the clock went back, which forces a
            // blocking check (Case C).
            if (now >= lastCheckMillis) {
                // time has not been set back since the last check

                if (lastCheckMillis <= 0) {
                    // check whether the SDK date is 6 or more months in the past
                    Integer[] expiryDateParts = getExpiryDate();
                    int yearOfExpiryDate = expiryDateParts[2];
                    // Calendar months are 0-based, while the expiry array holds the month 1-based
                    // at index 1.
                    int monthOfExpiryDate = expiryDateParts[1] - 1;
                    int dayOfExpiryDate = expiryDateParts[0];
                    Calendar expiryDate = new GregorianCalendar(yearOfExpiryDate, monthOfExpiryDate, dayOfExpiryDate);
                    long millisecondsExpiryDate = expiryDate.getTimeInMillis();

                    long currentTime = System.currentTimeMillis();

                    Calendar calendar1 = new GregorianCalendar();
                    calendar1.setTimeInMillis(millisecondsExpiryDate);

                    Calendar calendar2 = new GregorianCalendar();
                    calendar2.setTimeInMillis(currentTime);

                    int diffYear = calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR);
                    // Whole-month difference that ignores days. Expiry in month index 7 of year Y
                    // and now in month index 1 of year Y+1 give 12 + 1 - 7 = 6, which triggers
                    // Case D.
                    int diffMonth = diffYear * 12 + calendar2.get(Calendar.MONTH) - calendar1.get(Calendar.MONTH);

                    Plog.v("isOutdated: diffMonth" + diffMonth);

                    if (diffMonth >= 6) {
                        // Case D - SDK date is 6 or more months old, check it now
                        Plog.v("Case D");
                        shouldInterrupt = true;
                        shouldCheck = true;
                    }
                }
            } else {
                // Case C - looks like someone set back the dates
                Plog.v("Case C");
                shouldInterrupt = true;
                shouldCheck = true;
            }
        }

        if (!shouldCheck) {
            Plog.v("Won't check license (yet)");
            validationCallback.onResult(false);
            return;
        }

        // For a non-blocking check the caller gets false now. The response callback is built with
        // isFinalAttempt false, so it will not call back again. For a blocking check the result is
        // left to the response.
        if (!shouldInterrupt) {
            // Send good flag in the meantime
            validationCallback.onResult(false);
        }

        final SdkConfiguration sdkConfig = coreConfiguration.getSdkConfiguration();
        final DataManagerConfiguration dataManagerConfiguration = coreConfiguration.getDataManagerConfiguration();

        // These returns send no request; in the blocking case the callback has then received
        // nothing.
        if (sdkConfig == null || dataManagerConfiguration == null) {
            Plog.w("SDK or data manager configuration null - cannot check license");
            return;
        }

        final String baseUrl = sdkConfig.getBaseUrl();
        final String licenseUrl = dataManagerConfiguration.getLicenseValidationApi();

        if (baseUrl == null || licenseUrl == null) {
            Plog.w("Cannot check license - base url  or license validation url is null");
            return;
        }

        Plog.v("Check license...");
        String url = baseUrl + licenseUrl;
        // The whole LicenseKey is serialized with Gson and posted as the request body at high
        // priority.
        String postJson = new Gson().toJson(licenseKey, LicenseKey.class);

        ApiRequest request = new ApiRequest(url, postJson, ApiTypes.HttpMethodType.HTTP_POST,
                ApiTypes.HttpTaskType.DATA_TASK);
        networkCoordinator.sendRequest(request, ApiTypes.HttpPriority.HIGH_PRIORITY,
                false, LicenseResponseCallback.create(this, shouldInterrupt, validationCallback));
    }

    /**
     * Returns day, month and year at indexes 0, 1 and 2; it is read only when the stored last
     * check time is 0 or less.
     */
    protected abstract Integer[] getExpiryDate();

    public interface ValidationCallback {
        /**
         * validate passes false where the caller may go on, and true when the key is null or the
         * server rejects it.
         */
        void onResult(boolean result);
    }
}
