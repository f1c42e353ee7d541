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

  InitializationOptionsImpl(boolean gpuEnabled, boolean autoDownloadEnabled, byte[] bs) {
    this.gpuEnabled = gpuEnabled;
    this.automaticDownloadEnabled = autoDownloadEnabled;
  }

  /**
   * Uses the Boolean.hashCode values 1231 for true and 1237 for false. 0xF4243 is 1000003, the
   * multiplier used below.
   */
  @Override
  public final int hashCode() {
    int n;
    if (true == this.gpuEnabled) {
      n = 1231;
    } else {
      n = 1237;
    } 
    // For example, GPU off gives 1237 ^ 1000003 = 1001110.
    int n2 = n ^ 0xF4243;
    // This may overflow int, which is acceptable for a hash.
    int n3 = n2 * 1000003;
    if (true == this.automaticDownloadEnabled) {
      n = 1231;
    } else {
      n = 1237;
    } 
    return n3 ^ n;
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this)
      return true; 
    // Compares against any LiteRtInitializationOptions implementation through its getters, not
    // only this class.
    if (object instanceof LiteRtInitializationOptions) {
      LiteRtInitializationOptions options = (LiteRtInitializationOptions)object;
      return (this.gpuEnabled == options.enableGpu() && this.automaticDownloadEnabled == options.enableAutomaticDownload());
    } 
    return false;
  }

  @Override
  public final String toString() {
    boolean bool = this.gpuEnabled;
    boolean autoDownload = this.automaticDownloadEnabled;
    // 65 is the length of the fixed text: 38 before the first value, 26 between the values, and 1
    // for the closing brace.
    return (new StringBuilder(65 + String.valueOf(bool).length() + String.valueOf(autoDownload).length())).append("LiteRtInitializationOptions{enableGpu=").append(bool).append(", enableAutomaticDownload=").append(autoDownload).append("}").toString();
  }
}
