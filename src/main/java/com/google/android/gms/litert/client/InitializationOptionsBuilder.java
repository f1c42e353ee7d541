/*
 * Builds InitializationOptionsImpl values and records in initBits which of the two required flags
 * have been set, so build can name any that are missing.
 */
package com.google.android.gms.litert.client;

final class InitializationOptionsBuilder extends LiteRtInitializationOptions.Builder {
  private boolean gpuEnabled;

  private boolean automaticDownloadEnabled;

  /**
   * Bit 0x1 is set by setEnableGpu and bit 0x2 by setEnableAutomaticDownload, so the value 3 means
   * both were called.
   */
  private byte initBits;

  @Override
  public final LiteRtInitializationOptions build() {
    if (initBits == 3) {
      return new InitializationOptionsImpl(gpuEnabled, automaticDownloadEnabled);
    }
    // For example, if only setEnableGpu was called, initBits is 1 and the message reads Missing
    // required properties: enableAutomaticDownload.
    StringBuilder missingProperties = new StringBuilder();
    if ((initBits & 0x1) == 0) {
      missingProperties.append(" enableGpu");
    }
    if ((initBits & 0x2) == 0) {
      missingProperties.append(" enableAutomaticDownload");
    }
    throw new IllegalStateException("Missing required properties:" + missingProperties);
  }

  @Override
  public final LiteRtInitializationOptions.Builder setEnableAutomaticDownload(boolean autoDownloadEnabled) {
    this.automaticDownloadEnabled = autoDownloadEnabled;
    this.initBits = (byte)(this.initBits | 0x2);
    return this;
  }

  @Override
  public final LiteRtInitializationOptions.Builder setEnableGpu(boolean enableGpu) {
    this.gpuEnabled = enableGpu;
    this.initBits = (byte)(this.initBits | 0x1);
    return this;
  }
}
