// Stand-in for the dynamite client that, on a phone, loads the LiteRT runtime from Google Play
// services, which can't run here. It hands out handles of the in-process stand-in runtime
// (com.google.ai.edge.litert under stubs/); the stand-in phone has a GPU.
package com.google.android.gms.tflite.dynamite.internal;

import android.content.Context;
import com.google.android.gms.common.Feature;
import com.google.android.gms.internal.litert.LiteRtFeatures;
import com.google.android.gms.internal.tflite.DynamiteCustomer;
import com.google.android.gms.litert.client.CompiledModelNativeHandle;
import com.google.android.gms.litert.client.LiteRtCompiledModelClient;
import com.google.android.gms.litert.client.LiteRtInitializationOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public final class LiteRtDynamiteClient implements LiteRtCompiledModelClient {
  private static final AtomicLong lastHandle = new AtomicLong();

  private final Executor executor;

  public LiteRtDynamiteClient(Context context, Executor executor, DynamiteCustomer customer) {
    this.executor = executor;
  }

  /** Loads the runtime: the stand-in's runtime is already in this process. */
  public void loadRuntime() {}

  @Override
  public Feature[] getOptionalFeatures() {
    return LiteRtFeatures.features;
  }

  @Override
  public Task<Long> getLiteRtRuntimeHandle(LiteRtInitializationOptions options) {
    return Tasks.call(executor, lastHandle::incrementAndGet);
  }

  @Override
  public Task<Long> getLiteRtContextHandle(LiteRtInitializationOptions options) {
    return Tasks.call(executor, lastHandle::incrementAndGet);
  }

  @Override
  public Task<Long> getLiteRtGpuAcceleratorHandle(LiteRtInitializationOptions options) {
    return Tasks.call(executor, () -> options.enableGpu() ? lastHandle.incrementAndGet() : 0L);
  }

  @Override
  public Task<CompiledModelNativeHandle> getCompiledModelNativeInitializationHandle(
      LiteRtInitializationOptions options) {
    return Tasks.call(
        executor,
        () ->
            new CompiledModelNativeHandle(
                new InternalNativeInitializationHandle(
                    lastHandle.incrementAndGet(),
                    lastHandle.incrementAndGet(),
                    options.enableGpu() ? lastHandle.incrementAndGet() : 0L,
                    null,
                    false)));
  }
}
