/*
 * Covers NotificationListenerModule together with GlacierNotificationListenerService.
 * Notifications posted to the service, or simulated through a broadcast or a module call, are
 * parsed into pending expenses. Each pending item also gets a notification of its own whose
 * actions and deep link depend on the category cache. Other tests check filtering and
 * deduplication, the tray scan on connect, stored settings and logs, the installed app list, and
 * the listener permission and rebind calls. The service keeps static connection state, which is
 * reset after each test.
 */
package com.quavetia.glacier

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {

    private val listener: NotificationListenerModule
        get() = module("NotificationListenerModule")

    private val manager: NotificationManager
        get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs a module call with a fresh promise, waits, and returns its value.
     */
    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await().value

    private fun pending() = call { listener.getPendingNotifications(it) } as WritableNativeArray

    /**
     * Turns a resolved array of strings into a Kotlin list, keeping its order.
     */
    private fun strings(block: (TestPromise) -> Unit) = (call(block) as WritableNativeArray).let { array ->
        (0 until array.size()).map { array.getString(it) }
    }

    private fun service() = Robolectric.buildService(GlacierNotificationListenerService::class.java).create().get()

    /**
     * Builds a posted notification with a fixed title, from a package and id that default to a
     * bank app and 1, with a post time of 1000.
     */
    private fun sbn(text: String, pkg: String = "my.rytbank.app", id: Int = 1): StatusBarNotification {
        val notification = Notification.Builder(app, "bank").setContentTitle("Ryt Bank").setContentText(text).build()
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, 1_000L)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The service keeps its connection flag and instance in static fields, so clearing them stops
     * one test's service from leaking into the next.
     */
    @After
    fun disconnect() {
        GlacierNotificationListenerService.isListenerConnected = false
        GlacierNotificationListenerService.activeServiceInstance = null
    }

    @Test
    fun aPostedBankNotificationBecomesAPendingExpense() {
        // The cache maps a merchant name to its category, which is what enables Quick Add for that
        // merchant.
        call { listener.updateMerchantCategoryCache("""{"Example Cafe":{"categoryId":"food","categoryName":"Food"}}""", it) }
        // RM20.00 in the text becomes amount 20.0 with currency MYR, and the merchant is the name
        // after "at".
        service().onNotificationPosted(sbn("You spent RM20.00 at Example Cafe on 12/01"))

        val item = pending().getMap(0)!!
        assertEquals(1, pending().size())
        assertEquals(20.0, item.getDouble("amount"), 0.0)
        assertEquals("MYR", item.getString("currency"))
        assertEquals("Example Cafe", item.getString("merchantName"))
        assertEquals("Ryt Bank", item.getString("appName"))
        assertEquals("food", item.getString("matchedCategoryId"))
        assertEquals("card", item.getString("matchedPaymentMethodId"))
        assertTrue(item.getBoolean("canQuickAdd"))
        assertTrue((call { listener.getNotificationLogs(it) } as WritableNativeArray).getMap(0)!!.getBoolean("matched"))

        // Exactly one notification is posted for the new pending item, and its title joins the app
        // name with the currency and amount.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Ryt Bank: MYR 20.00", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Expense at Example Cafe", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("⚡ Quick Add", "Review & Add", "Dismiss"), posted.actions.map { it.title.toString() })
        val review = shadowOf(posted.contentIntent).savedIntent
        // Tapping the notification opens MainActivity with a review deep link that carries the
        // pending item's id.
        assertEquals("glacier://pending/review?id=${item.getString("id")}", review.dataString)
        assertEquals(MainActivity::class.java.name, review.component!!.className)
    }

    @Test
    fun noPendingItemForIncomingPromotionalSelfIgnoredDisabledOrRepeated() {
        val service = service()
        // Each of these four is filtered for a different reason: money coming in, a promotional
        // balance nudge, a transfer to a stored self name, and an ignored package.
        service.onNotificationPosted(sbn("RM50.00 transferred to you by Ali"))
        service.onNotificationPosted(sbn("Your balance is low. Why not cash in RM50.00 now?"))
        call { listener.setSelfTransferNames("""["Ahmad Ali"]""", it) }
        // The stored name matches the start of the recipient here, and that is enough to treat it
        // as a self transfer.
        service.onNotificationPosted(sbn("You transferred RM100.00 to Ahmad Ali bin Abu."))
        call { listener.addIgnoredPackage("com.shop.app", it) }
        service.onNotificationPosted(sbn("You spent RM9.00 at Shop", pkg = "com.shop.app"))
        assertEquals(0, pending().size())

        service.onNotificationPosted(sbn("You spent RM20.00 at Example Cafe"))
        // The same text under another notification id is treated as a repeat, so the count stays
        // at 1.
        service.onNotificationPosted(sbn("You spent RM20.00 at Example Cafe", id = 2))
        assertEquals(1, pending().size())
        // Without a cached category there is no Quick Add.
        assertEquals(listOf("Review & Add", "Dismiss"), shadowOf(manager).allNotifications.single().actions.map { it.title.toString() })

        // With the service disabled, new posts add nothing.
        call { listener.setServiceEnabled(false, it) }
        service.onNotificationPosted(sbn("You spent RM30.00 at Other Cafe"))
        assertEquals(1, pending().size())
    }

    @Test
    fun scanningTheTrayCountsNewItems() {
        val service = service()
        shadowOf(service).addActiveNotification(sbn("You spent RM12.00 at Kopi Corner"))
        // Connecting scans the notifications already in the tray.
        service.onListenerConnected()
        assertEquals(1, pending().size())

        shadowOf(service).addActiveNotification(sbn("You spent RM7.00 at Roti Shop", id = 2))
        // The first one is within its 15 minutes, so only the second is new.
        assertEquals(1, call { listener.scanActiveNotifications(it) })
        assertEquals(2, pending().size())
        // After onListenerConnected the module reports the service as connected.
        assertEquals(true, call { listener.isServiceConnected(it) })

        // Sixteen minutes on, a reconnect scans the same two again: they are not new.
        val prefs = app.getSharedPreferences(GlacierNotificationListenerService.PREFS_NAME, Context.MODE_PRIVATE)
        // Every last-seen timestamp is moved back 16 minutes, that is 960000 ms, which is past the
        // 15-minute window.
        val keys = prefs.all.keys.filter { it.startsWith(GlacierNotificationListenerService.KEY_LAST_SEEN_PREFIX) }
        prefs.edit().apply { keys.forEach { putLong(it, System.currentTimeMillis() - 16 * 60 * 1000) } }.apply()
        service.onListenerConnected()
        assertEquals(2, pending().size())
    }

    @Test
    fun receiverSimulatesAndDismisses() {
        // setPackage makes the broadcast explicit, so it reaches only this app's receiver.
        app.sendBroadcast(Intent(GlacierNotificationListenerService.ACTION_SIMULATE).setPackage(app.packageName)
            .putExtra("title", "Ryt Bank").putExtra("text", "You spent RM5.00 at Kedai Runcit"))
        // Idling the main looper delivers the broadcast before the pending list is read.
        idle()
        assertEquals("Kedai Runcit", pending().getMap(0)!!.getString("merchantName"))

        // The Dismiss action removes both the pending item and its notification.
        shadowOf(manager).allNotifications.single().actions.single { it.title == "Dismiss" }.actionIntent.send()
        idle()
        assertEquals(0, pending().size())
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun pendingListGetRemoveClear() {
        // Each simulated notification posts its own pending notification, so two calls give two.
        assertEquals(true, call { listener.simulateNotification("my.rytbank.app", "Ryt Bank", "You spent RM1.00 at A Shop", it) })
        call { listener.simulateNotification("my.rytbank.app", "Ryt Bank", "You spent RM2.00 at B Shop", it) }
        assertEquals(2, shadowOf(manager).allNotifications.size)
        val first = pending().getMap(0)!!.getString("id")!!

        // Removing an item also cancels its notification, taking the count from 2 to 1.
        call { listener.removePendingNotification(first, it) }
        assertEquals("B Shop", pending().getMap(0)!!.getString("merchantName"))
        assertEquals(1, pending().size())
        assertEquals(1, shadowOf(manager).allNotifications.size)

        call { listener.clearAllPendingNotifications(it) }
        assertEquals(0, pending().size())
    }

    @Test
    fun storedSettingsAndLogs() {
        // The service is enabled by default.
        assertEquals(true, call { listener.isServiceEnabled(it) })
        call { listener.setServiceEnabled(false, it) }
        assertEquals(false, call { listener.isServiceEnabled(it) })

        call { listener.setEnabledPackages("""["my.rytbank.app"]""", it) }
        assertEquals(listOf("my.rytbank.app"), strings { listener.getEnabledPackages(it) })
        call { listener.setSelfTransferNames("""["Ahmad Ali"]""", it) }
        assertEquals(listOf("Ahmad Ali"), strings { listener.getSelfTransferNames(it) })

        call { listener.setIgnoredPackages("""["com.a"]""", it) }
        // The added name is trimmed, a duplicate is ignored, and insertion order is kept, which
        // gives com.a and then com.b.
        call { listener.addIgnoredPackage(" com.b ", it) }
        call { listener.addIgnoredPackage("com.a", it) }
        assertEquals(listOf("com.a", "com.b"), strings { listener.getIgnoredPackages(it) })
        call { listener.removeIgnoredPackage("com.a", it) }
        assertEquals(listOf("com.b"), strings { listener.getIgnoredPackages(it) })

        // An unmatched notification that looks financial is logged too.
        call { listener.simulateNotification("my.rytbank.app", "Ryt Bank", "Payment successful", it) }
        val log = (call { listener.getNotificationLogs(it) } as WritableNativeArray).getMap(0)!!
        assertFalse(log.getBoolean("matched"))
        // An unmatched log entry has no amount key at all.
        assertFalse(log.hasKey("amount"))
        call { listener.clearNotificationLogs(it) }
        assertEquals(0, (call { listener.getNotificationLogs(it) } as WritableNativeArray).size())
    }

    @Test
    fun installedAppsSortedByLabelWithoutThisApp() {
        fun app(pkg: String, label: String) = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            nonLocalizedLabel = label
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, app("com.zeta", "Zeta Bank"))
        // A case-sensitive sort would put "Zeta Bank" before "alpha Wallet", because uppercase Z
        // comes before lowercase a, so this order shows the labels are compared ignoring case.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, app("com.alpha", "alpha Wallet"))
        val apps = call { listener.getInstalledApps(it) } as WritableNativeArray
        val listed = (0 until apps.size()).map { apps.getMap(it)!!.getString("packageName") }
        assertEquals(listOf("com.alpha", "com.zeta"), listed)
    }

    @Test
    fun permissionBindingAndSettings() {
        // With no listener enabled in secure settings, permission is false and no rebind has been
        // requested.
        assertEquals(false, call { listener.isPermissionGranted(it) })
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount())
        val component = ComponentName(app, GlacierNotificationListenerService::class.java)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component.flattenToString())
        assertEquals(true, call { listener.isPermissionGranted(it) })
        // When permission is granted, that one check requests rebinding twice.
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount())

        assertEquals(false, call { listener.isServiceConnected(it) })
        // rebindService adds one more request and leaves the service component enabled.
        assertEquals(true, call { listener.rebindService(it) })
        assertEquals(3, ShadowNotificationListenerService.getRebindRequestCount())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(component))

        // Opens the listener detail settings screen for this app's own service component.
        assertEquals(true, call { listener.openPermissionSettings(it) })
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, settings.action)
        assertEquals(component.flattenToString(), settings.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME))
    }
}
