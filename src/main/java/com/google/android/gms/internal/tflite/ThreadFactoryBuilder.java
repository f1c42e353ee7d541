/*
 * Produces a ThreadFactory that lets the JDK default factory create each thread. When a format was
 * set, it then renames the thread with a counter that belongs to that one factory.
 */
package com.google.android.gms.internal.tflite;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds a thread factory that names its threads from a format. The format "LiteRtClient-%d"
 * names them "LiteRtClient-1", "LiteRtClient-2" and so on.
 */
public final class ThreadFactoryBuilder {
  private String nameFormat;

  public final ThreadFactoryBuilder setNameFormat(String nameFormat) {
    this.nameFormat = nameFormat;
    return this;
  }

  public final ThreadFactory build() {
    // The lambda captures this copy, so calling setNameFormat later does not change factories that
    // were already built.
    String format = nameFormat;
    ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    // Each built factory gets its own counter, so two factories built from the same format both
    // start naming at 1.
    AtomicLong count = new AtomicLong();
    return runnable -> {
      Thread thread = defaultFactory.newThread(runnable);
      if (format != null) {
        // Locale.ROOT keeps the number's digits the same on every device locale.
        thread.setName(String.format(Locale.ROOT, format, count.incrementAndGet()));
      }
      return thread;
    };
  }
}
