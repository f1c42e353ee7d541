/*
 * Builds executors backed by a single worker thread named through PunchThreadFactory. An unbounded
 * queue holds pending work, so tasks run one at a time in submission order.
 */
package com.google.android.gms.internal.litert;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SingleThreadExecutorFactory implements ExecutorFactory {
  @Override
  public final ExecutorService createExecutor(int threadCount) {
    PunchThreadFactory punchThreadFactory = new PunchThreadFactory();
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), punchThreadFactory);
    // Lets the lone core thread exit after 60 idle seconds, so an unused executor holds no thread,
    // and the next task starts a fresh one.
    threadPoolExecutor.allowCoreThreadTimeOut(true);
    // Wrapping hides the ThreadPoolExecutor so callers cannot cast it back and change the pool
    // size or timeout.
    return Executors.unconfigurableExecutorService(threadPoolExecutor);
  }
}
