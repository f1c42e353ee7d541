/*
 * Exercises the daily spend counter that FocusNotificationModule posts as an ongoing notification.
 * Each call goes through a TestPromise and waits for its value, and counter() reads whatever is
 * currently posted under id 9001. The tests trace how spent, count and budget become the title,
 * text, progress and highlight color. They also check that a dismissal, whether made through the
 * module or by swiping the notification away, suppresses the counter while the activity is paused,
 * until resetDismissal clears it.
 */
package com.quavetia.glacier

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusNotificationTest {
    /**
     * Launching when the test class is built makes the module exist, and the controller is kept so
     * a test can pause the activity.
     */
    private val activity = launch()

    private val focus: FocusNotificationModule = module("FocusNotificationModule")

    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs a module call with a fresh promise and returns the value it resolved with, blocking
     * until it settles.
     */
    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await().value

    private fun show(spent: Double, count: Int, budget: Double) =
        call { focus.showDailySpendCounter(spent, "RM", count, budget, it) }

    private fun counter(): Notification? = shadowOf(manager).getNotification(9001)

    /**
     * The highlight color sits inside a JSON string stored in the notification extras, under
     * param_v2 and then param_island.
     */
    private fun highlight(notification: Notification) =
        JSONObject(notification.extras.getString("miui.focus.param")!!)
            .getJSONObject("param_v2").getJSONObject("param_island").getString("highlightColor")

    @Test
    fun showsTheDailySpendCounter() {
        // show resolves true when the counter was posted.
        assertEquals(true, show(75.0, 3, 100.0))
        val shown = counter()!!
        assertEquals("RM75.00", shown.extras.getString(Notification.EXTRA_TITLE))
        // 75 spent of a 100 budget gives 75%, and the title formats the amount with two decimals.
        assertEquals("3 tx • 75% spent", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(75, shown.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals(Color.parseColor("#f59e0b"), shown.color)
        assertEquals("#f59e0b", highlight(shown))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(shown.extras.getBoolean("miui.focus.isFocus"))
        val expense = shown.actions.single()
        assertEquals("+ Expense", expense.title)
        assertEquals("glacier://record?action=new_expense", shadowOf(expense.actionIntent).savedIntent.dataString)

        // 120 of 100 reads as 120% in the text, but the progress bar stops at its maximum of 100
        // and the color changes.
        show(120.0, 1, 100.0)
        assertEquals("1 tx • 120% spent", counter()!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(100, counter()!!.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("#ef4444", highlight(counter()!!))

        // Zero transactions replace the count line with a fixed message, and a budget of 0 leaves
        // a progress maximum of 0.
        show(0.0, 0, 0.0)
        assertEquals("No expenses logged", counter()!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("#3b82f6", highlight(counter()!!))
        assertEquals(0, counter()!!.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    }

    @Test
    fun dismissingSuppressesTheCounterWhileTheAppIsAway() {
        show(10.0, 1, 0.0)
        // The dismissal holds only while the app is away, hence the pause before dismissing.
        activity.pause()
        assertEquals(true, call { focus.dismissDailySpendCounter(it) })
        assertNull(counter())
        assertEquals(true, call { focus.isDismissedSuppressed(it) })
        // While suppressed, show resolves false instead of posting.
        assertEquals(false, show(10.0, 1, 0.0))

        assertEquals(true, call { focus.resetDismissal(it) })
        assertEquals(false, call { focus.isDismissedSuppressed(it) })
        assertEquals(true, show(10.0, 1, 0.0))
    }

    @Test
    fun swipingTheCounterAwaySetsTheDismissal() {
        show(10.0, 1, 0.0)
        activity.pause()
        // Sending the deleteIntent stands in for the user swiping the counter away.
        counter()!!.deleteIntent.send()
        // Idling the main looper delivers that broadcast before the flag is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, call { focus.isDismissedSuppressed(it) })
    }
}
