// Stand-in for the LiteRT runtime's Status (the runtime runs only on a phone).
package com.google.ai.edge.litert

enum class Status {
  ErrorInvalidArgument,
  ErrorNotFound,
  ErrorRuntimeFailure,
  ErrorUnsupported,
}
