package com.google.android.gms.tflite.dynamite.internal;

/**
 * InternalNativeInitializationHandle is responsible for holding the necessary information to
 * dynamically load the underlying Native TFLite API, as well as bookkeeping the logger that will
 * be used by the Native TFLite API.
 */
public class InternalNativeInitializationHandle {

  private final long tflApi;
  /**
   * Final and without a setter, so the logger given to the constructor is the one the native API
   * gets for the whole life of this handle.
   */
  private final Object logger;

  public InternalNativeInitializationHandle(
      long tflApi,
      long liteRtCompiledModelApi,
      long liteRtGpuAcceleratorPtr,
      Object logger,
      boolean useInitV2) {
    this.tflApi = tflApi;
    this.logger = logger;
  }

  public long getTflApi() {
    return this.tflApi;
  }

  public long getLiteRtCompiledModelApi() {
    return 0;
  }

  public long getLiteRtGpuAcceleratorPtr() {
    return 0;
  }

  /**
   * Package-private, so only classes in this package can read the logger back.
   */
  Object getLogger() {
    return logger;
  }

  boolean shouldUseInitV2() {
    return false;
  }
}
