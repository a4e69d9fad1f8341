/*
 * Sets Plog to WARNING and checks that only warnings and errors reach android.util.Log, captured
 * by Robolectric's ShadowLog under the tag "Pointr". It also checks that only those two messages
 * appear at the end of the text CrashLogHelper returns. The level is static, so the @After method
 * restores VERBOSE for every later test.
 */
package com.brabevel.core.nativecore.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The native logger: level filter, android.util.Log output, kept lines for crash logs. */
@RunWith(RobolectricTestRunner.class)
public class PlogTest {

    @After
    public void verbose() {
        Plog.setLogLevel(Plog.LogLevel.VERBOSE);
    }

    @Test
    public void messagesBelowTheLevelAreDroppedOthersLoggedAndKept() {
        Plog.setLogLevel(Plog.LogLevel.WARNING);
        Plog.i("plog-test info");
        Plog.w("plog-test warning");
        Plog.e("plog-test error");

        List<String> logged = new ArrayList<>();
        // Only messages marked "plog-test" are counted, because other code may log under the same
        // tag during the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pointr")) {
            if (item.msg.contains("plog-test")) {
                logged.add(item.type + " " + item.msg);
            }
        }
        assertEquals(2, logged.size());
        // "<location Plog picked>: <message>"
        assertTrue(logged.get(0).startsWith(Log.WARN + " ") && logged.get(0).endsWith("): plog-test warning"));
        assertTrue(logged.get(1).startsWith(Log.ERROR + " "));

        String kept = CrashLogHelper.getCrashLoggerLogs();
        assertFalse(kept.contains("plog-test info"));
        // Kept lines are separated by CRLF. The warning and the error were logged last, so they
        // are the final two lines.
        String[] lines = kept.split("\r\n");
        assertTrue(lines[lines.length - 2].contains(" W/") && lines[lines.length - 2].endsWith("plog-test warning"));
        assertTrue(lines[lines.length - 1].endsWith("plog-test error"));
    }
}
