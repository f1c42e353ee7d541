/*
 * Abstracts how an ExecutorService is built from a requested thread count.
 */
package com.google.android.gms.internal.litert;

import java.util.concurrent.ExecutorService;

public interface ExecutorFactory {
  ExecutorService createExecutor(int threadCount);
}
