package com.google.android.gms.internal.litert

import android.util.Log
import com.google.ai.edge.litert.Environment
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

/** Stores a task's handle in the result map under the option, logging errorMessage when none is loaded. */
internal class TaskResultLogger<T>(
    private val errorMessage: String,
    private val resultMap: MutableMap<Environment.Option, String>,
    private val option: Environment.Option
) : Continuation<T, MutableMap<Environment.Option, String>> {

    override fun then(task: Task<T>): MutableMap<Environment.Option, String> {
        // A failed task still yields the map rather than an error, so a missing handle never fails
        // the chain that continues from this step.
        if (!task.isSuccessful) {
            Log.w("LiteRtClient", errorMessage, task.exception)
            return resultMap
        }

        // A zero handle means nothing was loaded, so it is logged as a warning instead of stored.
        if (task.result == 0L) {
            // The task succeeded here, so there is no exception to attach to the warning.
            Log.w("LiteRtClient", errorMessage)
        } else resultMap[option] = task.result.toString()
        // The same map instance is returned, so entries stored by earlier steps are kept.
        return resultMap
    }
}
