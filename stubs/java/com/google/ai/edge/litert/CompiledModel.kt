// Stand-in for the LiteRT runtime's CompiledModel (the runtime and its GPU run only on a phone).
// Every model is the same small text embedder: signature "serving_default" takes three int64
// inputs of 128 tokens (args_0 ids, args_1 mask, args_2 type ids) and gives one float output of
// 128 x 384, where value j of a token is id * (j + 1) / 1000.
package com.google.ai.edge.litert

import android.content.res.AssetManager
import java.io.File
import java.io.IOException

class CompiledModel private constructor() : AutoCloseable {

  class Options(vararg accelerators: Accelerator) {
    internal val accelerators = accelerators.toSet()
  }

  private var closed = false

  fun getInputBufferRequirements(signature: String, inputName: String): TensorBufferRequirements {
    val type = getInputTensorType(signature, inputName)
    return TensorBufferRequirements(TOKENS * type.elementType.byteSize)
  }

  fun getInputTensorType(signature: String, inputName: String): TensorType {
    checkOpen()
    if (signature != SIGNATURE || inputName !in INPUTS) {
      throw LiteRtException(Status.ErrorNotFound, "No input $inputName in $signature")
    }
    return INPUT_TYPE
  }

  fun createInputBuffers(): List<TensorBuffer> {
    checkOpen()
    return INPUTS.map { TensorBuffer(INPUT_TYPE) }
  }

  fun createOutputBuffers(): List<TensorBuffer> {
    checkOpen()
    return listOf(TensorBuffer(TensorType(TensorType.ElementType.FLOAT32, intArrayOf(1, TOKENS, EMBEDDING))))
  }

  fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
    checkOpen()
    if (inputs.size != INPUTS.size || outputs.size != 1) {
      throw LiteRtException(Status.ErrorInvalidArgument, "Expected 3 inputs and 1 output")
    }
    val ids = inputs[0].longs
    val output = outputs[0].floats
    for (token in 0 until TOKENS) {
      for (j in 0 until EMBEDDING) {
        output[token * EMBEDDING + j] = ids[token] * (j + 1) / 1000f
      }
    }
  }

  private fun checkOpen() {
    if (closed) throw LiteRtException(Status.ErrorRuntimeFailure, "Compiled model is closed")
  }

  override fun close() {
    closed = true
  }

  companion object {
    private const val SIGNATURE = "serving_default"
    private val INPUTS = listOf("args_0", "args_1", "args_2")
    private const val TOKENS = 128
    private const val EMBEDDING = 384
    private val INPUT_TYPE = TensorType(TensorType.ElementType.INT64, intArrayOf(1, TOKENS))

    @JvmStatic
    fun create(filePath: String, options: Options, env: Environment): CompiledModel {
      // Only checks that a file is there and never reads it, so any file gives the same fixed
      // embedder, where LiteRT would fail to compile a file that is not a model.
      if (!File(filePath).isFile) throw LiteRtException(Status.ErrorNotFound, "No model at $filePath")
      return compile(options, env)
    }

    @JvmStatic
    fun create(
      assetManager: AssetManager,
      assetName: String,
      options: Options,
      env: Environment,
    ): CompiledModel {
      try {
        // The asset is opened only to check that it exists and is never read, unlike LiteRT, which
        // loads the model from it.
        assetManager.open(assetName).close()
      } catch (e: IOException) {
        throw LiteRtException(Status.ErrorNotFound, "No model asset $assetName")
      }
      return compile(options, env)
    }

    private fun compile(options: Options, env: Environment): CompiledModel {
      if (env.closed) throw LiteRtException(Status.ErrorRuntimeFailure, "Environment is closed")
      if (Accelerator.GPU in options.accelerators && !env.hasGpu) {
        throw LiteRtException(Status.ErrorUnsupported, "No GPU accelerator in the environment")
      }
      return CompiledModel()
    }
  }
}
