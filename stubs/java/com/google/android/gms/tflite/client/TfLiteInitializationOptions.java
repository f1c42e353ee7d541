// Stand-in for play-services-tflite's TfLiteInitializationOptions, which no registry here serves:
// only what TfLiteInitializer calls.
package com.google.android.gms.tflite.client;

public abstract class TfLiteInitializationOptions {
  public abstract boolean enableGpuDelegateSupport();
}
