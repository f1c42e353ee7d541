/*
 * Drives the app's activities under Robolectric. It checks that launching reaches MainActivity
 * with all four native modules registered by name. It also covers that resuming clears the stored
 * focus dismissal, that a new intent replaces the activity's intent, and that back finishes the
 * activity. The share tests build ShareReceiverActivity from a share intent, require it to finish
 * at once, and inspect the intent it forwards to MainActivity.
 */
package com.quavetia.glacier

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHostTest {

    @Test
    fun startsFromLauncherWithTheFourModulesByName() {
        val activity = launch().get()
        assertTrue(activity is MainActivity)
        val context = app.reactHost.currentReactContext!!
        // The four names span both packages, so a registration missing from either package fails
        // this loop.
        for (name in listOf("FocusNotificationModule", "NotificationListenerModule", "PdfRendererModule", "LiteRTModule")) {
            assertEquals(name, context.getNativeModule(name)!!.getName())
        }
    }

    @Test
    fun resumingTheActivityClearsTheFocusDismissal() {
        // Pausing first makes the later resume a real transition that runs the activity's resume
        // handling.
        val controller = launch().pause()
        val prefs = app.getSharedPreferences(FocusNotificationModule.PREFS_NAME, Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once, so the flag is true before resume runs.
        prefs.edit().putBoolean(FocusNotificationModule.KEY_IS_DISMISSED, true).apply()
        controller.resume()
        // The fallback is true, so this passes only if resume explicitly stored false.
        assertFalse(prefs.getBoolean(FocusNotificationModule.KEY_IS_DISMISSED, true))
    }

    @Test
    fun aNewIntentBecomesTheActivityIntent() {
        val controller = launch()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("glacier://record?action=new_expense"))
        controller.newIntent(link)
        // assertSame requires the very intent object passed in, not an equal copy.
        assertSame(link, controller.get().intent)
    }

    @Test
    fun backPressFinishesMainActivity() {
        val activity = launch().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * nextStartedActivity is null when the receiver started nothing, hence the nullable return.
     */
    private fun share(intent: Intent): Intent? {
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Collects the URI of every ClipData item, in item order.
     */
    private fun uris(clip: ClipData) = (0 until clip.itemCount).map { clip.getItemAt(it).uri }

    @Test
    fun shareForwardsStreamsToMainActivity() {
        val pdf = Uri.parse("content://bank/statement.pdf")
        // A single stream shared with read permission granted.
        val single = share(Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, pdf).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))!!
        assertEquals(MainActivity::class.java.name, single.component!!.className)
        assertEquals(Intent.ACTION_SEND, single.action)
        assertEquals("application/pdf", single.type)
        assertEquals(listOf(pdf), uris(single.clipData!!))
        // Only these four bits are compared, so the forwarded intent may carry other flags as
        // well.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(flags, single.flags and flags)

        val images = arrayListOf(Uri.parse("content://a/1.png"), Uri.parse("content://a/2.png"))
        val several = share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images))!!
        assertEquals(images, uris(several.clipData!!))
        // The incoming intent had no grant flag, and none is added on the way through.
        assertEquals(0, several.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val clip = ClipData.newRawUri("given", Uri.parse("content://a/3.png"))
        // An intent that already carries ClipData but no EXTRA_STREAM still has its URIs
        // forwarded.
        val given = share(Intent(Intent.ACTION_SEND).apply { clipData = clip })!!
        assertEquals(listOf(Uri.parse("content://a/3.png")), uris(given.clipData!!))
    }

    @Test
    fun shareWithoutStreamStillForwardsAndFinishes() {
        // With no stream at all, the share is still forwarded and its text extra passes through
        // unchanged.
        val forwarded = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "RM5"))
        assertEquals(MainActivity::class.java.name, forwarded!!.component!!.className)
        assertEquals("RM5", forwarded.getStringExtra(Intent.EXTRA_TEXT))
    }
}
