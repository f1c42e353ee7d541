package com.google.android.gms.internal.litert;

public final class ExecutorRegistry {
  private static final ExecutorFactory defaultExecutor = new SingleThreadExecutorFactory();

  /**
   * Volatile so every thread reads the latest factory without locking.
   */
  private static volatile ExecutorFactory currentExecutor = defaultExecutor;

  /**
   * Never returns null, since the field starts with the single-thread default.
   */
  public static ExecutorFactory getExecutor() {
    return currentExecutor;
  }
}
