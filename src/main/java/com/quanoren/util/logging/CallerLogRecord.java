/*
 * A log record that works out its source class and method from the call stack only when one of
 * them is first read, so records whose source is never read skip the stack walk. The first getter
 * call runs inferSource, which finds the frame that called into a logging class and copies that
 * frame's class, method, file and line into the fields.
 */
package com.quanoren.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Subclass of JDK {@link java.util.logging.LogRecord} implementing lazy inference of caller's source.
 */
public class CallerLogRecord extends LogRecord {

    protected String sourceClassName;
    protected String sourceMethodName;
    protected String sourceFileName;
    protected int sourceLineNumber;
    protected boolean needsInference = true;

    public CallerLogRecord(Level level, String msg) {
        super(level, msg);
    }

    public void setSourceFileName(String name) {
        sourceFileName = name;
    }

    public void setSourceLineNumber(int lineNumber) {
        sourceLineNumber = lineNumber;
    }

    @Override
    public String getSourceClassName() {
        inferSource();
        return sourceClassName;
    }

    @Override
    public void setSourceClassName(String sourceClassName) {
        this.sourceClassName = sourceClassName;
    }

    @Override
    public String getSourceMethodName() {
        inferSource();
        return sourceMethodName;
    }

    @Override
    public void setSourceMethodName(String sourceMethodName) {
        this.sourceMethodName = sourceMethodName;
    }

    protected void inferSource() {
        if (!needsInference)
            return;

        // Cleared before the stack walk, so inference runs at most once per record even when no
        // caller is found. The setters do not clear this flag, so a name set before the first read
        // is replaced if a caller frame turns up.
        needsInference = false;

        StackTraceElement source = findCaller();
        if (source == null)
            return;

        setSourceClassName(source.getClassName());
        setSourceMethodName(source.getMethodName());
        setSourceFileName(source.getFileName());
        setSourceLineNumber(source.getLineNumber());
    }

    /**
     * Finds the stack frame of the code that called into the logging framework.
     */
    protected static StackTraceElement findCaller() {
        StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
        StackTraceElement source = null;
        // Walk from the outermost frame inwards; the frame just outside the first logging frame found
        // is the caller that we're looking for.
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            // Index 0 is this method's own frame. For a stack of main, App.run, Logger.log, then
            // the logging internals, the scan starts at main, stops at Logger.log, and i+1 picks
            // App.run.
            StackTraceElement element = stackTrace[i];
            boolean isLoggingCall = element.getClassName().equals("com.quanoren.commons.util.logging.RISLogger") ||
                    element.getClassName().equals("java.util.logging.Logger") ||
                    element.getClassName().equals("org.mortbay.log.Log");
            if (isLoggingCall) {
                source = stackTrace[i + 1];
                break;
            }
        }
        return source;
    }
}
