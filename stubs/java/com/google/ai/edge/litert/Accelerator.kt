// Stand-in for the LiteRT runtime's Accelerator (the runtime runs only on a phone).
package com.google.ai.edge.litert

enum class Accelerator {
  CPU,
  GPU,
}
