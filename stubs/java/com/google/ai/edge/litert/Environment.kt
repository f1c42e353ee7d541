// Stand-in for the LiteRT runtime's Environment (the runtime runs only on a phone): holds the
// handles that the client loaded.
package com.google.ai.edge.litert

import android.content.Context

class Environment private constructor(private val options: Map<Option, String>) : AutoCloseable {

  enum class Option {
    SystemRuntimeHandle,
    SystemContextHandle,
    SystemGpuAcceleratorHandle,
  }

  internal var closed = false
    private set

  internal val hasGpu: Boolean
    get() = options.containsKey(Option.SystemGpuAcceleratorHandle)

  override fun close() {
    closed = true
  }

  companion object {
    @JvmStatic
    fun create(@Suppress("UNUSED_PARAMETER") context: Context, options: Map<Option, String>) =
      Environment(HashMap(options))
  }
}
