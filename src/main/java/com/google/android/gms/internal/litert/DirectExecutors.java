/*
 * Hands out DirectExecutor.INSTANCE rather than creating an executor on each call.
 */
package com.google.android.gms.internal.litert;

import java.util.concurrent.Executor;

public final class DirectExecutors {
  public static Executor getDirectExecutor() {
    return DirectExecutor.INSTANCE;
  }
}
