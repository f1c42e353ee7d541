/*
 * Helpers shared by the tests: module() starts the app through launch() when no React context
 * exists yet, and launching runs MainActivity's onCreate, whose delegate starts the React host and
 * so builds the native modules. Calls into a module are answered through TestPromise, which the
 * tests block on with await().
 */
package com.quavetia.glacier

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Records how a module's call settled; await() waits for calls answered on a worker thread. */
class TestPromise : Promise {
    /**
     * One count, so the first resolve or reject releases await; a later call only overwrites the
     * fields.
     */
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    /**
     * The throwable is dropped; only the code and message are kept.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    fun await(): TestPromise {
        // Waits at most 20 seconds and fails the test rather than hanging.
        assertTrue("promise settled", settled.await(20, TimeUnit.SECONDS))
        return this
    }
}

val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

/** Opens the app as the launcher does: MainActivity from the launch intent, set up and resumed. */
fun launch(): ActivityController<MainActivity> {
    val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup() takes the activity through create, start and resume.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The native module that JavaScript reaches by this name in the started app. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T {
    // Launches only once; a started host keeps its context, so later calls reuse the same modules.
    if (app.reactHost.currentReactContext == null) launch()
    return app.reactHost.currentReactContext!!.getNativeModule(name) as T
}

/** Tasks.await refuses the main looper's thread, which runs the tests. */
fun <T> await(task: Task<T>): T =
    Executors.newSingleThreadExecutor().submit<T> { Tasks.await(task, 20, TimeUnit.SECONDS) }.get()
