/*
 * Receives the delete intent that FocusNotificationModule attaches to the spending notification
 * and stores the dismissal flag, so later background calls to showDailySpendCounter skip posting
 * until the app is resumed.
 */
package com.quavetia.glacier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FocusNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Flag that the user has dismissed the notification so we won't show it again automatically
        context.getSharedPreferences(FocusNotificationModule.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(FocusNotificationModule.KEY_IS_DISMISSED, true).apply()
    }
}
