package com.google.android.gms.litert;

public final class R {
  private R() {
  }
}
