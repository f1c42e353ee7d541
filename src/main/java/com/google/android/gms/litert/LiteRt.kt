package com.google.android.gms.litert

import android.content.Context
import com.google.ai.edge.litert.Environment
import com.google.android.gms.internal.litert.LiteRtClientWrapper
import com.google.android.gms.internal.litert.LiteRtCustomer
import com.google.android.gms.litert.LiteRtDsl.initializationOptions
import com.google.android.gms.litert.client.CompiledModelNativeHandle
import com.google.android.gms.litert.client.LiteRtInitializationOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tflite.dynamite.LiteRtCompiledModelDynamite
import java.util.concurrent.Executor

/** Entry point for LiteRt compiled model. */
object LiteRt {

  /** Returns the client for creating compiled models. */
  fun getClient(
    context: Context,
    customerId: LiteRtCustomer,
    executor: Executor = LiteRtCompiledModelDynamite.createDefaultExecutor(),
  ): LiteRtCompiledModelClient {
    // When no executor is given, the default expression is evaluated again on each call. The same
    // executor is then passed to both the dynamite client and the wrapper.
    val client = LiteRtCompiledModelDynamite.getClient(context, customerId.id, executor)
    // Each call returns a new wrapper, so each initialize call requests its handles again.
    return LiteRtClientWrapper(context, client, executor)
  }

  /** Returns the client for creating compiled models from Java. */
  @JvmStatic
  fun getCompiledModelClient(context: Context): LiteRtCompiledModelClient =
    getClient(context, LiteRtCustomer.CUSTOMER_3P_JAVA_API)

  /** Initializes the client so that it is ready to create models. */
  @JvmOverloads
  @JvmStatic
  fun initialize(
    context: Context,
    options: LiteRtInitializationOptions = initializationOptions(NoOpOptionsBlockForCustomer),
  ): Task<Environment> =
    getCompiledModelClient(context).initialize(options)

  /** Initializes the client for the given customer so that it is ready to create models. */
  fun initialize(
    context: Context,
    customerId: LiteRtCustomer,
    options: LiteRtInitializationOptions = initializationOptions(NoOpOptionsBlock),
  ): Task<Environment> =
    getClient(context, customerId).initialize(options)

  /** Initializes the client to use the Native entrypoint. */
  @JvmOverloads
  @JvmStatic
  fun initializeNative(
    context: Context,
    options: LiteRtInitializationOptions = initializationOptions(NoOpOptionsBlockForNative),
  ): Task<CompiledModelNativeHandle> =
    getClient(context, LiteRtCustomer.CUSTOMER_3P_NATIVE_API).initializeNative(options)

  /** Initializes the client for the given customer to use the Native entrypoint. */
  fun initializeNative(
    context: Context,
    customerId: LiteRtCustomer,
    options: LiteRtInitializationOptions = initializationOptions(NoOpOptionsBlockForNativeCustomer),
  ): Task<CompiledModelNativeHandle> =
    getClient(context, customerId).initializeNative(options)
}
