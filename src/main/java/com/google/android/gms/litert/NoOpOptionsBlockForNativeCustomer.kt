package com.google.android.gms.litert

import com.google.android.gms.litert.client.LiteRtInitializationOptions

/**
 * Default options for LiteRt.initializeNative when a customer id is given.
 */
internal object NoOpOptionsBlockForNativeCustomer :
  (LiteRtInitializationOptions.Builder) -> Unit by {
    // Leaves the builder's default options unchanged.
  }
