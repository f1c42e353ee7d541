package com.google.android.gms.litert.tflite.compatibility;

public final class R {
  private R() {}
}
