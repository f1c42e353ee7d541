package com.google.android.gms.tflite.dynamite;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.tflite.zad;
import com.google.android.gms.internal.tflite.zaf;
import com.google.android.gms.internal.tflite.zay;
import com.google.android.gms.internal.tflite.zaz;
import com.google.android.gms.litert.client.LiteRtCompiledModelClient;
import com.google.android.gms.tflite.dynamite.internal.zas;

import java.util.concurrent.Executor;

public class LiteRtCompiledModelDynamite {

  /** Returns the default LiteRT client executor. */
  public static Executor createDefaultExecutor() {
    zad executorFactory = zaf.a();
    zay threadFactoryBuilder = new zay();
    // Worker threads are named "LiteRtClient-" followed by a number.
    threadFactoryBuilder.a("LiteRtClient-%d");
    return executorFactory.a(threadFactoryBuilder.b(), 1);
  }

  /** Returns a Litert client instance. */
  public static LiteRtCompiledModelClient getClient(Context context, int customerId,
      Executor executor) {
    // An ID that zaz.b does not map to a value makes this throw NullPointerException with a
    // message such as "Invalid customer ID 5".
    zaz customer =
        Preconditions.checkNotNull(
            zaz.b(customerId), "Invalid customer ID " + customerId);
    zas client = new zas(context, executor, customer);
    // Called before the client is returned.
    client.a();
    return client;
  }

  private LiteRtCompiledModelDynamite() {}
}
