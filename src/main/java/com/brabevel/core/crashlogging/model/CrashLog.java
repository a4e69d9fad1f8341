package com.brabevel.core.crashlogging.model;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.brabevel.BluetoothSupport;
import com.brabevel.NetworkUtils;
import com.brabevel.core.dependencyinjection.Injector;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Crash log data model.
 */
@SuppressWarnings("unused")
public class CrashLog {

    /**
     * These fields are set only in the constructor, and the class exposes no accessors for them.
     */
    private Long timestamp;
    private Exception crashException;
    private DeviceInfo deviceInformation;
    private ApplicationStatus applicationStatus;
    private Logger[] loggerInfo;

    /**
     * CrashLog constructor.
     * @param timestamp           Timestamp that holds the crash time
     * @param crashType           Crash type
     * @param message             Crash log message
     * @param stackTrace          Exception stack trace
     * @param deviceFamily        Mobile device family
     * @param deviceModel         Mobile device model
     * @param deviceOSType        Mobile device OS type
     * @param deviceOSVersion     Mobile device OS version
     * @param deviceBatteryLevel  Mobile device battery level
     * @param loggerInfo          Log messages retrieved from each logger
     */
    public CrashLog (Long timestamp, String crashType, String message, List<String> stackTrace,
                     String deviceFamily, String deviceModel, String deviceOSType, String deviceOSVersion,
                     Integer deviceBatteryLevel, Logger[] loggerInfo) {
        this.timestamp = timestamp;
        // Exception here is the nested model class below, which shadows java.lang.Exception
        // everywhere inside CrashLog.
        this.crashException = new Exception(crashType, message, stackTrace);
        this.deviceInformation = new DeviceInfo(deviceFamily, deviceModel, deviceOSType, deviceOSVersion, deviceBatteryLevel);
        // Application status is sampled when the CrashLog is built, so construction blocks for
        // about 360 ms inside getCpuUsage.
        this.applicationStatus = new ApplicationStatus();
        this.loggerInfo = loggerInfo;
    }

    /**
     * Crash exception class
     */
    class Exception {

        private String type;
        private String reason;
        private List<String> callstack;

        /**
         * Crash exception constructor.
         * @param type       Crash type
         * @param reason     Crash cause
         * @param callstack  Crash stacktrace
         */
        public Exception (String type, String reason, List<String> callstack) {
            this.type = type;
            this.reason = reason;
            this.callstack = callstack;
        }
    }

    /**
     * Device information class
     */
    class DeviceInfo {

        private String family;
        private String model;
        private String platform;
        private String version;
        private Integer batteryLevel;

        /**
         * Device information constructor
         * @param deviceFamily          Device family
         * @param deviceModel           Device model
         * @param deviceOSType          Device OS Type
         * @param deviceOSVersion       Device OS Version
         * @param deviceBatteryLevel    Device Battery Level
         */
        public DeviceInfo (String deviceFamily, String deviceModel, String deviceOSType, String deviceOSVersion, Integer deviceBatteryLevel) {
            this.family = deviceFamily;
            this.model = deviceModel;
            this.platform = deviceOSType;
            this.version = deviceOSVersion;
            this.batteryLevel = deviceBatteryLevel;
        }
    }

    /**
     * Application status class
     */
    class ApplicationStatus {

        private Float cpuUsage;
        private Double memoryUsage;
        private String networkState;
        private String bluetoothState;
        private String applicationState;

        /**
         * Application Status constructor
         */
        public ApplicationStatus () {
            // Constructor initialization
            cpuUsage = null;
            memoryUsage = null;

            // Initialization of application information
            cpuUsage = getCpuUsage();
            memoryUsage = getMemoryUsage();
            networkState = getNetworkState();
            bluetoothState = getBluetoothState();
            applicationState = getApplicationState();
        }

        /**
         * Get Cpu Usage information.
         * @return  Cpu usage as a float value
         */
        private Float getCpuUsage () {
            // Reads the first line of /proc/stat twice, 360 ms apart. It takes tokens 4 and 5 as idle
            // and the sum of tokens 1 to 3 and 6 to 8 as busy. The result is a ratio from 0 to 1, not a
            // percentage.
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                String load = reader.readLine();

                // Splitting on runs of spaces keeps token positions stable when fields are
                // separated by more than one space.
                String[] toks = load.split(" +");

                long idle = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
                long cpu  = Long.parseLong(toks[1])
                        + Long.parseLong(toks[2])
                        + Long.parseLong(toks[3])
                        + Long.parseLong(toks[6])
                        + Long.parseLong(toks[7])
                        + Long.parseLong(toks[8]);

                try {
                    // An interrupt ends the wait early, which gives a shorter sampling window.
                    Thread.sleep(360);
                } catch (InterruptedException ignored) {}

                // Seeking back and reading again returns fresh figures, because /proc content is
                // regenerated on every read.
                reader.seek(0);
                load = reader.readLine();
                reader.close();

                toks = load.split(" +");

                long idle2 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
                long cpu2 = Long.parseLong(toks[1])
                        + Long.parseLong(toks[2])
                        + Long.parseLong(toks[3])
                        + Long.parseLong(toks[6])
                        + Long.parseLong(toks[7])
                        + Long.parseLong(toks[8]);

                // Example: busy goes from 1000 to 1090 and idle from 4000 to 4270. That gives 90 /
                // (5360 - 5000) = 0.25.
                return (float)(cpu2 - cpu) / ((cpu2 + idle2) - (cpu + idle));

            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // This is reached only on an IOException, so 0 cannot be told apart from a fully idle
            // reading. Parse and index errors are not caught and propagate out of the CrashLog
            // constructor.
            return (float)0.0;
        }

        /**
         * Get Memory Usage information.
         * @return Memory usage as a double value
         */
        private Double getMemoryUsage () {

            // These are the JVM heap figures for this process, not device memory. Example: total
            // 64 MB and free 16 MB give 75.0 percent.
            double free = Runtime.getRuntime().freeMemory();
            double total = Runtime.getRuntime().totalMemory();
            double used = total - free;

            if (total != 0.0) {
                return used / total * 100;
            } else {
                // With a zero total, the raw used value is returned instead of a percentage.
                return used;
            }
        }

        /**
         * Get Network state information.
         * @return Connected/Disconnected String value of Network state information.
         */
        private String getNetworkState() {
            if (NetworkUtils.isNetworkAvailable()) {
                return "Connected";
            } else {
                return "Disconnected";
            }
        }

        /**
         * Get Bluetooth state information.
         * @return On/Off/Not Supported String value of Bluetooth state information.
         */
        private String getBluetoothState() {

            // This is checked first, so the default adapter is queried only when support is
            // reported.
            if (!BluetoothSupport.isBluetoothAvailable()) {
                return "Not Supported";
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isEnabled()) {
                return "On";
            } else {
                return "Off";
            }
        }

        /**
         * Get application state information.
         * @return Background/Foreground/Unknown value of Application state information.
         */
        private String getApplicationState() {
            // Returns Unknown when the Injector has no Context or the process list cannot be read.
            final Context context = getContext();
            if (context == null) return "Unknown";

            Boolean isInBackground = isApplicationSentToBackground(context);
            if (isInBackground == null) return "Unknown";

            return isInBackground ? "Background" : "Foreground";
        }

        /**
         * Get Context information.
         * @return Context
         */
        private Context getContext() {
            return (Context) Injector.findObjectForClass(Context.class);
        }

        /**
         * Checks if the application is in background or not.
         * @param context Context
         * @return Boolean value denoting whether or not the application is in background.
         */
        private Boolean isApplicationSentToBackground(final Context context) {
            // Returns false as soon as a foreground-importance process lists this package. Returns
            // true otherwise, including for an empty list. Returns null when the state cannot be
            // determined.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return null;

            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) return null;

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : appProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }
}
