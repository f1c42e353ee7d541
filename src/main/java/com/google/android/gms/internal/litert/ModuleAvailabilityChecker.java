/*
 * Asks the module installer whether the given features are available. The features are wrapped in
 * an OptionalFeaturesApi and passed to ModuleInstallClient.areModulesAvailable, and the resulting
 * task is chained through ModulesAvailableContinuation to yield a Task of Boolean.
 */
package com.google.android.gms.internal.litert;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class ModuleAvailabilityChecker {
  public static Task<Boolean> checkModuleAvailability(
          ModuleInstallClient client, Feature[] features, Executor executor) {
    OptionalFeaturesApi api = new OptionalFeaturesApi(features);
    Task<ModuleAvailabilityResponse> availability = client.areModulesAvailable(api);
    // continueWithTask runs the continuation on the supplied executor, so the caller chooses the
    // thread that turns the response into the Boolean result.
    return availability.continueWithTask(executor, ModulesAvailableContinuation.INSTANCE);
  }
}
