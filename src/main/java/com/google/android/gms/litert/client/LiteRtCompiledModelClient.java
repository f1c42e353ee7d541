/*
 * Declares asynchronous calls that take initialization options and return Long handles for the GPU
 * accelerator, runtime and context, plus a wrapped compiled-model initialization handle. Because
 * it extends OptionalModuleApi, a client can be passed to module availability checks.
 */
package com.google.android.gms.litert.client;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;

public interface LiteRtCompiledModelClient extends OptionalModuleApi {
  Task<Long> getLiteRtGpuAcceleratorHandle(LiteRtInitializationOptions options);

  Task<Long> getLiteRtRuntimeHandle(LiteRtInitializationOptions options);

  Task<Long> getLiteRtContextHandle(LiteRtInitializationOptions options);

  Task<CompiledModelNativeHandle> getCompiledModelNativeInitializationHandle(LiteRtInitializationOptions options);
}
