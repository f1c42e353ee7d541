package com.google.android.gms.tflite.dynamite;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.tflite.DynamiteCustomer;
import com.google.android.gms.internal.tflite.ExecutorFactories;
import com.google.android.gms.internal.tflite.PooledExecutorFactory;
import com.google.android.gms.internal.tflite.ThreadFactoryBuilder;
import com.google.android.gms.litert.client.LiteRtCompiledModelClient;
import com.google.android.gms.tflite.dynamite.internal.LiteRtDynamiteClient;

import java.util.concurrent.Executor;

public class LiteRtCompiledModelDynamite {

  /** Returns the default LiteRT client executor. */
  public static Executor createDefaultExecutor() {
    PooledExecutorFactory executorFactory = ExecutorFactories.getDefault();
    ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
    // Worker threads are named "LiteRtClient-" followed by a number.
    threadFactoryBuilder.setNameFormat("LiteRtClient-%d");
    return executorFactory.createExecutor(threadFactoryBuilder.build(), 1);
  }

  /** Returns a Litert client instance. */
  public static LiteRtCompiledModelClient getClient(Context context, int customerId,
      Executor executor) {
    // An ID that DynamiteCustomer.forId does not map to a value makes this throw
    // NullPointerException with a message such as "Invalid customer ID 5".
    DynamiteCustomer customer =
        Preconditions.checkNotNull(
            DynamiteCustomer.forId(customerId), "Invalid customer ID " + customerId);
    LiteRtDynamiteClient client = new LiteRtDynamiteClient(context, executor, customer);
    // Called before the client is returned.
    client.loadRuntime();
    return client;
  }

  private LiteRtCompiledModelDynamite() {}
}
