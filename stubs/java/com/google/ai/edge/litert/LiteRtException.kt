// Stand-in for the LiteRT runtime's LiteRtException (the runtime runs only on a phone).
package com.google.ai.edge.litert

class LiteRtException(val status: Status, message: String) : Exception(message)
