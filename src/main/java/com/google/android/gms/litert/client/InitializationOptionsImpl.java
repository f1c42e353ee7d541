/*
 * Immutable value holding the GPU and automatic download flags. Equality compares those flags
 * against any LiteRtInitializationOptions, so instances of another subclass with the same flags
 * count as equal. hashCode mixes both flags in the same order, keeping it consistent with equals.
 */
package com.google.android.gms.litert.client;

final class InitializationOptionsImpl extends LiteRtInitializationOptions {
  private final boolean gpuEnabled;
  
  private final boolean automaticDownloadEnabled;

  @Override
  public final boolean enableAutomaticDownload() {
    return this.automaticDownloadEnabled;
  }

  @Override
  public final boolean enableGpu() {
    return this.gpuEnabled;
  }

  InitializationOptionsImpl(boolean gpuEnabled, boolean autoDownloadEnabled) {
    this.gpuEnabled = gpuEnabled;
    this.automaticDownloadEnabled = autoDownloadEnabled;
  }

  /**
   * Uses the Boolean.hashCode values 1231 for true and 1237 for false, and the multiplier 1000003.
   */
  @Override
  public final int hashCode() {
    // Both flags feed the hash, so values that equals separates are hashed from different inputs.
    int hash = Boolean.hashCode(gpuEnabled) ^ 1000003;
    return hash * 1000003 ^ Boolean.hashCode(automaticDownloadEnabled);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this)
      return true; 
    if (object instanceof LiteRtInitializationOptions) {
      LiteRtInitializationOptions options = (LiteRtInitializationOptions)object;
      // Reads the other object through its accessors, not its fields, which is what lets any
      // subclass compare equal.
      return (this.gpuEnabled == options.enableGpu() && this.automaticDownloadEnabled == options.enableAutomaticDownload());
    } 
    return false;
  }

  @Override
  public final String toString() {
    // Produces text such as LiteRtInitializationOptions{enableGpu=false,
    // enableAutomaticDownload=true}.
    return "LiteRtInitializationOptions{enableGpu=" + gpuEnabled
        + ", enableAutomaticDownload=" + automaticDownloadEnabled + "}";
  }
}
