/*
 * Describes the two LiteRT startup flags and supplies builders for them. builder() starts with GPU
 * off and automatic download on, while builder(options) copies both flags from an existing value
 * so callers can change just one.
 */
package com.google.android.gms.litert.client;

public abstract class LiteRtInitializationOptions {
  public abstract static class Builder {
    public abstract LiteRtInitializationOptions build();

    public abstract Builder setEnableAutomaticDownload(boolean enableAutomaticDownload);

    public abstract Builder setEnableGpu(boolean enableGpu);
  }
  
  public static Builder builder() {
    // Setting both flags here sets both init bits, so build on this builder cannot throw for
    // missing properties.
    Builder builder = new InitializationOptionsBuilder();
    builder.setEnableGpu(false);
    builder.setEnableAutomaticDownload(true);
    return builder;
  }

  public static Builder builder(LiteRtInitializationOptions options) {
    // Starting from the defaults and then overwriting both flags yields an exact copy of options.
    Builder builder = builder();
    builder.setEnableGpu(options.enableGpu());
    builder.setEnableAutomaticDownload(options.enableAutomaticDownload());
    return builder;
  }

  public abstract boolean enableAutomaticDownload();

  public abstract boolean enableGpu();
}
