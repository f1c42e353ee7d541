/*
 * Carries an opaque object, as returned by getCompiledModelNativeInitializationHandle, and gives
 * it back unchanged through getInternal.
 */
package com.google.android.gms.litert.client;

public class CompiledModelNativeHandle {
  private final Object internalObject;

  public CompiledModelNativeHandle(Object internalObject) {
    this.internalObject = internalObject;
  }

  public Object getInternal() {
    return this.internalObject;
  }
}
