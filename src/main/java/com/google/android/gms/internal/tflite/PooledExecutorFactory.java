/*
 * Builds fixed-size thread pools whose threads come from a caller's ThreadFactory. It returns them
 * wrapped so that callers can submit and shut down work but cannot change the pool's
 * configuration.
 */
package com.google.android.gms.internal.tflite;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes executors whose threads come from a given factory.
 */
public final class PooledExecutorFactory {
  /**
   * Gives an executor of threadCount threads with an unbounded queue. Idle threads exit after 60
   * seconds, so an executor that is never shut down does not keep its threads.
   */
  public final ExecutorService createExecutor(ThreadFactory threadFactory, int threadCount) {
    // Core and maximum size are both threadCount, and because the LinkedBlockingQueue has no
    // bound, the pool never grows past that size and extra tasks wait in the queue. A threadCount
    // below 1 makes this constructor throw IllegalArgumentException.
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
    threadPoolExecutor.allowCoreThreadTimeOut(true);
    // The wrapper exposes only ExecutorService methods, so callers cannot cast it back to
    // ThreadPoolExecutor to resize it.
    return Executors.unconfigurableExecutorService(threadPoolExecutor);
  }
}
