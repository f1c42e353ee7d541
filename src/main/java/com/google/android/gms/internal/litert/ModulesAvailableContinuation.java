/*
 * Converts a module availability response into a Boolean task that can be chained after the
 * availability check. The class holds no state, so the single shared INSTANCE serves every caller.
 */
package com.google.android.gms.internal.litert;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Turns the availability check into whether the optional modules are available. A failed check
 * fails the returned task with the same exception.
 */
final class ModulesAvailableContinuation implements Continuation<ModuleAvailabilityResponse, Task<Boolean>> {
  static final ModulesAvailableContinuation INSTANCE = new ModulesAvailableContinuation();

  private ModulesAvailableContinuation() {}

  @Override
  public final Task<Boolean> then(Task<ModuleAvailabilityResponse> task) {
    // getResult throws when the check failed, and that throw is what passes the failure on.
    // Otherwise forResult wraps the flag in a task that is already complete.
    return Tasks.forResult(task.getResult().areModulesAvailable());
  }
}
