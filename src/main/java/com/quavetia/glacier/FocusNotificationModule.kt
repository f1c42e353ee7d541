/*
 * Posts and maintains a single ongoing notification showing the day's spending, and is called from
 * JavaScript through the React Native bridge. showDailySpendCounter formats the amount and derives
 * a percentage and highlight colour from the budget. It then builds a standard NotificationCompat
 * notification, plus a JSON and Bundle payload under miui.focus keys in which icons and actions
 * are referenced by shared string keys. A boolean in shared preferences stops reposting after the
 * user dismisses the notification: dismissDailySpendCounter and FocusNotificationReceiver set it,
 * while resuming the app or calling resetDismissal clears it. Lifecycle callbacks keep
 * isAppForeground current, and that value decides whether the flag is honoured.
 */
package com.quavetia.glacier

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.json.JSONArray
import org.json.JSONObject

class FocusNotificationModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    companion object {
        /**
         * Fixed ID, so every post replaces the same notification and dismissDailySpendCounter can
         * cancel it.
         */
        private const val NOTIFICATION_ID = 9001
        /**
         * Channel importance cannot be changed by the app once the channel exists, so
         * ensureChannel creates this ID only when it is absent.
         */
        private const val CHANNEL_ID = "glacier_focus_channel_v2"
        private const val CHANNEL_NAME = "Daily Spending"
        /**
         * Public so FocusNotificationReceiver can write the same key from outside this module.
         */
        const val PREFS_NAME = "glacier_focus_prefs"
        const val KEY_IS_DISMISSED = "focus_is_dismissed"
        /**
         * Action on the delete intent that routes a swipe-dismissal to FocusNotificationReceiver.
         */
        const val ACTION_DISMISSED = "com.quavetia.glacier.FOCUS_DISMISSED"
    }

    /**
     * Held only in memory and starts false, so the stored dismissal flag is honoured until
     * onHostResume first runs.
     */
    private var isAppForeground = false

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String {
        return "FocusNotificationModule"
    }

    override fun onHostResume() {
        isAppForeground = true
        // Automatically reset dismissal suppression when the app is opened normally
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_IS_DISMISSED, false).apply()
    }

    override fun onHostPause() {
        isAppForeground = false
    }

    override fun onHostDestroy() {
        isAppForeground = false
    }

    /**
     * Answers whether posting should be skipped. In the foreground it always returns false and
     * clears the stored flag as a side effect. In the background it reads the flag, which defaults
     * to false when it was never written.
     */
    private fun isDismissedSuppressed(): Boolean {
        if (isAppForeground) {
            // While in the foreground any earlier dismissal is cleared
            reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_IS_DISMISSED, false).apply()
            return false
        }
        val prefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_DISMISSED, false)
    }

    private fun ensureChannel() {
        // Channels exist only from Android 8.0; on older versions nothing is created and the
        // builder's channel ID has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                // Removes any channel with this other ID; failures are swallowed so that channel
                // setup still goes ahead.
                manager.deleteNotificationChannel("glacier_focus_channel")
            } catch (e: Exception) {
                // Ignore
            }
            // Creating the channel only when absent leaves an existing one, including any user
            // changes to it, as it is.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Displays live daily spending counter on Super Island & Lock Screen"
                    setShowBadge(false)
                    enableLights(false)
                    enableVibration(false)
                    // Null sound, together with the disabled lights and vibration, keeps this
                    // high-importance channel silent.
                    setSound(null, null)
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Draws a filled circle with a plus sign in the foreground colour. At density 2.0 the side is
     * 64 px; at 1.0 it is 32, raised to the 48 px minimum.
     */
    private fun createPlusBitmap(bgColor: Int, fgColor: Int): Bitmap {
        val density = reactContext.resources.displayMetrics.density
        val sizePx = (32 * density).toInt().coerceAtLeast(48)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val sf = sizePx.toFloat()
        val center = sf / 2f

        // Background Rounded Circle
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = bgColor
            style = Paint.Style.FILL
        }
        canvas.drawCircle(center, center, center, bgPaint)

        // Plus sign paint
        val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fgColor
            // Stroke and inset scale with the side. At 64 px the stroke is about 7.7 px and the
            // arms run from 17.92 to 46.08, so the round caps stay inside the circle.
            strokeWidth = sf * 0.12f
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }

        val padding = sf * 0.28f
        canvas.drawLine(padding, center, sf - padding, center, crossPaint)
        canvas.drawLine(center, padding, center, sf - padding, crossPaint)

        return bitmap
    }

    /**
     * Resolves false without posting when suppressed, resolves true after posting, and rejects on
     * any exception. Because the ID is fixed, each call replaces the previous notification.
     */
    @ReactMethod
    fun showDailySpendCounter(
        spentAmount: Double,
        currencySymbol: String,
        count: Int,
        budgetAmount: Double,
        promise: Promise
    ) {
        try {
            if (isDismissedSuppressed()) {
                promise.resolve(false)
                return
            }

            ensureChannel()
            val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Formats with the device's default locale, so the decimal separator follows it; 12.5
            // with symbol "$" gives "$12.50".
            val formattedSpent = String.format("%.2f", spentAmount)
            val amountTitle = "$currencySymbol$formattedSpent"

            // Example: 35 spent of 50 gives 70. 60 of 50 gives 120 in the subtitle, but the
            // progress is capped at 100. A zero or negative budget gives 0 for both, and toInt
            // truncates, so 33.9 becomes 33.
            val percent = if (budgetAmount > 0) ((spentAmount / budgetAmount) * 100).toInt().coerceAtLeast(0) else 0
            val progressValue = if (budgetAmount > 0) percent.coerceAtMost(100) else 0

            // Determine HyperOS highlight color and subtitle
            var highlightColor = "#3b82f6" // Default Blue
            var subText = ""

            // Red once spending exceeds the budget, amber from 70% up to and including the budget,
            // and blue otherwise; 35 of 50 is exactly 70% and turns amber.
            if (budgetAmount > 0) {
                if (spentAmount > budgetAmount) {
                    highlightColor = "#ef4444" // Red
                } else if (spentAmount >= budgetAmount * 0.70) {
                    highlightColor = "#f59e0b" // Amber
                }
                val countStr = if (count == 1) "1 tx" else "$count tx"
                subText = "$countStr • $percent% spent"
            } else {
                // Without a budget, the subtitle counts transactions instead of showing a
                // percentage.
                if (count == 0) {
                    subText = "No expenses logged"
                } else if (count == 1) {
                    subText = "1 transaction recorded"
                } else {
                    subText = "$count transactions recorded"
                }
            }

            // Main App Intent
            val mainIntent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName)
            // With no launch intent the content intent is null, so tapping the notification body
            // starts nothing.
            val mainPendingIntent = if (mainIntent != null) {
                PendingIntent.getActivity(
                    reactContext,
                    0,
                    mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                null
            }

            // "+ Expense" quick record action intent
            val addExpenseIntent = Intent(Intent.ACTION_VIEW, Uri.parse("glacier://record?action=new_expense")).apply {
                // Restricting the intent to this package keeps the deep link from resolving to
                // another app.
                setPackage(reactContext.packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request codes 0, 1 and 2 keep the three PendingIntents distinct. FLAG_UPDATE_CURRENT
            // refreshes each one on every post, and FLAG_IMMUTABLE is required when targeting
            // Android 12 or later.
            val addExpensePendingIntent = PendingIntent.getActivity(
                reactContext,
                1,
                addExpenseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Load notification icons
            val appIcon = Icon.createWithResource(reactContext, reactContext.applicationInfo.icon)
            // One bitmap backs both the platform Icon used in the focus bundles and the IconCompat
            // used by the standard action.
            val plusBitmap = createPlusBitmap(Color.parseColor("#f97316"), Color.WHITE) // Vibrant Orange
            val plusIcon = Icon.createWithBitmap(plusBitmap)
            val plusIconCompat = IconCompat.createWithBitmap(plusBitmap)

            // 1. Build Standard Compat Action for the notification itself
            val plusActionCompat = NotificationCompat.Action.Builder(plusIconCompat, "+ Expense", addExpensePendingIntent).build()

            // 2. Build Platform Action referenced by the focus extras
            val plusActionNative = Notification.Action.Builder(plusIcon, "+ Expense", addExpensePendingIntent).build()
            // The same action is stored under two keys; miui.focus.action_1 must match the action
            // name referenced in the JSON below.
            val platformActionsBundle = Bundle().apply {
                putParcelable("miui.focus.action_1", plusActionNative)
                putParcelable("action_done", plusActionNative)
            }

            // "Swipe to Dismiss" delete intent
            val dismissIntent = Intent(reactContext, FocusNotificationReceiver::class.java).apply {
                action = ACTION_DISMISSED
            }
            // Fires when the user removes the notification, so that FocusNotificationReceiver can
            // set the suppression flag.
            val dismissPendingIntent = PendingIntent.getBroadcast(
                reactContext,
                2,
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Build HyperOS Capsule JSON parameters
            val paramIsland = JSONObject().apply {
                put("islandProperty", 0)
                put("islandOrder", false)
                put("islandTimeout", 12 * 60 * 60) // 12 hours
                // The colour chosen above, which also colours the progress fill and the
                // notification accent.
                put("highlightColor", highlightColor)
                
                // Big island display mapping to "miui.focus.pic_icon" bound to the app icon
                put("bigIslandArea", JSONObject().apply {
                    put("imageTextInfoLeft", JSONObject().apply {
                        put("type", 1)
                        put("picInfo", JSONObject().apply {
                            put("type", 1)
                            // The pic value is a key into the pics bundle built below, not image
                            // data.
                            put("pic", "miui.focus.pic_icon")
                        })
                    })
                    put("progressTextInfo", JSONObject().apply {
                        put("type", 1)
                        put("progressInfo", JSONObject().apply {
                            put("type", 1)
                            // Uses the capped value, so progress never passes the max of 100.
                            put("progress", progressValue)
                            put("current", progressValue)
                            put("max", 100)
                            put("colorReach", highlightColor)
                            put("colorUnReach", "#334155")
                            put("isCCW", false)
                        })
                    })
                })

                // Small island display mapping to "miui.focus.pic_small" bound to the app icon
                put("smallIslandArea", JSONObject().apply {
                    put("picInfo", JSONObject().apply {
                        put("type", 1)
                        put("pic", "miui.focus.pic_small")
                    })
                })
            }

            // Expanded display mapping details & interactive quick actions button
            val paramV2 = JSONObject().apply {
                put("protocol", 1)
                put("business", "custom")
                put("updatable", true)
                put("enableFloat", false) // Do not force alert pop-ups
                put("islandFirstFloat", false)
                put("isShowNotification", true)
                // The formatted amount is repeated in ticker, aodTitle and the base title.
                put("ticker", amountTitle)
                put("aodTitle", amountTitle)

                put("baseInfo", JSONObject().apply {
                    put("type", 1)
                    put("title", amountTitle)
                    put("content", subText)
                })

                // hintInfo and actions carry identical button definitions, so a change to one
                // should be copied to the other. Their action and icon names resolve through the
                // actions and pics bundles.
                put("hintInfo", JSONObject().apply {
                    put("type", 1)
                    put("actionInfo", JSONObject().apply {
                        put("type", 2) // Interactive button
                        put("action", "miui.focus.action_1")
                        put("actionTitle", "+ Expense")
                        put("actionBgColor", "#f97316")
                        put("actionBgColorDark", "#ea580c")
                        put("actionTitleColor", "#ffffff")
                        put("actionTitleColorDark", "#ffffff")
                        put("actionIcon", "miui.focus.pic_action") // Custom drawn plus sign bitmap
                        put("actionIconDark", "miui.focus.pic_action")
                        // Same deep link as the one in addExpenseIntent.
                        put("actionIntent", "glacier://record?action=new_expense")
                        put("actionIntentType", 1)
                        put("clickWithCollapse", true)
                    })
                })

                put("actions", JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", 2)
                        put("action", "miui.focus.action_1")
                        put("actionTitle", "+ Expense")
                        put("actionBgColor", "#f97316")
                        put("actionBgColorDark", "#ea580c")
                        put("actionTitleColor", "#ffffff")
                        put("actionTitleColorDark", "#ffffff")
                        put("actionIcon", "miui.focus.pic_action")
                        put("actionIconDark", "miui.focus.pic_action")
                        put("actionIntent", "glacier://record?action=new_expense")
                        put("actionIntentType", 1)
                        put("clickWithCollapse", true)
                    })
                })

                // The island parameters are nested inside param_v2, and the whole tree is
                // serialised to a single string in the extras.
                put("param_island", paramIsland)
            }

            val focusRoot = JSONObject().apply {
                put("param_v2", paramV2)
            }

            // Prepare Native Extra Bundles
            val platformPicsBundle = Bundle().apply {
                putParcelable("miui.focus.pic_small", appIcon)
                putParcelable("miui.focus.pic_icon", appIcon)
                putParcelable("miui.focus.pic_action", plusIcon)
            }

            val platformExtras = Bundle().apply {
                putString("miui.focus.param", focusRoot.toString())
                putBoolean("miui.focus.isFocus", true)
                putBoolean("miui.focus.enable", true)
                putBundle("miui.focus.pics", platformPicsBundle)
                putBundle("miui.focus.actions", platformActionsBundle)
            }

            // Build Backwards-Compatible Notification & Native Focus
            val builder = NotificationCompat.Builder(reactContext, CHANNEL_ID)
                .setSmallIcon(reactContext.applicationInfo.icon)
                .setContentTitle(amountTitle)
                .setContentText(subText)
                .setColor(Color.parseColor(highlightColor))
                .setOngoing(true)
                .setAutoCancel(false)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(mainPendingIntent)
                .setDeleteIntent(dismissPendingIntent) // Hook swipe to dismiss
                .addAction(plusActionCompat) // Quick action button
                .addExtras(platformExtras)

            // Without a budget no progress bar is set, so only the title and subtitle show.
            if (budgetAmount > 0) {
                // Progress toward the daily budget
                builder.setProgress(100, progressValue, false)
            }

            // The same ID on every call updates the existing notification in place, and
            // setOnlyAlertOnce keeps those updates quiet.
            manager.notify(NOTIFICATION_ID, builder.build())
            promise.resolve(true)
        } catch (e: Exception) {
            // Any exception from building or posting rejects with this code and the exception
            // message.
            promise.reject("FOCUS_NOTIFICATION_ERROR", e.message, e)
        }
    }

    /**
     * Cancels the notification and sets the suppression flag. The flag is honoured only while the
     * app is in the background, until onHostResume or resetDismissal clears it.
     */
    @ReactMethod
    fun dismissDailySpendCounter(promise: Promise) {
        try {
            val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)

            // Keep it hidden until the app is opened again
            reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_IS_DISMISSED, true).apply()

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("DISMISS_ERROR", e.message, e)
        }
    }

    /**
     * Bridge version of the private check; calling it while the app is in the foreground also
     * clears the stored flag.
     */
    @ReactMethod
    fun isDismissedSuppressed(promise: Promise) {
        promise.resolve(isDismissedSuppressed())
    }

    @ReactMethod
    fun resetDismissal(promise: Promise) {
        // Clears the flag unconditionally, unlike the private check, which clears it only in the
        // foreground. apply writes to disk in the background, but later reads see the new value at
        // once.
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_IS_DISMISSED, false).apply()
        promise.resolve(true)
    }
}
