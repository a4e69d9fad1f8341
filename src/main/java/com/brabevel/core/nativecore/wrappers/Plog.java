/*
 * Sends log messages to a native logger. Each message is tagged with its caller's location, taken
 * from the current stack trace, and given a numeric priority from 0 to 4. The level methods fix
 * the priority, internalGeneralLogger builds the tag and line number, and setLogLevel sets the
 * native threshold using the same number scale.
 */
package com.brabevel.core.nativecore.wrappers;

public class Plog {
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    static {
        System.loadLibrary("multiplatform");
    }

    // Native priorities: 0 verbose, 1 debug, 2 info, 3 warning, 4 error
    private static void internalGeneralLogger(final String message, final int priority) {
        // Reads a fixed stack depth, so this method must be reached only through one of the level
        // methods. Adding another call layer in between shifts which frame is reported.
        final String stackLine = Thread.currentThread().getStackTrace()[4].toString();

        final String stackParts[] = stackLine.split("\\.");
        // Example: "com.x.Foo.bar(Foo.java:42)" splits on dots into [com, x, Foo, bar(Foo,
        // java:42)], and the last three parts join to "Foo.bar(Foo.java:42)". A frame string with
        // fewer than three dot parts makes an index negative and throws.
        String stackLocation = stackParts[stackParts.length - 3] + '.' + stackParts[stackParts.length - 2] + '.' + stackParts[stackParts.length - 1];

        String lineParts[] = stackLine.split("java:");
        if (lineParts.length > 1) {
            final String stringLine = lineParts[1].substring(0, lineParts[1].length() - 1);
            final int line = Integer.valueOf(stringLine);
            LOG(stackLocation, line, message, priority);
        } else {
            // Handles frames whose file is shown as "SourceFile". For "com.x.a.b(SourceFile:12)",
            // the tag is the last two dot parts, "a.b(SourceFile:12)", and the line is 12.
            lineParts = stackLine.split("SourceFile:");
            if (lineParts.length > 1) {
                final String stringLine = lineParts[1].substring(0, lineParts[1].length() - 1);
                final int line = Integer.valueOf(stringLine);
                LOG(stackParts[stackParts.length - 2] + '.' + stackParts[stackParts.length - 1], line, message, priority);
            } else {
                // When neither pattern matches, there is no line number, and -1 is passed instead.
                LOG(stackLocation, -1, message, priority);
            }
        }
    }

    public static void e(final String message) {
        internalGeneralLogger(message, 4);
    }

    public static void i(final String message) {
        internalGeneralLogger(message, 2);
    }

    public static void d(final String message) {
        internalGeneralLogger(message, 1);
    }

    public static void w(final String message) {
        internalGeneralLogger(message, 3);
    }

    public static void v(final String message) {
        internalGeneralLogger(message, 0);
    }

    private static native void LOG(final String tag, final int line, final String message, final int priority);

    private static native void setLoggerLevel(final int logLevel);

    public static void setLogLevel(final LogLevel logLevel) {
        // The cases are listed out of declaration order, but each of the five constants maps to
        // the same number its level method uses. A new enum constant would match no case and
        // change nothing.
        switch (logLevel) {
            case VERBOSE:
                setLoggerLevel(0);
                break;
            case INFO:
                setLoggerLevel(2);
                break;
            case DEBUG:
                setLoggerLevel(1);
                break;
            case WARNING:
                setLoggerLevel(3);
                break;
            case ERROR:
                setLoggerLevel(4);
                break;
        }
    }
}
