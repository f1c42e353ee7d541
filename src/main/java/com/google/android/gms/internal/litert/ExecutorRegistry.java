/*
 * Holds the ExecutorFactory that callers fetch, starting as a SingleThreadExecutorFactory.
 */
package com.google.android.gms.internal.litert;

public final class ExecutorRegistry {
  private static final ExecutorFactory defaultFactory = new SingleThreadExecutorFactory();

  /**
   * Marked volatile so a read from any thread sees the latest reference written to it.
   */
  private static volatile ExecutorFactory currentFactory = defaultFactory;

  public static ExecutorFactory getExecutorFactory() {
    return currentFactory;
  }
}
