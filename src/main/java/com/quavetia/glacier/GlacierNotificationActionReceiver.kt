/*
 * Handles two broadcast actions and ignores other actions and a null intent. The dismiss action
 * cancels a notification by ID and drops the matching entry from a JSON array of pending
 * notifications kept in shared preferences. The simulate action forwards a package name, title and
 * text with the current time to GlacierNotificationListenerService.processNotification.
 */
package com.quavetia.glacier

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

class GlacierNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        
        if (intent.action == "com.quavetia.glacier.NOTIFICATION_ACTION_DISMISS") {
            val pendingId = intent.getStringExtra("extra_pending_id")
            // -1 marks an absent extra, so cancelling is skipped but the pending entry can still
            // be removed.
            val notificationId = intent.getIntExtra("extra_notification_id", -1)
            
            if (notificationId != -1) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(notificationId)
            }
            
            // With no pending ID, the stored list is left as it is.
            if (pendingId.isNullOrEmpty()) return
            
            val prefs = context.getSharedPreferences("glacier_pending_notifications_prefs", Context.MODE_PRIVATE)
            val jsonStr = prefs.getString("pending_notifications_json", "[]")
            try {
                val array = JSONArray(jsonStr)
                val filtered = JSONArray()
                // Example: [{"id":"a"},{"id":"b"}] with pending ID "b" becomes [{"id":"a"}]. Every
                // entry with that ID is dropped, and entries lacking an id read as empty and are
                // kept.
                for (i in 0 until array.length()) {
                    val obj: JSONObject = array.getJSONObject(i)
                    if (obj.optString("id") != pendingId) {
                        filtered.put(obj)
                    }
                }
                // A parse failure skips this write, leaving the stored string unchanged.
                prefs.edit().putString("pending_notifications_json", filtered.toString()).apply()
            } catch (e: Exception) {
                // Ignore parse errors
            }
        } else if (intent.action == "com.quavetia.glacier.SIMULATE_NOTIFICATION") {
            // Missing extras fall back to a fixed package name and empty strings, so
            // processNotification always receives non-null values.
            val packageName = intent.getStringExtra("packageName") ?: "my.rytbank.app"
            val title = intent.getStringExtra("title") ?: ""
            val text = intent.getStringExtra("text") ?: ""
            val postTime = System.currentTimeMillis()
            
            GlacierNotificationListenerService.processNotification(
                context,
                packageName,
                title,
                text,
                postTime,
                true
            )
        }
    }
}
