/*
 * Bridges the app's JavaScript layer to Android notification-listener support: it checks and opens
 * the system permission, pokes the listener service, and reads and writes settings and queued data
 * in one private SharedPreferences file. Every list is stored as a JSON array string under its own
 * key. Setters store the JSON or value that JS passes in, and getters parse it back into React
 * Native arrays and maps. Pending notifications and history logs are only read, filtered or
 * cleared here, never created. Each bridge method settles its promise exactly once, resolving on
 * success or rejecting with a method-specific error code when any exception is thrown.
 */
package com.quavetia.glacier

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.json.JSONArray

/**
 * Registered with React Native under the name returned by getName, so JS reaches these methods
 * through that exact string.
 */
class NotificationListenerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * All keys live in the single preferences file named by PREFS_NAME, so any other code reading
     * the same data has to use these identical strings.
     */
    companion object {
        private const val PREFS_NAME = "glacier_pending_notifications_prefs"
        private const val KEY_PENDING_NOTIFICATIONS = "pending_notifications_json"
        private const val KEY_MERCHANT_CATEGORY_CACHE = "merchant_category_cache_json"
        private const val KEY_LISTENER_ENABLED = "notification_listener_enabled"
        private const val KEY_ENABLED_PACKAGES = "enabled_packages_json"
        private const val KEY_SELF_TRANSFER_NAMES = "self_transfer_names_json"
        private const val KEY_NOTIFICATION_HISTORY_LOGS = "notification_history_logs_json"
        private const val KEY_IGNORED_PACKAGES = "ignored_packages_json"
    }

    override fun getName(): String {
        return "NotificationListenerModule"
    }

    /**
     * Looks the preferences up by name on every call rather than caching them; MODE_PRIVATE keeps
     * the file readable only by this app.
     */
    private fun getPrefs() = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Check if notification listener access is granted.
     */
    @ReactMethod
    fun isPermissionGranted(promise: Promise) {
        try {
            val packageName = reactContext.packageName
            // The secure setting holds the enabled listener components as a colon-separated string
            // of flattened component names, and it is null when none are enabled.
            val flat = Settings.Secure.getString(
                reactContext.contentResolver,
                "enabled_notification_listeners"
            )
            // Granted means some listed entry contains this app's package name; a null setting
            // counts as not granted.
            val isGranted = flat != null && flat.contains(packageName)
            
            // If granted, ensure the service is bound
            if (isGranted) {
                // The service binding is nudged only when access already exists, so the check also
                // restarts listening as a side effect.
                GlacierNotificationListenerService.ensureServiceBound(reactContext)
            }
            
            promise.resolve(isGranted)
        } catch (e: Exception) {
            promise.reject("ERR_PERMISSION_CHECK", e.message, e)
        }
    }

    /**
     * Check if service is currently active/connected.
     */
    @ReactMethod
    fun isServiceConnected(promise: Promise) {
        try {
            // Resolves with whatever the service's static connection flag holds right now, with no
            // waiting for a bind to finish.
            promise.resolve(GlacierNotificationListenerService.isListenerConnected)
        } catch (e: Exception) {
            promise.reject("ERR_SERVICE_CONNECTED", e.message, e)
        }
    }

    /**
     * Force rebind the notification listener service.
     */
    @ReactMethod
    fun rebindService(promise: Promise) {
        try {
            GlacierNotificationListenerService.rebindService(reactContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_REBIND", e.message, e)
        }
    }

    /**
     * Open Android system Settings for Notification Listeners.
     */
    @ReactMethod
    fun openPermissionSettings(promise: Promise) {
        try {
            // On Android 11 (API 30) and later, the detail screen for this exact listener
            // component is opened; older versions only offer the general listener list.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).apply {
                    putExtra(
                        Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                        ComponentName(reactContext, GlacierNotificationListenerService::class.java).flattenToString()
                    )
                }
            } else {
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            }

            // The context is an application context rather than an Activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from there.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            // Fallback to general notification listener settings screen if detail page fails
            try {
                // If the first launch throws, the general list screen is tried once more; only a
                // failure there rejects, and it reports the second exception.
                val fallbackIntent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactContext.startActivity(fallbackIntent)
                promise.resolve(true)
            } catch (e2: Exception) {
                promise.reject("ERR_OPEN_SETTINGS", e2.message, e2)
            }
        }
    }

    /**
     * Get pending notifications stored in SharedPreferences.
     */
    @ReactMethod
    fun getPendingNotifications(promise: Promise) {
        try {
            val prefs = getPrefs()
            // A missing key reads as an empty array, while a stored string that is not valid JSON
            // throws and rejects the whole call.
            val jsonString = prefs.getString(KEY_PENDING_NOTIFICATIONS, "[]")
            val jsonArray = JSONArray(jsonString)
            val writableArray = Arguments.createArray()

            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                val map = Arguments.createMap()
                // Missing string fields become empty strings. Amount and timestamp default to 0.0
                // and currency to "MYR". Timestamps go over the bridge as doubles because JS
                // numbers are doubles, and millisecond epoch values fit in one exactly.
                map.putString("id", jsonObj.optString("id"))
                map.putString("packageName", jsonObj.optString("packageName"))
                map.putString("appName", jsonObj.optString("appName"))
                map.putString("rawTitle", jsonObj.optString("rawTitle"))
                map.putString("rawText", jsonObj.optString("rawText"))
                map.putDouble("amount", jsonObj.optDouble("amount", 0.0))
                map.putString("currency", jsonObj.optString("currency", "MYR"))
                map.putString("merchantName", jsonObj.optString("merchantName"))
                map.putDouble("timestamp", jsonObj.optDouble("timestamp", 0.0))
                
                // These three keys are left out of the map when they are absent or JSON null, so
                // JS sees them as undefined.
                if (!jsonObj.isNull("matchedCategoryId")) {
                    map.putString("matchedCategoryId", jsonObj.optString("matchedCategoryId"))
                }
                if (!jsonObj.isNull("matchedCategoryName")) {
                    map.putString("matchedCategoryName", jsonObj.optString("matchedCategoryName"))
                }
                if (!jsonObj.isNull("matchedPaymentMethodId")) {
                    map.putString("matchedPaymentMethodId", jsonObj.optString("matchedPaymentMethodId"))
                }
                
                map.putBoolean("canQuickAdd", jsonObj.optBoolean("canQuickAdd", false))
                writableArray.pushMap(map)
            }
            promise.resolve(writableArray)
        } catch (e: Exception) {
            promise.reject("ERR_GET_PENDING", e.message, e)
        }
    }

    /**
     * Remove one pending notification by ID and dismiss the notification tray item.
     */
    @ReactMethod
    fun removePendingNotification(id: String, promise: Promise) {
        try {
            val prefs = getPrefs()
            val jsonString = prefs.getString(KEY_PENDING_NOTIFICATIONS, "[]")
            val jsonArray = JSONArray(jsonString)
            // Rebuilds the list without every entry whose id equals the argument. An unknown id
            // leaves the list as it was, but the stored string is still rewritten and the cancel
            // still runs.
            val updatedArray = JSONArray()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                if (obj.optString("id") != id) {
                    updatedArray.put(obj)
                }
            }

            // apply() writes asynchronously, so the promise can resolve before the change reaches
            // disk, though later reads through the same preferences see it at once.
            prefs.edit().putString(KEY_PENDING_NOTIFICATIONS, updatedArray.toString()).apply()

            // Dismiss tray notification (notification id derived from the id hash)
            val notificationId = id.hashCode() and 0x7FFFFFFF
            val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_REMOVE_PENDING", e.message, e)
        }
    }

    /**
     * Clear all pending notifications.
     */
    @ReactMethod
    fun clearAllPendingNotifications(promise: Promise) {
        try {
            // Only the stored list is emptied; unlike removePendingNotification, no tray
            // notifications are cancelled here.
            getPrefs().edit().putString(KEY_PENDING_NOTIFICATIONS, "[]").apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_CLEAR_PENDING", e.message, e)
        }
    }

    /**
     * Store the merchant-to-category cache JSON for the native layer.
     */
    @ReactMethod
    fun updateMerchantCategoryCache(cacheJson: String, promise: Promise) {
        try {
            // The JSON is saved verbatim without parsing, so a malformed string is stored as-is
            // and nothing in this module reads it back.
            getPrefs().edit().putString(KEY_MERCHANT_CATEGORY_CACHE, cacheJson).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_CACHE_UPDATE", e.message, e)
        }
    }

    /**
     * Set service enabled state.
     */
    @ReactMethod
    fun setServiceEnabled(enabled: Boolean, promise: Promise) {
        try {
            getPrefs().edit().putBoolean(KEY_LISTENER_ENABLED, enabled).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_SET_ENABLED", e.message, e)
        }
    }

    /**
     * Check if service is enabled.
     */
    @ReactMethod
    fun isServiceEnabled(promise: Promise) {
        try {
            // Defaults to true, so the listener counts as enabled until JS explicitly turns it
            // off.
            val isEnabled = getPrefs().getBoolean(KEY_LISTENER_ENABLED, true)
            promise.resolve(isEnabled)
        } catch (e: Exception) {
            promise.reject("ERR_GET_ENABLED", e.message, e)
        }
    }

    /**
     * Store the enabled packages list JSON.
     */
    @ReactMethod
    fun setEnabledPackages(packagesJson: String, promise: Promise) {
        try {
            // Stored unvalidated; a malformed value only surfaces later, when getEnabledPackages
            // fails to parse it and rejects.
            getPrefs().edit().putString(KEY_ENABLED_PACKAGES, packagesJson).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_SET_PACKAGES", e.message, e)
        }
    }

    @ReactMethod
    fun setSelfTransferNames(namesJson: String, promise: Promise) {
        try {
            // Stored verbatim like the other list setters, and it is parsed only when
            // getSelfTransferNames runs.
            getPrefs().edit().putString(KEY_SELF_TRANSFER_NAMES, namesJson).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_SET_SELF_NAMES", e.message, e)
        }
    }

    @ReactMethod
    fun getSelfTransferNames(promise: Promise) {
        try {
            val namesJson = getPrefs().getString(KEY_SELF_TRANSFER_NAMES, "[]")
            // Expects a flat array of strings, and the order is preserved as stored.
            val jsonArray = JSONArray(namesJson)
            val writableArray = Arguments.createArray()
            for (i in 0 until jsonArray.length()) {
                writableArray.pushString(jsonArray.getString(i))
            }
            promise.resolve(writableArray)
        } catch (e: Exception) {
            promise.reject("ERR_GET_SELF_NAMES", e.message, e)
        }
    }

    @ReactMethod
    fun getEnabledPackages(promise: Promise) {
        try {
            val packagesJson = getPrefs().getString(KEY_ENABLED_PACKAGES, "[]")
            // The elvis fallback keeps JSONArray from receiving null if the preference lookup ever
            // yields null.
            val jsonArray = JSONArray(packagesJson ?: "[]")
            val writableArray = Arguments.createArray()
            for (i in 0 until jsonArray.length()) {
                writableArray.pushString(jsonArray.getString(i))
            }
            promise.resolve(writableArray)
        } catch (e: Exception) {
            promise.reject("ERR_GET_PACKAGES", e.message, e)
        }
    }

    /**
     * Run a simulated notification through the processing pipeline.
     */
    @ReactMethod
    fun simulateNotification(packageName: String, title: String, text: String, promise: Promise) {
        try {
            // Runs the service's shared processing with the current time as the post time.
            // Whatever it returns is passed straight back to JS as the result.
            val matched = GlacierNotificationListenerService.processNotification(
                reactContext,
                packageName,
                title,
                text,
                System.currentTimeMillis(),
                true
            )
            promise.resolve(matched)
        } catch (e: Exception) {
            promise.reject("ERR_SIMULATE", e.message, e)
        }
    }

    @ReactMethod
    fun getNotificationLogs(promise: Promise) {
        try {
            val logsJson = getPrefs().getString(KEY_NOTIFICATION_HISTORY_LOGS, "[]")
            // Log entries carry the raw title and text under "title" and "text", unlike pending
            // entries, which use rawTitle and rawText.
            val jsonArray = JSONArray(logsJson)
            val writableArray = Arguments.createArray()
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val map = Arguments.createMap()
                map.putString("id", item.optString("id"))
                map.putDouble("timestamp", item.optDouble("timestamp", 0.0))
                map.putString("packageName", item.optString("packageName"))
                map.putString("appName", item.optString("appName"))
                map.putString("title", item.optString("title"))
                map.putString("text", item.optString("text"))
                // Entries without a matched flag report false.
                map.putBoolean("matched", item.optBoolean("matched", false))
                
                // Amount, currency and merchant appear only when the log entry stored a non-null
                // value, so unmatched entries come through without them.
                if (!item.isNull("amount")) {
                    map.putDouble("amount", item.optDouble("amount"))
                }
                if (!item.isNull("currency")) {
                    map.putString("currency", item.optString("currency"))
                }
                if (!item.isNull("merchantName")) {
                    map.putString("merchantName", item.optString("merchantName"))
                }
                writableArray.pushMap(map)
            }
            promise.resolve(writableArray)
        } catch (e: Exception) {
            promise.reject("ERR_GET_NOTIFICATION_LOGS", e.message, e)
        }
    }

    @ReactMethod
    fun clearNotificationLogs(promise: Promise) {
        try {
            // Replaces the history with an empty array; the pending list is left untouched.
            getPrefs().edit().putString(KEY_NOTIFICATION_HISTORY_LOGS, "[]").apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_CLEAR_NOTIFICATION_LOGS", e.message, e)
        }
    }

    @ReactMethod
    fun getIgnoredPackages(promise: Promise) {
        try {
            val raw = getPrefs().getString(KEY_IGNORED_PACKAGES, "[]")
            // Same string-array parsing as the other package getters, with an empty array when
            // nothing is stored.
            val array = JSONArray(raw ?: "[]")
            val writable = Arguments.createArray()
            for (i in 0 until array.length()) {
                writable.pushString(array.getString(i))
            }
            promise.resolve(writable)
        } catch (e: Exception) {
            promise.reject("ERR_GET_IGNORED_PACKAGES", e.message, e)
        }
    }

    @ReactMethod
    fun setIgnoredPackages(packagesJson: String, promise: Promise) {
        try {
            // Replaces the whole ignore list with the given JSON, with no trimming or
            // de-duplication, unlike addIgnoredPackage and removeIgnoredPackage.
            getPrefs().edit().putString(KEY_IGNORED_PACKAGES, packagesJson).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_SET_IGNORED_PACKAGES", e.message, e)
        }
    }

    @ReactMethod
    fun addIgnoredPackage(packageName: String, promise: Promise) {
        try {
            val prefs = getPrefs()
            val raw = prefs.getString(KEY_IGNORED_PACKAGES, "[]")
            // mutableSetOf is insertion-ordered, so existing entries keep their stored order and
            // duplicates already in storage collapse into one.
            val toIgnore = mutableSetOf<String>()
            val array = JSONArray(raw ?: "[]")
            for (i in 0 until array.length()) {
                toIgnore.add(array.getString(i))
            }
            // Only the incoming name is trimmed. Adding " com.example.app " stores
            // "com.example.app", and adding a name already present leaves the list as it was.
            toIgnore.add(packageName.trim())
            
            val newArray = JSONArray()
            toIgnore.forEach { newArray.put(it) }
            // The whole array is rewritten, so calling this on a list that held duplicates also
            // de-duplicates it.
            prefs.edit().putString(KEY_IGNORED_PACKAGES, newArray.toString()).apply()
            
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_ADD_IGNORED_PACKAGE", e.message, e)
        }
    }

    @ReactMethod
    fun removeIgnoredPackage(packageName: String, promise: Promise) {
        try {
            val prefs = getPrefs()
            val raw = prefs.getString(KEY_IGNORED_PACKAGES, "[]")
            // Reads the current list into an ordered set, the same way addIgnoredPackage does, so
            // any duplicates are dropped on rewrite.
            val toIgnore = mutableSetOf<String>()
            val array = JSONArray(raw ?: "[]")
            for (i in 0 until array.length()) {
                toIgnore.add(array.getString(i))
            }
            // The trimmed argument has to equal a stored entry exactly, so an entry saved with
            // spaces through setIgnoredPackages will not match and stays.
            toIgnore.remove(packageName.trim())
            
            val newArray = JSONArray()
            toIgnore.forEach { newArray.put(it) }
            prefs.edit().putString(KEY_IGNORED_PACKAGES, newArray.toString()).apply()
            
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERR_REMOVE_IGNORED_PACKAGE", e.message, e)
        }
    }

    @ReactMethod
    fun scanActiveNotifications(promise: Promise) {
        try {
            // The service does the scan and builds the bridge-ready result; this method only
            // forwards it or rejects.
            val notifications = GlacierNotificationListenerService.scanActiveNotifications(reactContext)
            promise.resolve(notifications)
        } catch (e: Exception) {
            promise.reject("ERR_SCAN_ACTIVE", e.message, e)
        }
    }

    @ReactMethod
    fun getInstalledApps(promise: Promise) {
        try {
            val pm = reactContext.packageManager
            // Only activities that show up in the launcher are queried, so apps with no launcher
            // entry are never listed.
            val intent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            // API 33 (Tiramisu) added the ResolveInfoFlags overload. The int-flags form is used
            // below that, with flags 0 in both cases.
            val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
            
            data class AppInfo(val packageName: String, val appName: String)
            // Keyed by package name, so an app with several launcher activities appears once, with
            // the label of whichever activity came last.
            val list = mutableMapOf<String, String>()
            for (ri in resolveInfos) {
                val pkg = ri.activityInfo.packageName
                /**
                 * Leaves this app itself out of the list.
                 */
                if (pkg != reactContext.packageName) {
                    val label = ri.loadLabel(pm).toString()
                    list[pkg] = label
                }
            }
            
            // Sorted by lowercased label so case does not split the order, for example "bank" and
            // "Bank" sort side by side. sortedBy is stable, so equal labels keep their map order.
            val sortedList = list.entries
                .map { AppInfo(it.key, it.value) }
                .sortedBy { it.appName.lowercase() }
                
            val writableArray = Arguments.createArray()
            for (app in sortedList) {
                val map = Arguments.createMap()
                map.putString("packageName", app.packageName)
                map.putString("appName", app.appName)
                writableArray.pushMap(map)
            }
            promise.resolve(writableArray)
        } catch (e: Exception) {
            promise.reject("ERR_GET_INSTALLED_APPS", e.message, e)
        }
    }
}
