/*
 * Checks that ThrottledLogger, given the same exception twice, hands its handlers a second record
 * whose throwable carries one stack frame, while the exception the caller holds keeps its full
 * trace.
 */
package com.quanoren.util.logging;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ThrottledLoggerTest {
    @Test
    public void aRepeatedWarningShortensTheLoggedTraceButNotTheCallersException() throws Exception {
        final List<LogRecord> records = new ArrayList<>();
        ThrottledLogger logger = new ThrottledLogger("ThrottledLoggerTest");
        // Keeps records away from parent handlers, so the list below sees exactly what this logger
        // publishes.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Exception thrown = new IllegalStateException("boom");
        StackTraceElement[] trace = thrown.getStackTrace();

        logger.log(Level.WARNING, "first", thrown);
        // The second call comes 1.1 seconds after the first, and both records are expected to
        // reach the handler.
        Thread.sleep(1100);
        logger.log(Level.WARNING, "again", thrown);

        assertArrayEquals(trace, thrown.getStackTrace());
        assertEquals(2, records.size());
        assertEquals(1, records.get(1).getThrown().getStackTrace().length);
    }
}
