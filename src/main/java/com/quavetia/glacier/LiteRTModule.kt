/*
 * Exposes a LiteRT model to React Native JavaScript: it compiles a model for the GPU and turns one
 * token-id sequence into one float vector. Every method except getDebugInfo runs on one worker
 * thread and answers through its Promise. isAvailable and loadModel share one lazily created
 * environment. loadModel must succeed before embed, which otherwise rejects with
 * ERR_MODEL_NOT_LOADED. unloadModel and the teardown close the model, and only the teardown closes
 * the environment.
 */
package com.quavetia.glacier

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.Environment
import com.google.ai.edge.litert.TensorBuffer
import com.google.ai.edge.litert.TensorType
import com.google.android.gms.litert.LiteRt
import com.google.android.gms.litert.client.LiteRtInitializationOptions
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LiteRTModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks up this module in NativeModules under the returned string.
     */
    override fun getName(): String = "LiteRTModule"

    /**
     * Created on first use by isAvailable or loadModel and reused by every later load, so it is
     * built at most once unless creation fails.
     */
    private var environment: Environment? = null
    /**
     * Volatile because getDebugInfo reads it on the calling thread rather than on the worker.
     */
    @Volatile
    private var compiledModel: CompiledModel? = null
    /**
     * Set to "gpu" only after a compile succeeds, and embed refuses to run unless it holds that
     * value.
     */
    @Volatile
    private var activeDelegate: String = "none"
    /**
     * Written by loadModel for each model and read by writeTensor; it stays true when the input
     * type cannot be probed.
     */
    private var isInputInt64: Boolean = true
    /**
     * A single thread keeps load, embed, unload and the teardown from overlapping, and each one
     * sees the previous one's field writes.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        private const val TAG = "LiteRTModule"
    }

    /**
     * The first call blocks the worker until the initialization task finishes. If Tasks.await
     * throws, the field stays null, so the next call tries again.
     */
    private fun getOrCreateGpuEnvironment(): Environment {
        if (environment != null) return environment!!
        val builder = LiteRtInitializationOptions.builder().setEnableGpu(true).setEnableAutomaticDownload(true).build()
        Log.i(TAG, "Initializing LiteRT environment with GPU (ML Drift) enabled...")
        // Blocking initialize within executor to avoid main thread lock
        environment = Tasks.await(LiteRt.initialize(reactContext, builder))
        return environment!!
    }

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Never rejects: any failure to create the environment resolves false, so callers get a
        // plain yes or no.
        executor.execute {
            try {
                getOrCreateGpuEnvironment()
                promise.resolve(true)
            } catch (e: Exception) {
                Log.w(TAG, "LiteRT GPU not available on this device", e)
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun loadModel(modelPath: String, promise: Promise) {
        executor.execute {
            try {
                // The old model is closed and the state reset before anything else. A failed
                // reload then leaves the module unloaded, not half on the old model, and a close
                // error cannot stop the reload.
                try {
                    compiledModel?.close()
                } catch (e: Exception) {}
                compiledModel = null
                activeDelegate = "none"

                val env = getOrCreateGpuEnvironment()
                var compiled: CompiledModel? = null

                try {
                    Log.i(TAG, "Attempting CompiledModel.create with GPU accelerator (ML Drift)...")
                    val options = CompiledModel.Options(Accelerator.GPU, Accelerator.CPU)
                    // Create model from a file path, or from the app assets if no such file exists
                    val actualPath = if (modelPath.startsWith("file://")) modelPath.substring(7) else modelPath
                    val modelFile = File(actualPath)
                    compiled = if (modelFile.exists()) {
                        CompiledModel.create(modelFile.absolutePath, options, env)
                    } else {
                        CompiledModel.create(reactContext.assets, actualPath, options, env)
                    }
                    Log.i(TAG, "CompiledModel created successfully with GPU accelerator (ML Drift)")
                } catch (e: Exception) {
                    Log.e(TAG, "GPU accelerator compilation failed. CPU fallback is strictly disabled.", e)
                    // It returns here without reaching the outer catch, so any create failure
                    // reports ERR_GPU_UNAVAILABLE, not ERR_LITERT_LOAD.
                    promise.reject("ERR_GPU_UNAVAILABLE", "GPU accelerator compilation failed: ${e.message}. CPU inference is strictly disabled.", e)
                    return@execute
                }

                if (compiled != null) {
                    compiledModel = compiled
                    activeDelegate = "gpu"

                    // Detect input format
                    var format64 = true
                    try {
                        // Probes the input named "args_0" of the "serving_default" signature, and
                        // INT64 is the only type counted as 64-bit.
                        val tensorType = compiled.getInputTensorType("serving_default", "args_0")
                        format64 = tensorType.elementType == TensorType.ElementType.INT64
                    } catch (e: Exception) {
                        // Fallback: a 512-byte input buffer is treated as 128 32-bit ids
                        try {
                            val requirements = compiled.getInputBufferRequirements("serving_default", "args_0")
                            format64 = requirements.bufferSize != 512
                        } catch (e2: Exception) {}
                    }
                    isInputInt64 = format64
                    Log.i(TAG, "Input tensor format: isInputInt64 = $isInputInt64")

                    val result = Arguments.createMap().apply {
                        putString("delegate", "gpu")
                        putBoolean("success", true)
                    }
                    promise.resolve(result)
                } else {
                    promise.reject("ERR_GPU_UNAVAILABLE", "Failed to compile LiteRT model on GPU")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Failed to load LiteRT model from: $modelPath", e)
                promise.reject("ERR_LITERT_LOAD", "Failed to load LiteRT model: ${e.message}", e)
            }
        }
    }

    @ReactMethod
    fun embed(inputIds: ReadableArray, mask: ReadableArray, promise: Promise) {
        executor.execute {
            // A local copy keeps the whole inference on one model even if the field changes.
            val compiled = compiledModel
            if (compiled == null || activeDelegate != "gpu") {
                promise.reject("ERR_MODEL_NOT_LOADED", "LiteRT GPU model is not loaded or active")
                return@execute
            }

            try {
                // The mask is read at the same indices, so it is expected to be at least as long
                // as inputIds.
                val seqLen = inputIds.size()
                val inputIdsArr = IntArray(seqLen)
                val maskArr = IntArray(seqLen)
                // Type ids are all zero, and they are written only when the model has a third
                // input.
                val typeIdsArr = IntArray(seqLen) { 0 }

                for (i in 0 until seqLen) {
                    inputIdsArr[i] = inputIds.getInt(i)
                    maskArr[i] = mask.getInt(i)
                }

                // Declared outside the try so the finally can close whatever was created, even
                // when run or a write throws.
                var inputBuffers: List<TensorBuffer>? = null
                var outputBuffers: List<TensorBuffer>? = null
                try {
                    inputBuffers = compiled.createInputBuffers()
                    outputBuffers = compiled.createOutputBuffers()

                    if (inputBuffers.isNotEmpty() && outputBuffers.isNotEmpty()) {
                        // Use writeTensor to auto-select Int64 or Int32 based on model input signature
                        writeTensor(inputBuffers[0], inputIdsArr)
                        if (inputBuffers.size > 1) {
                            writeTensor(inputBuffers[1], maskArr)
                        }
                        if (inputBuffers.size > 2) {
                            writeTensor(inputBuffers[2], typeIdsArr)
                        }

                        // Run model
                        compiled.run(inputBuffers, outputBuffers)

                        // Read output
                        val outputArr = outputBuffers[0].readFloat()
                        
                        // Derives the width of one vector. With seqLen 128, an output of 49152
                        // gives 384 and one of 98304 gives 768. An output of 1000, which is not a
                        // multiple of 128, is taken as one already pooled vector of width 1000.
                        var embeddingSize = 384
                        if (outputArr.size == seqLen * 384) {
                            embeddingSize = 384
                        } else if (outputArr.size % seqLen == 0 && outputArr.size > seqLen) {
                            embeddingSize = outputArr.size / seqLen
                        } else {
                            embeddingSize = outputArr.size
                        }
    
                        val embArr = Arguments.createArray()
                        // A single vector is copied as is. Otherwise the output is taken as one
                        // row per token and mean pooled.
                        if (outputArr.size == embeddingSize) {
                            for (value in outputArr) {
                                embArr.pushDouble(value.toDouble())
                            }
                        } else {
                            // Pool per token
                            val poolingSums = FloatArray(embeddingSize) { 0f }
                            var maskedTokens = 0
                            for (i in 0 until seqLen) {
                                // Only positions whose mask is exactly 1 are added, so padding
                                // does not change the mean.
                                if (maskArr[i] == 1) {
                                    maskedTokens++
                                    val offset = i * embeddingSize
                                    for (j in 0 until embeddingSize) {
                                        poolingSums[j] += outputArr[offset + j]
                                    }
                                }
                            }
                            // If no position is masked, the sums stay zero and a zero vector is
                            // returned.
                            if (maskedTokens > 0) {
                                for (j in 0 until embeddingSize) {
                                    poolingSums[j] = poolingSums[j] / maskedTokens.toFloat()
                                }
                            }
                            for (value in poolingSums) {
                                embArr.pushDouble(value.toDouble())
                            }
                        }
                        promise.resolve(embArr)
                    } else {
                        promise.reject("ERR_INFERENCE", "Model input or output buffers are empty")
                    }
                } finally {
                    // Close errors are ignored, so one bad buffer neither skips closing the rest
                    // nor replaces the already sent result.
                    inputBuffers?.forEach { try { it.close() } catch (e: Exception) {} }
                    outputBuffers?.forEach { try { it.close() } catch (e: Exception) {} }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Inference error during embed()", e)
                promise.reject("ERR_INFERENCE_FAILED", "LiteRT inference error: ${e.message}", e)
            }
        }
    }

    /**
     * Widens each id to a Long when the loaded model takes 64-bit input, e.g. 101 becomes 101L.
     * Otherwise the Ints are written directly.
     */
    private fun writeTensor(buffer: TensorBuffer, values: IntArray) {
        if (isInputInt64) {
            val longValues = LongArray(values.size)
            for (i in values.indices) {
                longValues[i] = values[i].toLong()
            }
            buffer.writeLong(longValues)
        } else {
            buffer.writeInt(values)
        }
    }

    @ReactMethod
    fun unloadModel(promise: Promise) {
        // Queued on the worker, so it waits for any running load or embed to finish before closing
        // the model.
        executor.execute {
            try {
                compiledModel?.close()
                compiledModel = null
                activeDelegate = "none"
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("ERR_UNLOAD", e.message, e)
            }
        }
    }

    @ReactMethod
    fun getDebugInfo(promise: Promise) {
        // Runs at once on the calling thread instead of being queued, so it reports the state at
        // that moment, not after pending tasks.
        val map = Arguments.createMap().apply {
            putBoolean("isLoaded", compiledModel != null)
            putString("delegate", activeDelegate)
        }
        promise.resolve(map)
    }

    /**
     * The model is closed before the environment it was created with, on the worker after the
     * tasks already queued, so none of them uses a closed one. shutdown lets queued tasks finish
     * but accepts no new ones. Errors are swallowed so teardown never throws.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        try {
            executor.execute {
                try {
                    compiledModel?.close()
                    compiledModel = null
                    environment?.close()
                    environment = null
                } catch (e: Exception) {}
            }
            executor.shutdown()
        } catch (e: Exception) {}
    }
}
