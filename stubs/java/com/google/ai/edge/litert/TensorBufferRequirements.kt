// Stand-in for the LiteRT runtime's TensorBufferRequirements (the runtime runs only on a phone).
package com.google.ai.edge.litert

class TensorBufferRequirements(val bufferSize: Int)
