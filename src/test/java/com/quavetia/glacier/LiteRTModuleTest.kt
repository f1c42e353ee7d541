/*
 * Tests LiteRTModule end to end through its promise API. It loads a one-byte model file and checks
 * the delegate, the embedding math and unloading. It also checks that destroying the host lets an
 * embed still running finish before the module closes its model, environment and executor. The
 * last test uses the LiteRt client directly, with and without GPU options, through the native
 * entry points and with an unknown customer id.
 */
package com.quavetia.glacier

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.Environment
import com.google.ai.edge.litert.LiteRtException
import com.google.android.gms.internal.litert.DirectExecutors
import com.google.android.gms.internal.litert.LiteRtCustomer
import com.google.android.gms.litert.LiteRt
import com.google.android.gms.litert.client.LiteRtInitializationOptions
import com.google.android.gms.tflite.dynamite.LiteRtCompiledModelDynamite
import com.google.android.gms.tflite.dynamite.internal.InternalNativeInitializationHandle
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteRTModuleTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A getter, so every use looks the module up again from the current host.
     */
    private val liteRT: LiteRTModule
        get() = module("LiteRTModule")

    /**
     * Created lazily in the temporary folder on first use, with a single byte of content.
     */
    private val modelFile: File by lazy { folder.newFile("embedder.tflite").apply { writeBytes(byteArrayOf(1)) } }

    /**
     * Returns the settled promise itself, so a test can read either its value or its rejection
     * code.
     */
    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()

    private fun debugInfo() = call { liteRT.getDebugInfo(it) }.value as WritableNativeMap

    private fun load() = call { liteRT.loadModel(modelFile.path, it) }

    /**
     * Pushes the values as doubles, the only number type the bridge arrays carry.
     */
    private fun ints(vararg values: Int) = WritableNativeArray().apply { values.forEach { pushDouble(it.toDouble()) } }

    @Test
    fun isAvailableOnceTheGpuEnvironmentIsUp() {
        assertEquals(true, call { liteRT.isAvailable(it) }.value)
    }

    @Test
    fun loadModelFromAPathOrAFileUri() {
        // Both a plain path and a file URI load the same file on the GPU delegate.
        for (path in listOf(modelFile.path, "file://${modelFile.path}")) {
            val result = call { liteRT.loadModel(path, it) }.value as WritableNativeMap
            assertEquals("gpu", result.getString("delegate"))
            assertTrue(result.getBoolean("success"))
        }
    }

    @Test
    fun aMissingModelRejectsAndLeavesNothingLoaded() {
        load()
        // A failed load after a successful one also clears the earlier model, so debug info shows
        // nothing loaded and delegate none.
        val missing = call { liteRT.loadModel(File(folder.root, "none.tflite").path, it) }
        assertEquals("ERR_GPU_UNAVAILABLE", missing.code)
        assertFalse(debugInfo().getBoolean("isLoaded"))
        assertEquals("none", debugInfo().getString("delegate"))
    }

    @Test
    fun embedIsTheMeanOfTheMaskedTokens() {
        // embed rejects before any model is loaded.
        assertEquals("ERR_MODEL_NOT_LOADED", call { liteRT.embed(ints(1), ints(1), it) }.code)
        load()
        // Tokens 1..4 count; the 124 masked-out tokens have id 1000.
        val ids = ints(*IntArray(128) { if (it < 4) it + 1 else 1000 })
        val mask = ints(*IntArray(128) { if (it < 4) 1 else 0 })
        val embedding = call { liteRT.embed(ids, mask, it) }.value as WritableNativeArray
        // The output always has 384 values, whatever the token count.
        assertEquals(384, embedding.size())
        // Value j of a token is id * (j + 1) / 1000, so the mean is 2.5 * (j + 1) / 1000.
        for (j in listOf(0, 100, 383)) assertEquals(2.5 * (j + 1) / 1000, embedding.getDouble(j), 1e-5)
        call { liteRT.unloadModel(it) }
        // After unloadModel, embed rejects again with the same code.
        assertEquals("ERR_MODEL_NOT_LOADED", call { liteRT.embed(ids, mask, it) }.code)
    }

    @Test
    fun unloadModelAndDebugInfo() {
        load()
        assertTrue(debugInfo().getBoolean("isLoaded"))
        assertEquals("gpu", debugInfo().getString("delegate"))
        assertEquals(true, call { liteRT.unloadModel(it) }.value)
        assertFalse(debugInfo().getBoolean("isLoaded"))
        assertEquals("none", debugInfo().getString("delegate"))
    }

    @Test
    fun hostDestroyClosesTheModelAndTheEnvironment() {
        load()
        val module = liteRT
        // Reads the module's private fields by reflection so the test can check them after the
        // host is gone.
        fun field(name: String) = LiteRTModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(module)
        val model = field("compiledModel") as CompiledModel
        val environment = field("environment") as Environment
        // Ids that hold the worker inside embed while the host is destroyed: the embed still
        // finishes on the open model, and the model and environment close after it.
        val reading = CountDownLatch(1)
        val destroyed = CountDownLatch(1)
        val ids = object : ReadableArray {
            override fun size() = 128
            override fun getInt(index: Int): Int {
                // Reading index 0 signals the test and then parks the worker until the host has
                // been destroyed.
                if (index == 0) {
                    reading.countDown()
                    destroyed.await()
                }
                return 1
            }
        }
        val embedding = TestPromise().also { module.embed(ids, ints(*IntArray(128) { 1 }), it) }
        // Waits until the worker is inside embed before destroying.
        reading.await()
        app.reactHost.destroy()
        destroyed.countDown()
        // as? yields null for a rejection, which would fail this size check.
        assertEquals(384, (embedding.await().value as? WritableNativeArray)?.size())
        // Destroying the host shuts the executor down, and this waits up to 20 seconds for the
        // in-flight embed to drain.
        assertTrue((field("executor") as ExecutorService).awaitTermination(20, TimeUnit.SECONDS))
        // Both native objects are closed, so using either of them throws.
        assertThrows(LiteRtException::class.java) { model.createInputBuffers() }
        assertThrows(LiteRtException::class.java) {
            CompiledModel.create(modelFile.path, CompiledModel.Options(Accelerator.CPU), environment)
        }
    }

    @Test
    fun theClientAsALibrary() {
        val gpu = CompiledModel.Options(Accelerator.GPU)
        // The default options leave the GPU off, so that environment has no GPU handle.
        val withoutGpu = await(LiteRt.initialize(app))
        assertThrows(LiteRtException::class.java) { CompiledModel.create(modelFile.path, gpu, withoutGpu) }
        val gpuOptions = LiteRtInitializationOptions.builder().setEnableGpu(true).build()
        // The three-argument initialize with GPU enabled yields an environment that can compile
        // for the GPU.
        val withGpu = await(LiteRt.initialize(app, LiteRtCustomer.CUSTOMER_3P_NATIVE_API, gpuOptions))
        CompiledModel.create(modelFile.path, gpu, withGpu).close()

        // Both initializeNative overloads must return a handle whose tflApi is nonzero.
        for (task in listOf(LiteRt.initializeNative(app), LiteRt.initializeNative(app, LiteRtCustomer.CUSTOMER_3P_JAVA_API))) {
            val handle = await(task).internal as InternalNativeInitializationHandle
            assertNotEquals(0L, handle.tflApi)
        }

        // Customer id 99 matches no customer, and getClient throws NullPointerException with this
        // message.
        val unknown = assertThrows(NullPointerException::class.java) {
            LiteRtCompiledModelDynamite.getClient(app, 99, DirectExecutors.getDirectExecutor())
        }
        assertEquals("Invalid customer ID 99", unknown.message)
    }
}
