/*
 * Pairs each level with the matching android.util.Log priority constant, which getPriority
 * returns; the constants are declared from least to most severe.
 */
package com.quanoren.aw.android.util.logging;

import android.util.Log;

/**
 * The levels TaggedLogger logs at, each with its android.util.Log priority.
 */
public enum LogLevel {
  VERBOSE(Log.VERBOSE),
  DEBUG(Log.DEBUG),
  INFO(Log.INFO),
  WARN(Log.WARN),
  ERROR(Log.ERROR);

  private final int priority;

  LogLevel(int priority) {
    this.priority = priority;
  }

  public int getPriority() {
    return priority;
  }
}
