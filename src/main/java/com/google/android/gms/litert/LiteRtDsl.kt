package com.google.android.gms.litert

import com.google.android.gms.litert.client.LiteRtInitializationOptions

/** A class that contains Dsl methods for LiteRT. */
object LiteRtDsl {
  /** Creates a LiteRtInitializationOptions instance. */
  fun initializationOptions(
    block: LiteRtInitializationOptions.Builder.() -> Unit
  ): LiteRtInitializationOptions {
    // build() runs only after the whole block has run on the builder, so every setting it makes is
    // applied.
    return LiteRtInitializationOptions.builder().apply(block).build()
  }
}
