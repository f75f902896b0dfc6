package com.quanoren.util.logging;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger that throttles repeated logging of the same stack trace at WARNING and SEVERE levels.
 */
public class ThrottledLogger extends Logger {

    /**
     * One Timestamp per throwable key; a key not yet present gets a Timestamp of -1, read below as
     * never logged.
     */
    private static final LoadingCache<Integer, Timestamp> timestamps =
        CacheBuilder.newBuilder().expireAfterWrite(30L, TimeUnit.SECONDS).maximumSize(1000L).build(
        new CacheLoader<Integer, Timestamp>() {
            @Override
            public Timestamp load(Integer key) {
                return new Timestamp(-1);
            }
        }
    );

    /**
     * Frame 1 is the method that called forClass; the cast fails if a logger of another class was
     * registered under that name first.
     */
    public static ThrottledLogger forClass() {
        synchronized (Logger.class) {
            return (ThrottledLogger) loggerFor((new Exception()).getStackTrace()[1].getClassName());
        }
    }

    public static Logger loggerFor(String name) {
        // Lock shared with forClass so lookup and add cannot interleave with other callers of this
        // class; re-reading after addLogger returns whichever logger the manager holds.
        synchronized (Logger.class) {
            LogManager lm = LogManager.getLogManager();
            Logger logger = lm.getLogger(name);
            if (logger == null) {
                lm.addLogger(new ThrottledLogger(name));
                logger = lm.getLogger(name);
            }
            return logger;
        }
    }

    public ThrottledLogger(String name) {
        // No resource bundle name is passed to the JDK Logger.
        super(name, null);
    }

    private void logInternal(Throwable thrown, String msg, Object[] params,
            String sourceClass, String sourceMethod, Level level) {
        // Builds a CallerLogRecord, so source class and method left null here are inferred on
        // first read.
        LogRecord record = newRecord(level, msg);
        if (params != null) {
            record.setParameters(params);
        }
        if (sourceClass != null) {
            record.setSourceClassName(sourceClass);
        }
        if (sourceMethod != null) {
            record.setSourceMethodName(sourceMethod);
        }
        if (thrown != null) {
            // A throttled record is dropped entirely, message included, not just its stack trace.
            if (shouldLogThrowable(thrown, level, record)) {
                emit(record);
            } // else do nothing
        } else {
            emit(record);
        }
    }

    /**
     * Passes no source names, leaving them to inference from the stack.
     */
    private void logThrowable(Throwable thrown, String msg, Object[] params, Level level) {
        logInternal(thrown, msg, params, null, null, level);
    }

    private boolean shouldLogThrowable(Throwable thrown, Level level, LogRecord record) {
        boolean shouldLog = true;
        // Only WARNING and SEVERE, compared by identity, are throttled; other levels always log
        // with the throwable attached.
        if (level == Level.WARNING || level == Level.SEVERE) {
            StackTraceElement[] trace = thrown.getStackTrace();

            // The same exception class thrown from the same stack shares a key whatever its
            // message; int overflow wraps, and hash collisions merge unrelated traces.
            int key = thrown.getClass().getName().hashCode() * 31 + Arrays.hashCode(trace);
            Timestamp ts = timestamps.getUnchecked(key);
            // Locking the shared Timestamp makes read, compare and update one step for threads
            // hitting the same key.
            synchronized (ts) {
                long prevTs = ts.getValue();
                long nowTs = System.currentTimeMillis();
                // First sighting: log the full trace and record the time.
                if (ts.getValue() < 0) {
                    ts.setValue(nowTs);
                }
                else if (nowTs - prevTs < 1000) {
                    shouldLog = false;
                }
                else {
                    // Logs a stand-in with the throwable's class, message and cause and a one-line
                    // trace, so the caller's own Throwable keeps its real trace.
                    Throwable suppressed = new Throwable(thrown.toString(), thrown.getCause());
                    suppressed.setStackTrace(new StackTraceElement[] {
                        new StackTraceElement("", "TRACE SUPPRESSED! Printed above < 30 secs ago.", null, 0) });
                    thrown = suppressed;
                    ts.setValue(nowTs);
                }
            }
        }
        // The throwable is attached only to records that will be emitted.
        if (shouldLog)
            record.setThrown(thrown);
        return shouldLog;
    }

    /**
     * Log a message, with no arguments.
     *
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param msg The string message (or a key in the message catalog)
     */
    @Override
    public void log(Level level, String msg) {
        // Checked before a record is built, so disabled levels allocate nothing.
        if (isLoggable(level)) {
            logThrowable(null, msg, null, level);
        }
    }

    /**
     * Every record this logger builds comes from here, which is what gives it lazy source
     * inference.
     */
    public LogRecord newRecord(Level level, String msg) {
        return new CallerLogRecord(level, msg);
    }

    /**
     * Log a message, with one object parameter.
     *
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param msg The string message (or a key in the message catalog)
     * @param param1 Parameter to the message
     */
    @Override
    public void log(Level level, String msg, Object param1) {
        if (isLoggable(level)) {
            // A single parameter reaches the record as a one-element array.
            Object[] params = { param1 };
            logThrowable(null, msg, params, level);
        }
    }

    /**
     * Log a message, with an array of object arguments.
     *
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param msg The string message (or a key in the message catalog)
     * @param params Array of parameters to the message
     */
    @Override
    public void log(Level level, String msg, Object[] params) {
        if (isLoggable(level)) {
            logThrowable(null, msg, params, level);
        }
    }

    /**
     * Log a message, with an exception.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param msg The string message (or a key in the message catalog)
     * @param thrown Throwable associated with log message.
     */
    @Override
    public void log(Level level, String msg, Throwable thrown) {
        if (isLoggable(level)) {
            logThrowable(thrown, msg, null, level);
        }
    }

    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg) {
        if (isLoggable(level)) {
            logInternal(null, msg, null, sourceClass, sourceMethod, level);
        }
    }

    /**
     * Log a message, specifying source class, method, and a single object parameter
     * to the message.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param sourceClass Name of class that issued the logging request
     * @param sourceMethod Name of method that issued the logging request
     * @param msg The string message (or a key in the message catalog)
     * @param param1 parameter to the log message.
     */
    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object param1) {
        if (isLoggable(level)) {
            Object[] params = { param1 };
            logInternal(null, msg, params, sourceClass, sourceMethod, level);
        }
    }

    /**
     * Log a message, specifying source class, method, and an array of object arguments.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param sourceClass Name of class that issued the logging request
     * @param sourceMethod Name of method that issued the logging request
     * @param msg The string message (or a key in the message catalog)
     * @param params Array of parameters to the message
     */
    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object[] params) {
        if (isLoggable(level)) {
            logInternal(null, msg, params, sourceClass, sourceMethod, level);
        }
    }

    /**
     * Log a message, specifying source class, method, and exception.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param sourceClass Name of class that issued the logging request
     * @param sourceMethod Name of method that issued the logging request
     * @param msg The string message (or a key in the message catalog)
     * @param thrown Throwable associated with log message.
     */
    @Override
    public void logp(Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown) {
        if (isLoggable(level)) {
            logInternal(thrown, msg, null, sourceClass, sourceMethod, level);
        }
    }

    protected void emit(LogRecord record) {
        emitWithBundle(record, null);
    }

    protected void emitWithBundle(LogRecord record, String bundleName) {
        // Records are created without a logger name, so it is set here before dispatch.
        record.setLoggerName(getName());
        // Only NullPointerException from dispatch is caught, and then level, message and
        // parameters go to stderr; other exceptions reach the caller.
        try {
            // Not overridden here, so this is the JDK Logger.log(LogRecord), which hands the
            // record to this logger's filter and handlers.
            log(record);
        } catch (NullPointerException x) {
            // fail-safe logging
            System.err.println("Attempt to log message failed: level=" + record.getLevel() + "; msg=" +
                               record.getMessage() + " parameters:" + Arrays.toString(record.getParameters()));
        }
    }

    /**
     * Log a message, specifying source class, method, and resource bundle name
     * with no arguments.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param sourceClass Name of class that issued the logging request
     * @param sourceMethod Name of method that issued the logging request
     * @param bundleName Resource bundle name to localized log message.
     * @param msg The string message (or a key in the message catalog)
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg) {
        // These overloads skip throttling and set the source names as given, null included.
        if (isLoggable(level)) {
            LogRecord record = newRecord(level, msg);
            record.setSourceClassName(sourceClass);
            record.setSourceMethodName(sourceMethod);
            // todo - a bundle should be located and attached to the record
            // for now just emit:
            emitWithBundle(record, bundleName);
        }
    }

    /**
     * Log a message, specifying source class, method, and resource bundle name
     * with a single argument.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param sourceClass Name of class that issued the logging request
     * @param sourceMethod Name of method that issued the logging request
     * @param bundleName Resource bundle name to localized log message.
     * @param msg The string message (or a key in the message catalog)
     * @param param1 parameter to the log message.
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Object param1) {
        if (isLoggable(level)) {
            LogRecord record = newRecord(level, msg);
            record.setSourceClassName(sourceClass);
            record.setSourceMethodName(sourceMethod);
            Object[] params = { param1 };
            record.setParameters(params);
            // todo - a bundle should be located and attached to the record
            // for now just emit:
            emitWithBundle(record, bundleName);
        }
    }

    /**
     * Log a message, specifying source class, method, and resource bundle name
     * with an array of argument objects.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param sourceClass Name of class that issued the logging request
     * @param sourceMethod Name of method that issued the logging request
     * @param bundleName Resource bundle name to localized log message.
     * @param msg The string message (or a key in the message catalog)
     * @param params An array of parameters to the message
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Object[] params) {
        if (isLoggable(level)) {
            LogRecord record = newRecord(level, msg);
            record.setSourceClassName(sourceClass);
            record.setSourceMethodName(sourceMethod);
            record.setParameters(params);
            // todo - a bundle should be located and attached to the record
            // for now just emit:
            emitWithBundle(record, bundleName);
        }
    }

    /**
     * Log a message, specifying source class, method, and resource bundle name,
     * with an exception.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the given message is forwarded to all the
     * registered output Handler objects.
     * @param level One of the message level identifiers, e.g., SEVERE
     * @param sourceClass Name of class that issued the logging request
     * @param sourceMethod Name of method that issued the logging request
     * @param bundleName Resource bundle name to localized log message.
     * @param msg The string message (or a key in the message catalog)
     * @param thrown Throwable associated with the log message
     */
    @Override
    public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Throwable thrown) {
        // Unlike the other logrb overloads, this one goes through logInternal, so throwable
        // throttling applies and bundleName is not passed on.
        if (isLoggable(level)) {
            logInternal(thrown, msg, null, sourceClass, sourceMethod, level);
        }
    }


    /**
     * Mutable holder kept in the cache so all threads seeing a key share and lock one object; -1
     * means not logged yet.
     */
    private static class Timestamp {

        private long value = 0;

	public Timestamp(long initialValue) {
	    value = initialValue;
	}

        /**
         * Synchronized on the same monitor shouldLogThrowable holds, so these are also consistent
         * when called outside that block.
         */
        public synchronized void setValue(long value) {
            this.value = value;
        }

        public synchronized long getValue() {
            return value;
        }
    }
}
