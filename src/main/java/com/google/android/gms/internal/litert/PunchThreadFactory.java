/*
 * Delegates thread creation to the JDK default factory and prefixes every thread name with punch.
 * For example, pool-1-thread-1 becomes punchpool-1-thread-1.
 */
package com.google.android.gms.internal.litert;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class PunchThreadFactory implements ThreadFactory {
  private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

  @Override
  public final Thread newThread(Runnable runnable) {
    Thread newThread = defaultFactory.newThread(runnable);
    // A ThreadFactory may return null when it declines a request, so this fails with a clear
    // message instead of inside setName.
    if (newThread == null) {
      throw new NullPointerException("Default ThreadFactory returned null thread");
    }
    newThread.setName("punch" + newThread.getName());
    return newThread;
  }
}
