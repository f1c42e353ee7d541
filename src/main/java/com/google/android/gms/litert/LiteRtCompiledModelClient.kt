package com.google.android.gms.litert

import com.google.ai.edge.litert.Environment
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.litert.client.CompiledModelNativeHandle
import com.google.android.gms.litert.client.LiteRtInitializationOptions
import com.google.android.gms.tasks.Task

/**
 * As an OptionalModuleApi, a client must supply getOptionalFeatures; LiteRtClientWrapper forwards
 * it to the dynamite client.
 */
interface LiteRtCompiledModelClient : OptionalModuleApi {

  /** Initializes the LiteRT environment so that it is ready to create models. */
  fun initialize(options: LiteRtInitializationOptions): Task<Environment>

  /** Returns the native initialization handle for creating models. */
  fun initializeNative(options: LiteRtInitializationOptions): Task<CompiledModelNativeHandle>
}
