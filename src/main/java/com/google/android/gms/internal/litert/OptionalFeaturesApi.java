/*
 * Adapts a bare Feature array to the OptionalModuleApi interface that module install calls accept.
 */
package com.google.android.gms.internal.litert;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.OptionalModuleApi;

final class OptionalFeaturesApi implements OptionalModuleApi {
  private final Feature[] features;

  @Override
  public final Feature[] getOptionalFeatures() {
    // Returns the very array passed to the constructor, so later changes the caller makes to it
    // show through.
    return features;
  }

  OptionalFeaturesApi(Feature[] features) {
    this.features = features;
  }
}
