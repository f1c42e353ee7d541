package com.google.android.gms.internal.litert

import com.google.android.gms.litert.client.LiteRtInitializationOptions

/**
 * All options built from this block keep the builder's defaults.
 */
internal object DefaultInitOptionsBlock :
    (LiteRtInitializationOptions.Builder) -> Unit by {
        // Leaves the builder's default options unchanged.
    }
