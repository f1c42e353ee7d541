/*
 * Turns payment notifications posted by other apps into pending expense items kept in shared
 * preferences, and posts an alert for each so the user can review, quick-add or dismiss it. The
 * live callback, and a rescan of already-shown notifications on connect, pull the title and body
 * out of the notification extras and pass them to processNotification. That method filters
 * packages, runs parseNotification's ordered pattern stages to find amount, currency and merchant,
 * logs, drops self-transfers and repeats, attaches any cached category, stores the item and shows
 * the alert. State is JSON text in one preferences file, plus two companion fields that track the
 * connected instance.
 */
package com.quavetia.glacier

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

/**
 * The system binds this listener; the instance is needed only so scanActiveNotifications can read
 * activeNotifications through activeServiceInstance, while every other step runs on companion
 * functions.
 */
class GlacierNotificationListenerService : NotificationListenerService() {

    /**
     * Result of a successful parse: amount is above zero, currency is one of resolveCurrency's
     * codes, merchantName is cleaned and non-blank, and paymentMethodHint is "card", "ewallet" or
     * null.
     */
    data class ParsedNotification(
        val amount: Double,
        val currency: String,
        val merchantName: String,
        val appName: String,
        val paymentMethodHint: String?
    )

    companion object {
        /**
         * Every key below lives in the file named PREFS_NAME. The pending list, log, self-name
         * list and ignored list are JSON arrays, and the merchant cache is a JSON object keyed by
         * merchant name. A missing KEY_SERVICE_ENABLED reads as true, so detection stays on until
         * false is stored.
         */
        const val PREFS_NAME = "glacier_pending_notifications_prefs"
        const val KEY_SERVICE_ENABLED = "notification_listener_enabled"
        const val KEY_PENDING_LIST = "pending_notifications_json"
        const val KEY_ENABLED_PACKAGES = "enabled_packages_json"
        const val KEY_IGNORED_PACKAGES = "ignored_packages_json"
        /**
         * processNotification appends package, amount and merchant to this prefix, giving one long
         * timestamp per distinct combination.
         */
        const val KEY_LAST_SEEN_PREFIX = "last_seen_tx_"
        const val KEY_NOTIFICATION_LOGS = "notification_history_logs_json"
        const val KEY_MERCHANT_CACHE = "merchant_category_cache_json"
        const val KEY_SELF_NAMES = "self_transfer_names_json"
        /**
         * saveNotificationLog keeps the new entry plus at most 499 older ones.
         */
        const val MAX_NOTIFICATION_LOGS = 500
        /**
         * ensureNotificationChannel creates this channel with high importance on first use on
         * Android 8.0 and later.
         */
        const val CHANNEL_ID = "glacier_detected_tx_channel"
        const val CHANNEL_NAME = "Detected Transactions"
        /**
         * Set on the dismiss broadcast, which carries the pending id and the alert's notification
         * id under the two extras below.
         */
        const val ACTION_DISMISS = "com.quavetia.glacier.NOTIFICATION_ACTION_DISMISS"
        const val ACTION_SIMULATE = "com.quavetia.glacier.SIMULATE_NOTIFICATION"
        const val EXTRA_PENDING_ID = "extra_pending_id"
        const val EXTRA_NOTIFICATION_ID = "extra_notification_id"

        /**
         * Set in onListenerConnected and cleared in onListenerDisconnected; while true,
         * ensureServiceBound does nothing. Volatile, so a write from the service callbacks is
         * visible to calls on other threads.
         */
        @Volatile
        var isListenerConnected = false

        /**
         * The connected listener or null; onListenerDisconnected clears it only while it still
         * points at the disconnecting instance, so a newer one is kept.
         */
        @Volatile
        var activeServiceInstance: GlacierNotificationListenerService? = null

        /**
         * While not connected, this requests a rebind and then runs rebindService, which requests
         * again and also toggles the component. Each step catches its own exception, so one
         * failure does not stop the next and nothing reaches the caller.
         */
        fun ensureServiceBound(context: Context) {
            if (isListenerConnected) return
            try {
                NotificationListenerService.requestRebind(ComponentName(context, GlacierNotificationListenerService::class.java))
                Log.i("GlacierNotification", "ensureServiceBound: requestRebind requested")
            } catch (e: Exception) {
                Log.e("GlacierNotification", "ensureServiceBound requestRebind failed", e)
            }
            rebindService(context)
        }

        /**
         * Two separate attempts to get the listener bound again: a rebind request and a
         * disable-then-enable of the service component. Each sits in its own try, so a failed
         * request still lets the toggle run.
         */
        fun rebindService(context: Context) {
            try {
                NotificationListenerService.requestRebind(ComponentName(context, GlacierNotificationListenerService::class.java))
                Log.i("GlacierNotification", "rebindService: requestRebind called")
            } catch (e: Exception) {
                Log.e("GlacierNotification", "rebindService requestRebind failed", e)
            }
            try {
                val component = ComponentName(context, GlacierNotificationListenerService::class.java)
                val pm = context.packageManager
                // DISABLED comes before ENABLED so the component ends up enabled; DONT_KILL_APP
                // keeps the app's process alive while its own component state changes.
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                Log.i("GlacierNotification", "rebindService: component toggled")
            } catch (e: Exception) {
                Log.e("GlacierNotification", "rebindService component toggle failed", e)
            }
        }

        /**
         * Requires a connected instance, otherwise returns 0. Returns how many new pending items
         * were created. The dedupe keeps a rescan from re-adding the same items.
         */
        fun scanActiveNotifications(context: Context): Int {
            // Without a connected instance the shown notifications cannot be read, so the scan
            // reports 0 new items.
            val service = activeServiceInstance ?: return 0
            // A throw from activeNotifications is treated the same as a null result: nothing to
            // scan.
            val activeNotifs = try { service.activeNotifications } catch (e: Exception) { null } ?: return 0
            var count = 0
            for (sbn in activeNotifs) {
                if (sbn == null) continue
                if (sbn.isOngoing) continue
                val pkgName = sbn.packageName ?: continue
                if (pkgName == context.packageName) continue
                
                if (isSelfOrSystemPackage(pkgName)) continue

                // With detection switched off every notification is skipped and the scan returns
                // 0.
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                if (!prefs.getBoolean(KEY_SERVICE_ENABLED, true)) continue
                
                if (isPackageIgnored(pkgName, prefs)) continue

                val notification = sbn.notification ?: continue
                val extras = notification.extras ?: continue

                val titleCs = extras.getCharSequence(Notification.EXTRA_TITLE)
                var title = titleCs?.toString() ?: ""

                // A non-empty expanded title replaces the normal title outright; the two are not
                // merged.
                val bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString() ?: ""
                if (bigTitle.isNotEmpty()) {
                    title = bigTitle
                }

                val textCs = extras.getCharSequence(Notification.EXTRA_TEXT)
                var text = textCs?.toString() ?: ""
                
                val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ?: ""
                val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString("\n") ?: ""
                val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString() ?: ""

                // Expanded text wins over inbox lines, and the short text is put in front only
                // when the longer form does not already contain it. Text "RM10 paid" with big text
                // "RM10 paid to Example Shop." gives just the big text; text "Payment alert" gives
                // "Payment alert", a newline, then the big text.
                if (bigText.isNotEmpty()) {
                    text = if (text.isNotEmpty() && !bigText.contains(text)) "$text\n$bigText" else bigText
                } else if (textLines.isNotEmpty()) {
                    text = if (text.isNotEmpty() && !textLines.contains(text)) "$text\n$textLines" else textLines
                }
                text = text.trim()
                // The sub text is used only when both short and expanded text are empty after
                // trimming.
                if (text.isEmpty() && subText.isNotEmpty()) {
                    text = subText
                }

                if (title.isEmpty() && text.isEmpty()) continue

                val timestamp = sbn.postTime
                // Passing the original post time lets the dedupe in processNotification drop items
                // already taken when they were first posted; only a true result adds to the count.
                val processed = processNotification(context, pkgName, title, text, timestamp)
                if (processed) count++
            }
            return count
        }

        /**
         * True for this app's package, any package whose name starts with it, and the exact names
         * in SYSTEM_EXCLUDED_PACKAGES. processNotification, parseNotification, saveNotificationLog
         * and isPackageIgnored all check it first.
         */
        fun isSelfOrSystemPackage(packageName: String): Boolean {
            if (packageName == "com.quavetia.glacier") return true
            if (packageName.startsWith("com.quavetia.glacier")) return true
            if (SYSTEM_EXCLUDED_PACKAGES.contains(packageName)) return true
            return false
        }
        val DEFAULT_SUPPORTED_PACKAGES = emptySet<String>()

        val DEFAULT_IGNORED_PACKAGES = emptySet<String>()

        /**
         * Matched by exact equality, unlike the prefix check applied to this app's own package.
         */
        val SYSTEM_EXCLUDED_PACKAGES = setOf(
            "com.quavetia.glacier",
            "android",
            "com.android.systemui"
        )

        /**
         * The dollar forms "S$", "A$", "C$", "HK$" and bare "$" appear only in the prefix list, so
         * an amount followed by "$" is not caught by the suffix pattern. Both lists are
         * non-capturing and add no group numbers.
         */
        private const val CURR_PREFIX_CHARS = "(?:RM|MYR|USD|EUR|GBP|SGD|S\\$|AUD|A\\$|CAD|C\\$|CHF|CNY|HKD|HK\\$|JPY|KRW|INR|THB|IDR|PHP|VND|\\$|€|£|¥|₹|₱|₩)"
        private const val CURR_SUFFIX_CHARS = "(?:RM|MYR|USD|EUR|GBP|SGD|AUD|CAD|CHF|CNY|HKD|JPY|KRW|INR|THB|IDR|PHP|VND|€|£|¥|₹|₱|₩)"
        /**
         * Either comma-grouped thousands or a plain digit run, each with at most two decimals:
         * "1,234.50" and "1234.5" both match. Callers strip commas before converting.
         */
        private const val AMOUNT_DIGITS = "(?:[0-9]{1,3}(?:,[0-9]{3})*(?:\\.[0-9]{1,2})?|[0-9]+(?:\\.[0-9]{1,2})?)"

        /**
         * Four groups: 1 currency and 2 amount in the prefix form, 3 amount and 4 currency in the
         * suffix form; one pair is set per match. Embedding patterns number their own groups after
         * these, so the merchant is group 5 only while nothing captures before this text. The
         * lookbehind rejects amounts glued to a letter, digit, colon or dash, and the lookaheads
         * reject times such as "$10:30" or "RM 3 pm". It has no case flag; every pattern here that
         * embeds it compiles with CASE_INSENSITIVE.
         */
        const val MONEY_REGEX = "(?:(?<![A-Za-z0-9:–\\-])($CURR_PREFIX_CHARS)\\s*($AMOUNT_DIGITS)(?!\\s*[:\\-–\\d])(?!\\s*(?:am|pm|hrs?|hours?|mins?|minutes?)\\b)|(?<![A-Za-z0-9:–\\-])($AMOUNT_DIGITS)\\s*($CURR_SUFFIX_CHARS)(?!\\w))"

        /**
         * The prefix half of MONEY_REGEX on its own, case-insensitive, so "rm20" also matches;
         * group 1 is the currency, group 2 the amount.
         */
        private val P_PREFIX_MONEY: Pattern = Pattern.compile("(?i)" + "(?<![A-Za-z0-9:–\\-])($CURR_PREFIX_CHARS)\\s*($AMOUNT_DIGITS)(?!\\s*[:\\-–\\d])(?!\\s*(?:am|pm|hrs?|hours?|mins?|minutes?)\\b)")
        /**
         * The suffix half: group 1 amount, group 2 currency. (?!\\w) rejects a code that runs into
         * a word, so "20 EURO" does not match.
         */
        private val P_SUFFIX_MONEY: Pattern = Pattern.compile("(?i)" + "(?<![A-Za-z0-9:–\\-])($AMOUNT_DIGITS)\\s*($CURR_SUFFIX_CHARS)(?!\\w)")

        /**
         * Specific dollar forms are checked before the bare "$", because "S$", "A$", "C$" and "HK$"
         * all contain "$". Any token not listed, such as "CHF" or "₹", falls back to MYR.
         */
        fun resolveCurrency(str: String): String {
            return when {
                str.contains("RM", true) || str.contains("MYR", true) -> "MYR"
                str.contains("SGD", true) || str.contains("S$", true) -> "SGD"
                str.contains("AUD", true) || str.contains("A$", true) -> "AUD"
                str.contains("CAD", true) || str.contains("C$", true) -> "CAD"
                str.contains("HKD", true) || str.contains("HK$", true) -> "HKD"
                str.contains("$") || str.contains("USD", true) -> "USD"
                str.contains("€") || str.contains("EUR", true) -> "EUR"
                str.contains("£") || str.contains("GBP", true) -> "GBP"
                str.contains("¥") || str.contains("JPY", true) -> "JPY"
                else -> "MYR"
            }
        }

        data class ExtractedMoney(val amount: Double, val currency: String)

        /**
         * Only the first prefix-form match is tried, then the first suffix-form match, so "USD 5
         * or 10 EUR" gives 5.0 USD. Example: "Paid RM 1,234.50" yields "RM" and "1,234.50", which
         * become MYR and 1234.5.
         */
        fun extractMoney(text: String): ExtractedMoney? {
            val mPrefix = P_PREFIX_MONEY.matcher(text)
            if (mPrefix.find()) {
                val c = mPrefix.group(1) ?: "MYR"
                val aStr = mPrefix.group(2)?.replace(",", "") ?: ""
                val a = aStr.toDoubleOrNull()
                // A zero amount such as "RM0.00" does not end the search; the suffix form is still
                // tried.
                if (a != null && a > 0) return ExtractedMoney(a, resolveCurrency(c))
            }
            val mSuffix = P_SUFFIX_MONEY.matcher(text)
            if (mSuffix.find()) {
                val aStr = mSuffix.group(1)?.replace(",", "") ?: ""
                val c = mSuffix.group(2) ?: "MYR"
                val a = aStr.toDoubleOrNull()
                if (a != null && a > 0) return ExtractedMoney(a, resolveCurrency(c))
            }
            return null
        }

        /**
         * Joins the two halves of a MONEY_REGEX match, using whichever currency and amount groups
         * are set. For "50.00 MYR" the groups are null, null, "50.00" and "MYR", giving 50.0 MYR.
         * A missing half, an unparsable amount, or zero or less gives null.
         */
        fun extractMoneyFromMatch(curr1: String?, amt1: String?, amt2: String?, curr2: String?): ExtractedMoney? {
            val currency = curr1 ?: curr2 ?: return null
            val amountStr = amt1 ?: amt2 ?: return null
            val cleanAmo = amountStr.replace(",", "")
            val amount = cleanAmo.toDoubleOrNull() ?: return null
            if (amount <= 0) return null
            return ExtractedMoney(amount, resolveCurrency(currency))
        }

        /**
         * With null prefs only the self/system rule applies. Stored names must equal the package
         * exactly. A missing key, or text that does not parse as a JSON array, leaves the package
         * not ignored.
         */
        fun isPackageIgnored(packageName: String, prefs: SharedPreferences? = null): Boolean {
            if (isSelfOrSystemPackage(packageName)) return true
            if (prefs == null) return false
            val raw = prefs.getString(KEY_IGNORED_PACKAGES, null) ?: return false
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    if (arr.getString(i) == packageName) return true
                }
            } catch (e: Exception) {
                // safe to ignore parsing errors
            }
            return false
        }

        /**
         * Tries the fixed table, then the installed app's label from the package manager, then the
         * bare package name when the lookup throws. getAppNameForPackage uses the same table but
         * skips the package-manager step and needs no context.
         */
        fun resolveAppName(context: Context, packageName: String): String {
            val local = when (packageName) {
                "my.rytbank.app" -> "Ryt Bank"
                "com.grabtaxi.passenger" -> "GrabPay"
                "com.maybank2u" -> "MAE by Maybank"
                "my.com.tngdigital.ewallet" -> "TNG eWallet"
                "com.google.android.gms" -> "Google Wallet"
                "com.google.android.apps.walletnfcrel" -> "Google Wallet"
                "com.maybank2u.life" -> "MAE by Maybank"
                "com.maybank2u.mbb" -> "MAE by Maybank"
                else -> null
            }
            if (local != null) return local
            return try {
                val pm = context.packageManager
                val appInfo = pm.getApplicationInfo(packageName, 0)
                pm.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                packageName
            }
        }

        /**
         * Decides only whether an unparsed notification still gets logged. Any amount from
         * extractMoney is enough; without one a listed phrase must appear. "Payment approved"
         * counts with no amount, while "payment" alone does not.
         */
        fun hasFinancialIndicators(title: String, text: String): Boolean {
            val combined = "$title $text"
            if (extractMoney(combined) != null) return true
            val combinedLower = combined.lowercase(Locale.ROOT)
            if (combinedLower.contains("duitnow") ||
                combinedLower.contains("tap to pay") ||
                combinedLower.contains("contactless payment") ||
                (combinedLower.contains("payment") && (combinedLower.contains("successful") || combinedLower.contains("approved"))) ||
                (combinedLower.contains("bayaran") && combinedLower.contains("berjaya"))
            ) return true
            return false
        }

        /**
         * Called by both the live callback and the rescan; returns true only when a new pending
         * item was stored and its alert posted. Steps run as: package filters, parse, log,
         * self-transfer check, dedupe, cache lookup, store, alert. Logging comes before the
         * self-transfer and dedupe checks, so dropped repeats and self-transfers still reach the
         * log.
         */
        fun processNotification(
            context: Context,
            packageName: String,
            title: String,
            text: String,
            postTime: Long = System.currentTimeMillis(),
            bypassDedupe: Boolean = false
        ): Boolean {
            // The callers filter the same way; repeating the check here also refuses direct calls
            // carrying this app's package.
            if (packageName == context.packageName) return false
            if (isSelfOrSystemPackage(packageName)) return false

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val resolvedAppName = resolveAppName(context, packageName)

            val parsed = parseNotification(packageName, title, text, resolvedAppName)
            // Log matched notifications and those that look financial
            if (parsed != null || hasFinancialIndicators(title, text)) {
                saveNotificationLog(prefs, packageName, title, text, postTime, parsed, resolvedAppName)
            }
            
            if (parsed == null) return false

            val selfNames = getSelfNames(prefs)
            // A match is dropped before any dedupe key is written, so no dedupe time is stored for
            // self-transfers.
            if (isSelfTransfer(parsed.merchantName, selfNames)) {
                Log.i("GlacierNotification", "[SELF-TRANSFER IGNORED] Recipient '${parsed.merchantName}' matches self account names: $selfNames")
                return false
            }

            // With bypassDedupe true, both the check and the write are skipped, so the stored time
            // stays as it was.
            if (!bypassDedupe) {
                // The key uses the Double's string form, so "RM20.00" and "RM20" both give
                // "..._20.0_..." and collide.
                val dedupeKey = "$KEY_LAST_SEEN_PREFIX${packageName}_${parsed.amount}_${parsed.merchantName}"
                // A missing key reads as 0, so the first sighting passes whenever postTime is
                // positive. Example: accepted at now = 1,000,000, which is stored; a repeat at now
                // = 1,500,000 differs by 500,000, below 900,000, and is dropped.
                val lastSeen = prefs.getLong(dedupeKey, 0L)
                val now = System.currentTimeMillis()
                // Dedupe window is 15 * 60 * 1000 = 900000 ms (15 minutes). A repeat inside the
                // window is dropped and does not refresh the stored time, so the window counts
                // from the first accepted post. A post from before the stored time, such as a
                // notification still shown when a later scan runs, was already taken.
                if (now - lastSeen < 15 * 60 * 1000 || postTime <= lastSeen) return false
                // The stored value is the processing time, not postTime, so the postTime <=
                // lastSeen test compares a post time against a processing time.
                prefs.edit().putLong(dedupeKey, now).apply()
            }

            // Lookup uses the exact cleaned merchant name. optString returns "" for a missing
            // field and takeIf turns it into null, so an empty stored value counts as absent.
            val cached = getMerchantCategoryCache(prefs).optJSONObject(parsed.merchantName)
            val categoryId = cached?.optString("categoryId")?.takeIf { it.isNotEmpty() }
            val categoryName = cached?.optString("categoryName")?.takeIf { it.isNotEmpty() }
            // Precedence is cached id, then the parse hint, then the package table; a null result
            // is stored as JSON null.
            val paymentMethodId = cached?.optString("paymentMethodId")?.takeIf { it.isNotEmpty() } ?: parsed.paymentMethodHint ?: mapPackageToPaymentMethod(packageName)

            // Quick add is offered only when the cache supplied a category; a cached payment
            // method alone is not enough.
            val canQuickAdd = !categoryId.isNullOrEmpty()

            // Milliseconds plus a random 1000–9999, so two items made in the same millisecond
            // differ unless their random parts coincide.
            val pendingId = "pending_${System.currentTimeMillis()}_${(1000..9999).random()}"
            val pendingItem = JSONObject().apply {
                put("id", pendingId)
                put("packageName", packageName)
                put("appName", parsed.appName)
                put("rawTitle", title)
                put("rawText", text)
                put("amount", parsed.amount)
                put("currency", parsed.currency)
                put("merchantName", parsed.merchantName)
                put("timestamp", postTime)
                put("matchedCategoryId", categoryId ?: JSONObject.NULL)
                put("matchedCategoryName", categoryName ?: JSONObject.NULL)
                put("matchedPaymentMethodId", paymentMethodId ?: JSONObject.NULL)
                put("canQuickAdd", canQuickAdd)
            }

            savePendingNotification(prefs, pendingItem)
            // hashCode can be negative; masking with 0x7FFFFFFF clears the sign bit, so a hash of
            // -5 becomes 2147483643. This becomes the alert id and the base for its request codes.
            showDetectedNotification(context, pendingItem, pendingId.hashCode() and 0x7FFFFFFF)
            return true
        }

        /**
         * Returns the first success of six ordered stages, or null. Each stage needs both a
         * positive amount and a non-blank cleaned merchant; one that finds only one of them falls
         * through to the next. Incoming money, promotions and security messages are rejected
         * before any stage runs.
         */
        fun parseNotification(packageName: String, title: String, text: String, resolvedAppName: String? = null): ParsedNotification? {
            if (isSelfOrSystemPackage(packageName)) return null
            if (isIncomingOrNonExpense(title, text)) return null

            val appName = resolvedAppName ?: getAppNameForPackage(packageName)

            // Joining title and text with a space lets a phrase split across them still match.
            val combinedText = "$title $text"
            
            val hasCardEntry = combinedText.contains("card", true) ||
                               combinedText.contains("visa", true) ||
                               combinedText.contains("mastercard", true) ||
                               combinedText.contains("debit", true) ||
                               combinedText.contains("credit", true) ||
                               combinedText.contains("••••") ||
                               combinedText.contains("tap to pay", true) ||
                               combinedText.contains("contactless", true)

            val hasEwalletEntry = combinedText.contains("qr", true) ||
                                  combinedText.contains("duitnow", true) ||
                                  combinedText.contains("ewallet", true) ||
                                  combinedText.contains("wallet", true)

            var paymentMethodHint: String? = null
            // Card words beat wallet words, and both beat the package table; "Paid by QR with
            // debit card" gives "card".
            if (hasCardEntry) {
                paymentMethodHint = "card"
            } else if (hasEwalletEntry) {
                paymentMethodHint = "ewallet"
            } else {
                paymentMethodHint = mapPackageToPaymentMethod(packageName)
            }

            // Helper: a merchant candidate must be non-blank
            fun isValidMerchantCandidate(merchant: String?): Boolean {
                return !merchant.isNullOrBlank()
            }

            // Helper: detect card / tap-to-pay hints in the body, or tap-to-pay in the title
            fun containsMerchantHint(title: String, text: String): Boolean {
                if (text.contains("••••")) return true
                if (Regex("(?i)\\b(?:card|visa|mastercard|amex|debit|credit|tap\\s+to\\s+pay|contactless)\\b").containsMatchIn(text)) return true
                if (Regex("(?i)\\b(?:tap\\s+to\\s+pay|contactless)\\b").containsMatchIn(title)) return true
                return false
            }

            // 1. Title-as-Merchant Format
            val genericTitleRegex = Regex("(?i)^(?:Google Pay|Google Wallet|Apple Pay|Samsung Pay|Wallet|Payment|Payment successful|Payment Alert|Transaction|Transaction Alert|Card transaction|Alert|Notice|Glacier|Purchase|Contactless payment|Tap to pay)$")
            // A title with a masked card number, a colon, or only digits, punctuation and spaces
            // is treated as transaction detail, not a merchant name.
            val hasTxMarkers = title.contains("••••") || title.contains(":") || 
                               Regex("(?i)^[0-9,.:/\\-\\s]+$").matches(title)
            
            // Stage 1 takes the merchant from the title and the amount from the text only. Title
            // "Example Cafe" with text "RM12.50 on debit card ••••1234" gives 12.5 MYR at "Example
            // Cafe" with hint "card". A generic label blocks this stage only when it equals a
            // whole list entry.
            if (!genericTitleRegex.matches(title) && !hasTxMarkers && title.isNotBlank() && containsMerchantHint(title, text)) {
                val money = extractMoney(text)
                val merchant = cleanMerchantName(title)
                if (money != null && isValidMerchantCandidate(merchant)) {
                    return ParsedNotification(money.amount, money.currency, merchant!!, appName, paymentMethodHint)
                }
            }

            // 2. Action-first parser (e.g. "You spent RM20.00 at Example Cafe")
            val bracketActionPattern = Pattern.compile(
                "(?:(?:You(?:'ve| have)?|Anda(?: telah)?)\\s*(?:just|successfully|berjaya)?\\s*(?:spent|paid|transferred|sent|membayar|memindahkan|charged|debited)|payment(?: of)?|transfer(?: of)?|purchase(?: of)?|bayaran|pemindahan|deducted|ditolak)\\s+$MONEY_REGEX\\s+(?:to|at|kepada|for|bagi|untuk|pada)\\s+([^.\\r\\n]+?)(?:\\s+(?:on|pada|using|via|with|ref|reference|telah|berjaya|was|is|has been)\\b|[.\\r\\n]|$)",
                Pattern.CASE_INSENSITIVE
            )
            // Groups 1–4 come from MONEY_REGEX and group 5 is the merchant, since the verb
            // alternatives before it do not capture. "You spent RM20.00 at Example Cafe" gives
            // "RM", "20.00", null, null and "Example Cafe".
            val mBracket = bracketActionPattern.matcher(combinedText)
            if (mBracket.find()) {
                val curr1 = mBracket.group(1)
                val amt1 = mBracket.group(2)
                val amt2 = mBracket.group(3)
                val curr2 = mBracket.group(4)
                val merchant = cleanMerchantName(mBracket.group(5))
                val moneyFromMatch = extractMoneyFromMatch(curr1, amt1, amt2, curr2)
                if (moneyFromMatch != null && isValidMerchantCandidate(merchant)) {
                    return ParsedNotification(moneyFromMatch.amount, moneyFromMatch.currency, merchant!!, appName, paymentMethodHint)
                }
            }

            // 3. Standard Action Parser (using MONEY_REGEX)
            val actionRegexPattern = Pattern.compile(
                "(?:(?<![A-Za-z0-9:–\\-])($CURR_PREFIX_CHARS)\\s*($AMOUNT_DIGITS)(?!\\s*[:\\-–\\d])(?!\\s*(?:am|pm|hrs?|hours?|mins?|minutes?)\\b)|(?<![A-Za-z0-9:–\\-])($AMOUNT_DIGITS)\\s*($CURR_SUFFIX_CHARS)(?!\\w))" +
                "\\s+(?:has been|was|is|telah)?\\s*(?:successfully|just)?\\s*(?:paid(?: to| at| for)?|spent(?: at| on)?|sent(?: to)?|transferred(?:\\s+via\\s+[^.]+?)?\\s+to|was charged to[^.]+?at|charged at|dipindahkan kepada|dibayar kepada)" +
                "\\s+(?:to|at|kepada|for|bagi|pada)?\\s*([^.\\r\\n]+?)(?:\\s+(?:on|pada|using|via|with|ref|reference|telah|berjaya|was|is|has been)\\b|[.\\r\\n]|$)",
                Pattern.CASE_INSENSITIVE
            )
            // Stage 3 handles the amount coming before the verb. "RM15.00 paid to Example Shop on
            // 12/01" matches "paid to", and the merchant stops before " on", giving "Example
            // Shop". Its money part repeats MONEY_REGEX inline, so the group numbers are the same.
            val mAction = actionRegexPattern.matcher(combinedText)
            if (mAction.find()) {
                val curr1 = mAction.group(1)
                val amt1 = mAction.group(2)
                val amt2 = mAction.group(3)
                val curr2 = mAction.group(4)
                val merchant = cleanMerchantName(mAction.group(5))
                val moneyFromMatch = extractMoneyFromMatch(curr1, amt1, amt2, curr2)
                if (moneyFromMatch != null && isValidMerchantCandidate(merchant)) {
                    return ParsedNotification(moneyFromMatch.amount, moneyFromMatch.currency, merchant!!, appName, paymentMethodHint)
                }
            }

            // 4. DuitNow specific formats
            val duitNowPattern = Pattern.compile(
                "DuitNow\\s+QR(?:\\s+payment)?\\s+(?:of\\s+)?$MONEY_REGEX\\s+(?:to|kepada)\\s+([^.\\r\\n]+?)(?:\\s+(?:was|is|has\\s+been|telah|berjaya|using|via|with|ref|reference|on|pada)\\b|[.\\r\\n]|$)",
                Pattern.CASE_INSENSITIVE
            )
            val mDuitNow = duitNowPattern.matcher(combinedText)
            if (mDuitNow.find()) {
                val curr1 = mDuitNow.group(1)
                val amt1 = mDuitNow.group(2)
                val amt2 = mDuitNow.group(3)
                val curr2 = mDuitNow.group(4)
                val merchant = cleanMerchantName(mDuitNow.group(5))
                val moneyFromMatch = extractMoneyFromMatch(curr1, amt1, amt2, curr2)
                if (moneyFromMatch != null && isValidMerchantCandidate(merchant)) {
                    // This stage sets the hint to "ewallet", overriding whatever card or package
                    // hint was computed above.
                    return ParsedNotification(moneyFromMatch.amount, moneyFromMatch.currency, merchant!!, appName, "ewallet")
                }
            }

            // 5. Recipient fields
            val recipientPattern = Pattern.compile("(?i)(?:Recipient|Beneficiary|Merchant|Payee|To|Kepada)\\s*[:\\-]\\s*([^\\r\\n]+)")
            // Stage 5 reads a labelled field such as "Merchant: Example Store" up to the end of
            // its line, and takes the amount from anywhere in the text, so the two need not be
            // adjacent.
            val mRecip = recipientPattern.matcher(combinedText)
            if (mRecip.find()) {
                val merchant = cleanMerchantName(mRecip.group(1))
                val moneyCtx = extractMoney(combinedText)
                if (moneyCtx != null && isValidMerchantCandidate(merchant)) {
                    return ParsedNotification(moneyCtx.amount, moneyCtx.currency, merchant!!, appName, paymentMethodHint)
                }
            }

            // 6. Generic Transaction match
            val genPattern = Pattern.compile(
                "(?:(?:You(?:'ve| have)?\\s+)?(?:spent|paid|sent|transferred|bayaran|membayar)|payment of|transfer of|card transaction of)\\s+$MONEY_REGEX\\s+(?:to|at|kepada|for|bagi|untuk)\\s+([^.\\r\\n]+?)(?:\\s+(?:was|is|has\\s+been|telah|berjaya|using|via|with|ref|reference|pada|on)\\b|[.\\r\\n]|$)",
                Pattern.CASE_INSENSITIVE
            )
            // Stage 6 adds "card transaction of", makes "You" optional, and otherwise reuses verbs
            // from earlier stages.
            val mGen = genPattern.matcher(combinedText)
            if (mGen.find()) {
                val curr1 = mGen.group(1)
                val amt1 = mGen.group(2)
                val amt2 = mGen.group(3)
                val curr2 = mGen.group(4)
                val merchant = cleanMerchantName(mGen.group(5))
                val moneyFromMatch = extractMoneyFromMatch(curr1, amt1, amt2, curr2)
                if (moneyFromMatch != null && isValidMerchantCandidate(merchant)) {
                    return ParsedNotification(moneyFromMatch.amount, moneyFromMatch.currency, merchant!!, appName, paymentMethodHint)
                }
            }

            // A null here still gets logged by processNotification when hasFinancialIndicators
            // finds an amount or payment phrase.
            return null
        }

        /**
         * Steps run in order, each removing a leading word or a trailing part. "to Example Cafe
         * using card ••••1234" loses "to " and then " using card ••••1234", giving "Example Cafe".
         * Null or blank input gives null.
         */
        fun cleanMerchantName(merchant: String?): String? {
            if (merchant.isNullOrBlank()) return null
            var s = merchant.trim()
            // Strip BiDi Control / Directional Mark characters (LRM, RLM, LRE, RLE, PDF, LRO, RLO, LRI, RLI, FSI, PDI)
            s = s.replace(Regex("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]"), "")
            // Strip leading "to", "at", "kepada", "for", "bagi", "untuk"
            s = s.replace(Regex("^(?i)(?:to|at|kepada|for|bagi|untuk)\\s+"), "")
            // Strip verbs like "was successful", "has been settled" that might leak into matched group
            s = s.replace(Regex("(?i)\\s+(?:was|is|has\\s+been|telah)?\\s*(?:successful|completed|settled|berjaya).*$"), "")
            // Strip trailing references and indicators e.g. "using ...", "on 12/01...", "with...", "via..."
            s = s.replace(Regex("(?i)\\s+(?:using|via|with|ref|reference)\\s+.*$"), "")
            // Only a date-like tail after "on" or "pada" is removed: "Example Mart on 12/01"
            // becomes "Example Mart", while "Shop on Main" keeps its words. The next step needs
            // "ref" as a whole word, so "Refill Station" survives and "Example Mart Ref ID: 991"
            // becomes "Example Mart".
            s = s.replace(Regex("(?i)\\s+(?:on|pada)\\s+\\d{1,2}[/-].*$"), "")
            // Strip reference number markers: "Ref.Id:", "Ref ID:", "Reference ID:"
            s = s.replace(Regex("(?i)\\s*\\bref(?:erence)?(?:\\s*id)?(?![a-z])\\s*:?.*$"), "")
            // Strip trailing billing/balance descriptors: "• Available Credit:", "• Balance:" etc.
            s = s.replace(Regex("(?i)\\s*[•|]\\s*.*$"), "")
            // Strip trailing verification indicators like "(••••1234)", "visa mastercard mastercard••••1234"
            s = s.replace(Regex("(?i)\\s*\\(?(?:••••|\\*{3,}|\\b(?:visa|mastercard|debit|credit)(?![a-z])).*$"), "")
            // Strip trailing punctuations (dots, commas, spaces, dashes)
            s = s.replace(Regex("[.,\\-\\s]+$"), "")
            // Strip surrounding single or double quotes
            s = s.replace(Regex("^[\"']+|[\"']+$"), "")
            s = s.trim()
            // Null, rather than an empty string, marks an unusable name, and parseNotification
            // treats that as a failed stage.
            return if (s.isNotEmpty()) s else null
        }

        /**
         * Two tiers apply. Promotional and security phrases reject outright, including "otp" as a
         * standalone word, which may be followed by digits. Incoming-money patterns reject only
         * when no expense verb is present, except that "transferred to you", "paid to you" and
         * "sent to you" reject even then.
         */
        fun isIncomingOrNonExpense(title: String, text: String): Boolean {
            val combined = "$title $text".lowercase(Locale.ROOT)
            
            // Non-expense promotional or account state ads
            if (combined.contains("balance is low") ||
                combined.contains("why not cash in") ||
                combined.contains("maximise your earnings") ||
                combined.contains("earn more with your") ||
                combined.contains("interest rate") ||
                combined.contains("security alert") ||
                combined.contains("login detected") ||
                combined.contains("password changed") ||
                Regex("\\botp(?![a-z])").containsMatchIn(combined)
            ) {
                return true
            }

            val incomingPatterns = listOf(
                Regex("(?i)\\b(?:you have\\s+)?received\\s+(?:from|rm|myr|\\$|€|funds|money)(?![a-z])"),
                Regex("(?i)\\bcredited to (?:your|account)\\b"),
                Regex("(?i)\\btransferred to you\\b"),
                Regex("(?i)\\bsent to you\\b"),
                Regex("(?i)\\bpaid to you\\b"),
                Regex("(?i)\\bmoney in\\b"),
                Regex("(?i)\\bcash in\\b"),
                Regex("(?i)\\breload successful\\b"),
                Regex("(?i)\\btop[\\s-]?up successful\\b"),
                Regex("(?i)\\bsalary\\b"),
                Regex("(?i)\\bdividend\\b"),
                Regex("(?i)\\bfunds received\\b"),
                Regex("(?i)\\binward transfer\\b"),
                Regex("(?i)\\brefund of\\b"),
                Regex("(?i)\\brefund successful\\b"),
                Regex("(?i)\\bwang masuk\\b"),
                Regex("(?i)\\bdipindahkan kepada anda\\b"),
                Regex("(?i)\\bditerima daripada\\b")
            )

            val expensePatterns = Regex("(?i)\\b(?:sent|paid|spent|transferred|charged|bayaran|membayar|pemindahan|payment of|transfer of)\\b")
            val containsExpense = expensePatterns.containsMatchIn(combined)

            for (pattern in incomingPatterns) {
                if (pattern.containsMatchIn(combined)) {
                    // "You received RM50 from Example Co" has no expense verb and is rejected.
                    // "Salary payment of RM100" matches "salary" but also "payment of", so it
                    // passes as an expense. "Refund of RM10 paid to you" is rejected because of
                    // "paid to you".
                    if (!containsExpense || combined.contains("transferred to you") || combined.contains("paid to you") || combined.contains("sent to you")) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Entries are trimmed and empty ones dropped. A missing key, or text that does not parse
         * as a JSON array, gives an empty list.
         */
        fun getSelfNames(prefs: SharedPreferences): List<String> {
            val raw = prefs.getString(KEY_SELF_NAMES, "[]") ?: "[]"
            val list = mutableListOf<String>()
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val name = arr.optString(i)?.trim()
                    if (!name.isNullOrEmpty()) {
                        list.add(name)
                    }
                }
            } catch (e: Exception) {
                // Ignore parsing errors
            }
            return list
        }

        /**
         * True means the payment is to the user's own account and is dropped; an empty recipient
         * counts as self. A stored name "user" is skipped. Partial matching in either direction
         * needs both strings to have at least 3 characters; shorter ones must match exactly.
         */
        fun isSelfTransfer(recipient: String, selfNames: List<String>): Boolean {
            val rec = recipient.trim().lowercase(Locale.ROOT)
            if (rec.isEmpty()) return true

            // Check for generic self/own account terms
            if (rec.matches(Regex(".*\\b(own account|my account|self|myself)\\b.*"))) {
                // The terms must be whole words, so "selfie studio" does not match while "transfer
                // to own account" does.
                return true
            }

            // Check against explicit user input names
            for (name in selfNames) {
                val n = name.trim().lowercase(Locale.ROOT)
                if (n.isEmpty()) continue
                if (n == "user") continue
                if (rec == n) return true
                // A stored name "Example Holdings" matches recipient "Example Holdings Sdn", since
                // the lowercased recipient contains it. Recipient "exa" matches too, because the
                // name contains it and both lengths are at least 3.
                if (rec.length >= 3 && n.length >= 3) {
                    if (rec.contains(n) || n.contains(rec)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Same table as resolveAppName without the package-manager lookup; any other package is
         * returned as its own name.
         */
        fun getAppNameForPackage(packageName: String): String {
            return when (packageName) {
                "my.rytbank.app" -> "Ryt Bank"
                "com.grabtaxi.passenger" -> "GrabPay"
                "com.maybank2u" -> "MAE by Maybank"
                "my.com.tngdigital.ewallet" -> "TNG eWallet"
                "com.google.android.gms" -> "Google Wallet"
                "com.google.android.apps.walletnfcrel" -> "Google Wallet"
                "com.maybank2u.life" -> "MAE by Maybank"
                "com.maybank2u.mbb" -> "MAE by Maybank"
                else -> packageName
            }
        }

        /**
         * Prepends one entry, newest first, for matched and unmatched notifications alike; amount,
         * currency and merchant are added only when parsed is non-null. Any exception, including
         * an older entry that is not a JSON object, is logged and the write is skipped.
         */
        fun saveNotificationLog(
            prefs: SharedPreferences,
            packageName: String,
            title: String,
            text: String,
            timestamp: Long,
            parsed: ParsedNotification?,
            resolvedAppName: String? = null
        ) {
            if (isSelfOrSystemPackage(packageName)) return

            try {
                val item = JSONObject().apply {
                    put("id", "notif_log_${System.currentTimeMillis()}_${(1000..9999).random()}")
                    put("timestamp", timestamp)
                    put("packageName", packageName)
                    put("appName", parsed?.appName ?: resolvedAppName ?: getAppNameForPackage(packageName))
                    put("title", title)
                    put("text", text)
                    put("matched", parsed != null)
                    if (parsed != null) {
                        put("amount", parsed.amount)
                        put("currency", parsed.currency)
                        put("merchantName", parsed.merchantName)
                    }
                }
                val raw = prefs.getString(KEY_NOTIFICATION_LOGS, "[]")
                // Text that does not parse as a JSON array is replaced by a log holding only the
                // new entry.
                val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
                val newArr = JSONArray()
                newArr.put(item)
                // Copies at most MAX_NOTIFICATION_LOGS - 1 older entries. With 500 stored, the new
                // entry plus the first 499 are written and the oldest falls off, so the written
                // log stays at 500 or fewer.
                for (i in 0 until minOf(arr.length(), MAX_NOTIFICATION_LOGS - 1)) {
                    newArr.put(arr.getJSONObject(i))
                }
                prefs.edit().putString(KEY_NOTIFICATION_LOGS, newArr.toString()).apply()
                Log.i("GlacierNotification", "[LOGGED] $packageName: title='$title', text='$text', matched=${parsed != null}")
            } catch (e: Exception) {
                Log.e("GlacierNotification", "Failed to save notification log", e)
            }
        }

        /**
         * Every package passes unless it is self/system or on the stored ignore list.
         */
        fun isPackageAllowed(packageName: String, prefs: SharedPreferences): Boolean {
            // Allow all packages except explicitly ignored ones
            return !isPackageIgnored(packageName, prefs)
        }

        /**
         * Used in parseNotification when the text has no card or wallet words, and as the last
         * payment-method fallback in processNotification.
         */
        private fun mapPackageToPaymentMethod(pkgName: String): String? {
            return when (pkgName) {
                "my.rytbank.app" -> "card"
                "com.grabtaxi.passenger" -> "ewallet"
                "com.maybank2u" -> "card"
                "my.com.tngdigital.ewallet" -> "ewallet"
                "com.google.android.apps.walletnfcrel", "com.google.android.gms" -> "card"
                "com.maybank2u.life" -> "card"
                "com.maybank2u.mbb" -> "card"
                else -> null
            }
        }

        /**
         * A missing key or unparsable text gives an empty object, so lookups just find nothing.
         */
        private fun getMerchantCategoryCache(prefs: SharedPreferences): JSONObject {
            val raw = prefs.getString(KEY_MERCHANT_CACHE, null) ?: return JSONObject()
            return try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
        }

        /**
         * Appends at the end, so unlike the log the pending list is oldest first and has no cap
         * here. Text that does not parse as a JSON array is replaced by an array holding only this
         * item.
         */
        private fun savePendingNotification(prefs: SharedPreferences, item: JSONObject) {
            val raw = prefs.getString(KEY_PENDING_LIST, "[]")
            val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
            arr.put(item)
            prefs.edit().putString(KEY_PENDING_LIST, arr.toString()).apply()
        }

        /**
         * When the channel already exists it is left as is, so later edits to name, description or
         * importance here do not reach devices that already have it.
         */
        private fun ensureNotificationChannel(manager: NotificationManager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = manager.getNotificationChannel(CHANNEL_ID)
                if (channel == null) {
                    val newChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "Interactive notifications for detected bank and wallet expenses"
                        enableVibration(true)
                    }
                    manager.createNotificationChannel(newChannel)
                }
            }
        }

        /**
         * Tapping the body or "Review & Add" opens the review link; clearing the alert or
         * "Dismiss" sends the dismiss broadcast; "Quick Add" comes first, only when canQuickAdd is
         * true. id, appName, merchantName, amount and currency are read with throwing getters, so
         * the item must carry all of them.
         */
        private fun showDetectedNotification(context: Context, item: JSONObject, notifId: Int) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ensureNotificationChannel(manager)

            val pendingId = item.getString("id")
            val appName = item.getString("appName")
            val merchant = item.getString("merchantName")
            val amount = item.getDouble("amount")
            val currency = item.getString("currency")
            val canQuickAdd = item.optBoolean("canQuickAdd", false)

            // Two decimals, so 12.5 shows as "12.50" and the title reads "Example App: MYR 12.50".
            val amtText = String.format("%.2f", amount)
            val title = "$appName: $currency $amtText"
            val content = "Expense at $merchant"

            // Intent for tapping the body of the notification to review
            val mainIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                // The pending id travels in the link's query; review and quick add differ only in
                // the link path.
                data = Uri.parse("glacier://pending/review?id=$pendingId")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // This one PendingIntent serves both the body tap and the "Review & Add" action, under
            // request code notifId.
            val mainPendingIntent = PendingIntent.getActivity(context, notifId, mainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // Intent for the dismiss receiver
            val dismissIntent = Intent(context, GlacierNotificationActionReceiver::class.java).apply {
                action = ACTION_DISMISS
                putExtra(EXTRA_PENDING_ID, pendingId)
                putExtra(EXTRA_NOTIFICATION_ID, notifId)
            }
            // Dismiss intents of different alerts differ only in extras, which do not count when
            // the system matches PendingIntents. The request code notifId + 1 is what stops one
            // alert's dismiss from overwriting another's under FLAG_UPDATE_CURRENT; at
            // Int.MAX_VALUE the addition wraps to a negative but distinct code.
            val dismissPendingIntent = PendingIntent.getBroadcast(context, notifId + 1, dismissIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setSubText("Glacier Expense Tracker")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(mainPendingIntent)
                .setDeleteIntent(dismissPendingIntent)

            // Quick Add Action
            if (canQuickAdd) {
                val quickAddIntentMain = Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse("glacier://pending/quick-add?id=$pendingId")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                val quickAddPendingIntent = PendingIntent.getActivity(context, notifId + 2, quickAddIntentMain, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(0, "⚡ Quick Add", quickAddPendingIntent)
            }

            // Review Action
            builder.addAction(0, "Review & Add", mainPendingIntent)

            // Dismiss Action
            builder.addAction(0, "Dismiss", dismissPendingIntent)

            // A later item whose id masks to the same value replaces this alert.
            manager.notify(notifId, builder.build())
        }
    }

    /**
     * The companion fields are set before the scan because scanActiveNotifications returns 0
     * without activeServiceInstance. The scan then queues payment notifications already on screen,
     * and its exceptions are logged instead of leaving the callback.
     */
    override fun onListenerConnected() {
        super.onListenerConnected()
        isListenerConnected = true
        activeServiceInstance = this
        Log.i("GlacierNotification", "GlacierNotificationListenerService CONNECTED")
        try {
            scanActiveNotifications(this)
        } catch (e: Exception) {
            Log.e("GlacierNotification", "scanActiveNotifications failed onListenerConnected", e)
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        isListenerConnected = false
        // Identity check keeps a newer instance that connected before this disconnect arrived.
        if (activeServiceInstance === this) activeServiceInstance = null
        Log.w("GlacierNotification", "GlacierNotificationListenerService DISCONNECTED - requesting rebind")
        try {
            // A rebind is requested at once, and a failure is only logged.
            NotificationListenerService.requestRebind(ComponentName(this, GlacierNotificationListenerService::class.java))
        } catch (e: Exception) {
            Log.e("GlacierNotification", "onListenerDisconnected rebind failed", e)
        }
    }

    /**
     * Filters in the same order, and builds title and text the same way, as
     * scanActiveNotifications; the two give the same result only while kept identical.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        if (sbn == null) return

        // Ignore ongoing notifications
        if (sbn.isOngoing) return

        val pkgName = sbn.packageName ?: return
        if (pkgName == this.packageName) return

        if (isSelfOrSystemPackage(pkgName)) return

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing flag counts as enabled.
        if (!prefs.getBoolean(KEY_SERVICE_ENABLED, true)) return

        // Filter out ignored/blacklisted packages
        if (isPackageIgnored(pkgName, prefs)) return

        val notification = sbn.notification ?: return
        val extras = notification.extras ?: return

        // Extract title safely from all standard notification template fields
        val titleCs = extras.getCharSequence(Notification.EXTRA_TITLE)
        var title = titleCs?.toString() ?: ""

        // Check for BIG text and title
        val bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString() ?: ""
        if (bigTitle.isNotEmpty()) {
            title = bigTitle
        }

        // Extract text safely from all standard notification template fields
        val textCs = extras.getCharSequence(Notification.EXTRA_TEXT)
        var text = textCs?.toString() ?: ""

        // Inbox style / Big text style
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ?: ""
        val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString("\n") ?: ""
        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString() ?: ""

        // Inbox lines are used only when there is no expanded text.
        if (bigText.isNotEmpty()) {
            text = if (text.isNotEmpty() && !bigText.contains(text)) "$text\n$bigText" else bigText
        } else if (textLines.isNotEmpty()) {
            text = if (text.isNotEmpty() && !textLines.contains(text)) "$text\n$textLines" else textLines
        }
        text = text.trim()

        if (subText.isNotEmpty() && text.isEmpty()) {
            text = subText
        }

        if (title.isEmpty() && text.isEmpty()) return

        // The result is not used here; with bypassDedupe false, reposts of the same payment within
        // 15 minutes are dropped.
        processNotification(this, pkgName, title, text, sbn.postTime, bypassDedupe = false)
    }
}
