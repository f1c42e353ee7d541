/*
 * Keeps one PooledExecutorFactory for the whole process, created when the class initializes, and
 * returns that same instance on every call.
 */
package com.google.android.gms.internal.tflite;

/**
 * Holds the default executor factory.
 */
public final class ExecutorFactories {
  private static final PooledExecutorFactory defaultFactory = new PooledExecutorFactory();

  public static PooledExecutorFactory getDefault() {
    return defaultFactory;
  }

  private ExecutorFactories() {}
}
