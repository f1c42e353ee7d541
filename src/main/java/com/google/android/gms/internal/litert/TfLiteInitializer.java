/*
 * Keeps the task and options of an earlier TFLite initialization and returns that same task on
 * later calls. A later request for GPU delegate support is refused when the first options lacked
 * it.
 */
package com.google.android.gms.internal.litert;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tflite.client.TfLiteInitializationOptions;

final class TfLiteInitializer {
  private final Task task;
  private final TfLiteInitializationOptions options;
  
  final Task initialize(TfLiteInitializationOptions newOptions) {
    // Only new=true with old=false throws; asking for the same or less GPU support reuses the
    // stored task.
    if (newOptions.enableGpuDelegateSupport() && !options.enableGpuDelegateSupport()) {
      throw new IllegalStateException("TFLite has already been initialized without GPU delegate support");
    }
    return task;
  }

  TfLiteInitializer(Task task, TfLiteInitializationOptions options) {
    this.task = task;
    this.options = options;
  }
}
