// Stand-in for the LiteRT runtime's TensorBuffer (the runtime runs only on a phone): the values
// of one tensor, written and read by element type.
package com.google.ai.edge.litert

/**
 * Holds values in JVM arrays, INT32 widened to longs; close only sets a flag, unlike LiteRT, where
 * close frees native memory.
 */
class TensorBuffer internal constructor(internal val type: TensorType) : AutoCloseable {
  internal val size = type.dimensions.fold(1) { product, dimension -> product * dimension }
  internal val longs = LongArray(if (type.elementType == TensorType.ElementType.FLOAT32) 0 else size)
  internal val floats = FloatArray(if (type.elementType == TensorType.ElementType.FLOAT32) size else 0)
  private var closed = false

  fun writeLong(data: LongArray) {
    check(TensorType.ElementType.INT64, data.size)
    data.copyInto(longs)
  }

  fun writeInt(data: IntArray) {
    check(TensorType.ElementType.INT32, data.size)
    data.forEachIndexed { i, value -> longs[i] = value.toLong() }
  }

  fun readFloat(): FloatArray {
    check(TensorType.ElementType.FLOAT32, 0)
    return floats.copyOf()
  }

  private fun check(elementType: TensorType.ElementType, count: Int) {
    if (closed) throw LiteRtException(Status.ErrorRuntimeFailure, "Tensor buffer is closed")
    if (type.elementType != elementType) {
      throw LiteRtException(Status.ErrorInvalidArgument, "Tensor holds ${type.elementType}")
    }
    if (count > size) throw LiteRtException(Status.ErrorInvalidArgument, "Too many values")
  }

  override fun close() {
    closed = true
  }
}
