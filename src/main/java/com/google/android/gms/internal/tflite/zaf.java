package com.google.android.gms.internal.tflite;

/**
 * Holds the default executor factory.
 */
public final class zaf {
  private static final zad defaultFactory = new zad();

  public static zad a() {
    return defaultFactory;
  }

  private zaf() {}
}
