package com.google.android.gms.internal.litert

import android.content.Context
import com.google.ai.edge.litert.Environment
import com.google.ai.edge.litert.LiteRtException
import com.google.ai.edge.litert.Status
import com.google.android.gms.common.Feature
import com.google.android.gms.litert.LiteRtCompiledModelClient
import com.google.android.gms.litert.LiteRtDsl
import com.google.android.gms.litert.client.CompiledModelNativeHandle
import com.google.android.gms.litert.client.LiteRtInitializationOptions
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.EnumMap
import java.util.concurrent.Executor

/**
 * A wrapper class for the LiteRt compiled model client.
 *
 * This class builds the LiteRT environment from the runtime, context and accelerator handles that
 * the dynamite client provides, and forwards native initialization to it.
 */
class LiteRtClientWrapper
internal constructor(
  private val context: Context,
  private val dynamiteClient: com.google.android.gms.litert.client.LiteRtCompiledModelClient,
  private val executor: Executor,
) : LiteRtCompiledModelClient {

  /**
   * Continues the task with a TaskResultLogger that stores its result in the map under the option.
   * If the task fails or yields no handle, a warning is logged.
   */
  private fun <T> continueWithErrorLog(
    map: MutableMap<Environment.Option, String>,
    option: Environment.Option,
    task: Task<T>,
    errorMessage: String,
  ): Task<MutableMap<Environment.Option, String>> {
    // The continuation runs on the wrapper's executor, which is the same one the rest of
    // initialize uses.
    return task.continueWith(executor, TaskResultLogger(errorMessage, map, option))
  }

  override fun getOptionalFeatures(): Array<Feature?> = dynamiteClient.getOptionalFeatures()

  /**
   * Initializes the LiteRT environment with the given options.
   *
   * @param options The initialization options.
   * @return A [Task] that resolves to the initialized [Environment].
   */
  override fun initialize(options: LiteRtInitializationOptions): Task<Environment> {
    // Initialize Runtime + Accelerators
    val runtimeTask = dynamiteClient.getLiteRtRuntimeHandle(options)
    // The context and accelerator handles are requested right away, alongside the runtime handle.
    // Their results are read only after the runtime handle succeeds.
    val contextTask = dynamiteClient.getLiteRtContextHandle(options)
    // When GPU is off, no accelerator handle is requested, and the map never gets a GPU entry.
    val acceleratorTask = if (options.enableGpu()) dynamiteClient.getLiteRtGpuAcceleratorHandle(options) else null
    // Every step of the chain fills in this one map; EnumMap rejects null keys.
    val map = EnumMap<Environment.Option, String>(Environment.Option::class.java)
    val environmentTask =
      runtimeTask
        .onSuccessTask(executor, SuccessContinuation { runtimeHandle: Long? ->
          if (runtimeHandle != 0L) {
            // Only a runtime handle other than 0 is stored. A handle of 0 fails the whole
            // environment task.
            map[Environment.Option.SystemRuntimeHandle] = runtimeHandle.toString()
            continueWithErrorLog(
              map,
              Environment.Option.SystemContextHandle,
              contextTask,
              "Failed to load the LiteRT context.",
            )
          } else {
            // Throwing here fails environmentTask, so the accelerator step and Environment.create
            // never run.
            throw LiteRtException(
              Status.ErrorRuntimeFailure,
              "Failed to load the LiteRT CompiledModel runtime.",
            )
          }
        })
        .onSuccessTask(executor, SuccessContinuation { map ->
          if (acceleratorTask != null) {
            // If the GPU load fails or returns 0, only a warning is logged. The environment is
            // still created, without a GPU entry.
            continueWithErrorLog(
              map,
              Environment.Option.SystemGpuAcceleratorHandle,
              acceleratorTask,
              "Failed to load the LiteRT GPU accelerator. GPU acceleration is disabled.",
            )
          } else {
            // An already completed task passes the map unchanged to Environment.create.
            Tasks.forResult<MutableMap<Environment.Option, String>>(map)
          }
        })
        .onSuccessTask(
          executor,
          SuccessContinuation { map -> Tasks.forResult(Environment.create(context, map)) },
        )
    return environmentTask
  }

  /**
   * Returns the native initialization handle from the dynamite client.
   *
   * @param options The initialization options.
   * @return A [Task] that resolves to the [CompiledModelNativeHandle].
   */
  override fun initializeNative(
    options: LiteRtInitializationOptions
  ): Task<CompiledModelNativeHandle> {
    // Forwarded directly; this path builds no environment map.
    return dynamiteClient.getCompiledModelNativeInitializationHandle(options)
  }

  companion object {
    init {
      // Builds the default options once when the class is loaded.
      LiteRtDsl.initializationOptions(DefaultInitOptionsBlock)
    }
  }
}
