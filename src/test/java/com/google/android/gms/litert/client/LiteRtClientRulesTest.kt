/*
 * Checks two rules of the LiteRT client. The options builder names every required property that is
 * missing, and initialize turns dynamite handles into an Environment. A stub client hands fixed
 * handles to LiteRtClientWrapper, which runs on a direct executor so each task has finished by the
 * time it is read. A GPU compile of a temporary file then tells whether the environment received a
 * GPU handle.
 */
package com.google.android.gms.litert.client

import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.Environment
import com.google.ai.edge.litert.LiteRtException
import com.google.android.gms.common.Feature
import com.google.android.gms.internal.litert.DirectExecutors
import com.google.android.gms.internal.litert.LiteRtClientWrapper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiteRtClientRulesTest {

    @Test
    fun optionsBuilderNamesEveryMissingProperty() {
        // With nothing set, the message lists both missing properties in declaration order,
        // separated by spaces.
        val none = assertThrows(IllegalStateException::class.java) { InitializationOptionsBuilder().build() }
        assertEquals("Missing required properties: enableGpu enableAutomaticDownload", none.message)
        val noDownload = assertThrows(IllegalStateException::class.java) {
            InitializationOptionsBuilder().setEnableGpu(true).build()
        }
        // Setting only enableGpu leaves just enableAutomaticDownload in the message.
        assertEquals("Missing required properties: enableAutomaticDownload", noDownload.message)

        // The public builder fills in defaults: GPU off and automatic download on.
        val defaults = LiteRtInitializationOptions.builder().build()
        assertFalse(defaults.enableGpu())
        assertTrue(defaults.enableAutomaticDownload())
        val gpu = LiteRtInitializationOptions.builder().setEnableGpu(true).build()
        // builder(gpu) starts from an existing value, so building it again unchanged gives an
        // equal object.
        assertEquals(gpu, LiteRtInitializationOptions.builder(gpu).build())
    }

    /** A dynamite client that hands out the given runtime and GPU handles. */
    private class Dynamite(private val runtime: Long, private val gpu: Long) : LiteRtCompiledModelClient {
        override fun getOptionalFeatures(): Array<Feature> = arrayOf()
        override fun getLiteRtRuntimeHandle(options: LiteRtInitializationOptions): Task<Long> = Tasks.forResult(runtime)
        override fun getLiteRtContextHandle(options: LiteRtInitializationOptions): Task<Long> = Tasks.forResult(7L)
        override fun getLiteRtGpuAcceleratorHandle(options: LiteRtInitializationOptions): Task<Long> = Tasks.forResult(gpu)
        /**
         * The native initialization path fails here, because these tests only use the environment
         * path.
         */
        override fun getCompiledModelNativeInitializationHandle(options: LiteRtInitializationOptions): Task<CompiledModelNativeHandle> =
            Tasks.forException(UnsupportedOperationException())
    }

    /**
     * The direct executor runs every continuation inline, so reading result or isComplete straight
     * after this call needs no waiting.
     */
    private fun initialize(runtime: Long, gpu: Long): Task<Environment> =
        LiteRtClientWrapper(RuntimeEnvironment.getApplication(), Dynamite(runtime, gpu), DirectExecutors.getDirectExecutor())
            .initialize(LiteRtInitializationOptions.builder().setEnableGpu(true).build())

    private fun compilesForGpu(environment: Environment): Boolean {
        val model = File.createTempFile("model", ".tflite")
        // Any LiteRtException from create or close counts as no GPU, and the finally block deletes
        // the temporary file on both paths.
        return try {
            CompiledModel.create(model.path, CompiledModel.Options(Accelerator.GPU), environment).close()
            true
        } catch (e: LiteRtException) {
            false
        } finally {
            model.delete()
        }
    }

    @Test
    fun environmentHandles() {
        // Nonzero runtime and GPU handles give an environment that accepts a GPU compile.
        assertTrue(compilesForGpu(initialize(runtime = 3, gpu = 5).result))
        // A GPU handle of 0 only drops the GPU from the environment.
        assertFalse(compilesForGpu(initialize(runtime = 3, gpu = 0).result))

        // A runtime handle of 0, unlike a GPU handle of 0, fails the whole initialize task.
        val zeroRuntime = initialize(runtime = 0, gpu = 5)
        // Being complete already shows that the failure arrived synchronously through the direct
        // executor.
        assertTrue(zeroRuntime.isComplete)
        assertEquals("Failed to load the LiteRT CompiledModel runtime.", zeroRuntime.exception!!.message)
    }
}
