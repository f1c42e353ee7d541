/*
 * Runs each submitted task inline, so execute returns only after the task finishes, and any
 * exception the task throws goes straight to execute's caller.
 */
package com.google.android.gms.internal.litert;

import java.util.concurrent.Executor;

/**
 * The one shared executor of DirectExecutors: it runs each task on the calling thread.
 */
enum DirectExecutor implements Executor {
  INSTANCE;

  @Override
  public final void execute(Runnable runnable) {
    runnable.run();
  }
}
