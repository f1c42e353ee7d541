// Stand-in for the LiteRT runtime's TensorType (the runtime runs only on a phone).
package com.google.ai.edge.litert

class TensorType(val elementType: ElementType, val dimensions: IntArray) {
  enum class ElementType(val byteSize: Int) {
    INT32(4),
    INT64(8),
    FLOAT32(4),
  }
}
