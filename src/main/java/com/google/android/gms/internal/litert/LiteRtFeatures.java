/*
 * Declares the tflite_dynamite feature at version 3 and groups it into an array for APIs taking
 * Feature[].
 */
package com.google.android.gms.internal.litert;

import com.google.android.gms.common.Feature;

public final class LiteRtFeatures {
  public static final Feature tfliteFeature = new Feature("tflite_dynamite", 3L, true);
  public static final Feature[] features = { tfliteFeature };
}
