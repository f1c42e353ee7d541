/*
 * Holds nothing and cannot be instantiated, since its only constructor is private.
 */
package com.google.android.gms.litert.tflite.compatibility;

public final class Empty {
  private Empty() {};
}
