package com.quanoren.aw.android.util.logging;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ObjectArrays;

/**
 * Provides convenience methods for all of the {@link LogLevel}s while following any restrictions
 * imposed by the Android logging framework.
 *
 * <p>This allows for a more natural string formatting format...</p>
 */
public class TaggedLogger {
  private final String tag;

  /**
   * Obtains a new logging instance for the given tag.
   * @param tag The logging tag
   * @return The new logging instance
   */
  public static TaggedLogger forTag(String tag) {
    Preconditions.checkNotNull(tag, "Log tag must be provided");
    // Android's Log.isLoggable throws for tags longer than 23 characters on older releases. The
    // limit is therefore checked against the prefixed tag, which is the one every call passes to
    // it.
    String nbTag = Joiner.on("_").join("HCPA", tag);

    // Enforce host OS limitations...
    Preconditions.checkArgument(23 >= nbTag.length(), "Log tag %s exceeds max length of %s",
        nbTag, 23);

    return new TaggedLogger(nbTag);
  }

  /**
   * Constructor.
   * @param tag The logging tag
   */
  private TaggedLogger(String tag) {
    this.tag = tag;
  }

  /**
   * Fixed-arity overloads test the level before any argument array is built, so a disabled level
   * costs no allocation.
   */
  public void log(LogLevel level, String msg, Object arg1) {
    if (isLoggable(level)) {
      emit(level, msg, null, arg1);
    }
  }

  public void log(LogLevel level, String msg, Object arg1, Object arg2) {
    if (isLoggable(level)) {
      emit(level, msg, null, arg1, arg2);
    }
  }

  public void log(LogLevel level, String msg, Object arg1, Object arg2, Object arg3) {
    if (isLoggable(level)) {
      emit(level, msg, null, arg1, arg2, arg3);
    }
  }

  public void log(LogLevel level, String msg, Object arg1, Object arg2, Object arg3, Object arg4) {
    if (isLoggable(level)) {
      emit(level, msg, null, arg1, arg2, arg3, arg4);
    }
  }

  public void log(LogLevel level, String msg, Object arg1, Object arg2, Object arg3, Object arg4, Object... moreArgs) {
    if (isLoggable(level)) {
      // Five or more arguments are merged into one array, keeping their order, before reaching
      // emit.
      Object[] allArgs = ObjectArrays.concat(new Object[]{arg1, arg2, arg3, arg4}, moreArgs, Object.class);
      emit(level, msg, null, allArgs);
    }
  }

  public void log(LogLevel level, String msg) {
    if (isLoggable(level)) {
      emit(level, msg, null);
    }
  }

  public void log(LogLevel level, String msg, Throwable throwable) {
    if (isLoggable(level)) {
      emit(level, msg, throwable);
    }
  }

  public void log(LogLevel level, String msg, Throwable throwable, Object arg1) {
    if (isLoggable(level)) {
      emit(level, msg, throwable, arg1);
    }
  }

  public boolean isLoggable(LogLevel level) {
    return Log.isLoggable(tag, level.getPriority());
  }

  private void emit(LogLevel level, String msg, Throwable throwable, Object... args) {
    if (isLoggable(level)) {
      StringBuilder sb = new StringBuilder();

      if (args != null) {
        // Every overload reaches String.format here, the no-argument ones with an empty array, so
        // a literal percent sign in msg must be written as %%.
        sb.append(String.format(msg, args));
      } else {
        sb.append(msg);
      }

      if (throwable != null) {
        // The stack trace goes on its own line after the message, within the same println entry.
        sb.append("\n").append(Log.getStackTraceString(throwable));
      }

      Log.println(level.getPriority(), tag, sb.toString());
    }
  }
}
