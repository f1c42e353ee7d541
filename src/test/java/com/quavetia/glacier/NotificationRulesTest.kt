/*
 * Checks the notification rules on the listener service's companion by calling them directly with
 * sample bank texts. parseNotification is tried on each way a payment is worded, while the money,
 * merchant, income and self-transfer helpers get inputs chosen to catch near misses, such as
 * keywords hidden inside longer words. Only the log test touches state: it seeds the app's shared
 * preferences with a full log before saving one entry.
 */
package com.quavetia.glacier

import android.content.Context
import com.quavetia.glacier.GlacierNotificationListenerService.Companion as Rules
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android classes the rules use, including org.json and the application's
 * SharedPreferences.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {

    /**
     * Every parse uses the same ordinary bank package name, so only the title and text decide the
     * result.
     */
    private fun parse(title: String, text: String) = Rules.parseNotification("com.some.bank", title, text)

    @Test
    fun theSixParseStages() {
        // 1. The title is the merchant when the body has a card hint.
        val titled = parse("Starbucks KLCC", "Visa ••••1234 charged RM12.50")!!
        // RM12.50 gives 12.5, the masked Visa number gives the card hint, and the title becomes
        // the merchant.
        assertEquals(listOf<Any?>(12.5, "Starbucks KLCC", "card"), listOf(titled.amount, titled.merchantName, titled.paymentMethodHint))
        // 2. Action first.
        assertEquals("Example Cafe", parse("Alert", "You spent RM20.00 at Example Cafe on 12/01")!!.merchantName)
        // 3. Amount first.
        val amountFirst = parse("Alert", "RM15.00 was paid to Kedai Runcit.")!!
        assertEquals(listOf<Any?>(15.0, "Kedai Runcit"), listOf(amountFirst.amount, amountFirst.merchantName))
        // 4. DuitNow QR, always an e-wallet payment.
        val duitNow = parse("Alert", "DuitNow QR RM8.00 to Nasi Lemak Stall")!!
        assertEquals(listOf<Any?>("Nasi Lemak Stall", "ewallet"), listOf(duitNow.merchantName, duitNow.paymentMethodHint))
        // 5. A recipient field, with the amount anywhere.
        val recipient = parse("Transfer successful", "Recipient: Ali Bin Abu\nAmount: RM50.00")!!
        assertEquals(listOf<Any?>(50.0, "Ali Bin Abu"), listOf(recipient.amount, recipient.merchantName))
        // 6. A generic transaction.
        assertEquals("Shell Station", parse("Card transaction", "Card transaction of USD30.00 at Shell Station.")!!.merchantName)

        assertNull(parse("Reminder", "Your statement is ready"))
        // The same text that parses above gives null when it comes from the android package.
        assertNull(Rules.parseNotification("android", "Alert", "You spent RM20.00 at Example Cafe"))
    }

    @Test
    fun moneyFormatsAndCurrencies() {
        fun money(text: String) = Rules.extractMoney(text)?.let { it.amount to it.currency }
        assertEquals(1234.5 to "MYR", money("Paid RM1,234.50 today"))
        assertEquals(25.0 to "USD", money("Charged 25.00 USD"))
        assertEquals(10.0 to "SGD", money("S$10 spent"))
        assertEquals(5.0 to "EUR", money("€5 spent"))
        // An unrecognised currency code still gives the amount, with MYR as the currency.
        assertEquals(3.0 to "MYR", money("CHF 3 spent"))
        // A zero amount is passed over and the next amount, 7 MYR, is taken.
        assertEquals(7.0 to "MYR", money("RM0 then 7 MYR"))
        // The last three cases expect no money: an RM figure followed by a colon, a bare number,
        // and a digit joined to a letter.
        assertNull(money("Meet at RM10:30"))
        assertNull(money("Open 5 pm"))
        assertNull(money("Order A5 shipped"))
    }

    @Test
    fun merchantCleaning() {
        // cleanMerchantName is expected to cut payment tails, reference numbers, bullet-separated
        // extras, a leading left-to-right mark, a leading to, trailing status words, quotes and a
        // final dot; blank input gives null.
        assertEquals("Example Cafe", Rules.cleanMerchantName("Example Cafe using Visa ••••1234"))
        assertEquals("Kedai", Rules.cleanMerchantName("\u200Eto Kedai was successful"))
        assertEquals("Tesco", Rules.cleanMerchantName("Tesco Ref ID: 998877"))
        // Prefect holds the letters ref inside a word, and only the separate Ref tail may be
        // removed.
        assertEquals("Prefect Bakery", Rules.cleanMerchantName("Prefect Bakery Ref: 42"))
        assertEquals("Grab", Rules.cleanMerchantName("Grab • Available Credit: RM100"))
        assertEquals("Shop", Rules.cleanMerchantName("'Shop'."))
        assertNull(Rules.cleanMerchantName("   "))
    }

    @Test
    fun incomingAndPromotionalText() {
        assertTrue(Rules.isIncomingOrNonExpense("Ryt Bank", "You have received RM50 from Ali"))
        assertTrue(Rules.isIncomingOrNonExpense("Ryt Bank", "RM50 was transferred to you by Ali"))
        assertTrue(Rules.isIncomingOrNonExpense("Promo", "Earn more with your savings"))
        assertTrue(Rules.isIncomingOrNonExpense("Ryt Bank", "Your OTP is 123456"))
        // The words Cash In inside a merchant name must not mark a spend as income.
        assertFalse(Rules.isIncomingOrNonExpense("Ryt Bank", "You spent RM20 at Cash In Cafe"))
        assertFalse(Rules.isIncomingOrNonExpense("Ryt Bank", "You spent RM20 at Example Cafe"))
        // Hotpot holds the letters otp, which must not count as a one-time code.
        assertFalse(Rules.isIncomingOrNonExpense("Ryt Bank", "You spent RM45 at Hotpot Garden"))
    }

    @Test
    fun selfTransfers() {
        assertTrue(Rules.isSelfTransfer("My Account", emptyList()))
        assertTrue(Rules.isSelfTransfer(" ", emptyList()))
        // A listed name matches ignoring case when the recipient contains it.
        assertTrue(Rules.isSelfTransfer("Ahmad Ali bin Abu", listOf("ahmad ali")))
        // A recipient that is one whole word of a listed name also counts as self, but the
        // fragment Al below does not.
        assertTrue(Rules.isSelfTransfer("Ali", listOf("Ahmad Ali")))
        assertFalse(Rules.isSelfTransfer("Al", listOf("Ahmad Ali")))
        assertFalse(Rules.isSelfTransfer("user", listOf("User")))
        assertFalse(Rules.isSelfTransfer("Kedai Runcit", listOf("Ahmad Ali")))
    }

    @Test
    fun theLogKeepsTheNewest500() {
        val prefs = app.getSharedPreferences(Rules.PREFS_NAME, Context.MODE_PRIVATE)
        // Seeds a full log of 500 entries, old_0 first, under the key the test reads back.
        val old = JSONArray().apply { repeat(500) { put(org.json.JSONObject().put("id", "old_$it")) } }
        prefs.edit().putString(Rules.KEY_NOTIFICATION_LOGS, old.toString()).apply()
        Rules.saveNotificationLog(prefs, "my.rytbank.app", "Ryt Bank", "Payment successful", 1L, null)
        val logs = JSONArray(prefs.getString(Rules.KEY_NOTIFICATION_LOGS, null))
        assertEquals(500, logs.length())
        // The new entry goes to the front and the tail entry old_499 is dropped, so old_498 ends
        // the log.
        assertEquals("Payment successful", logs.getJSONObject(0).getString("text"))
        assertEquals("old_498", logs.getJSONObject(499).getString("id"))
    }
}
