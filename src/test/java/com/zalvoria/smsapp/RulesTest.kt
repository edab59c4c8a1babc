/*
 * Drives Store and Syncer directly through AppTest's app context, checking the queue's count and
 * order, the history list and the server's own SMS list. The plan tests rewrite the seeded plan's
 * dates before opening PlanActivity, so the countdown has a known time left.
 */
package com.zalvoria.smsapp

import com.zalvoria.smsapp.stubs.Host
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under jobs 4, 13 and 15: Store's queue and lists, Syncer, the plan's countdown. */
class RulesTest : AppTest() {
    private fun pay(n: Int) = "Received Tk $n TrxID TX${100000 + n}"

    @Test
    fun queueKeepsTheNewest200AndHistoryTheNewest40() {
        for (i in 1..201) Store.enqueue(app, "16216", pay(i))
        assertEquals(200, Store.pendingCount(app))
        // With 201 queued against a cap of 200, pay(1), the oldest, is dropped, so the head of the
        // queue is pay(2).
        assertEquals(pay(2), Store.peek(app, 1).single().body)
        val h = Store.history(app)
        assertEquals(40, h.size)
        // History is newest first: TX100201 is at index 0 and TX100162 (201 − 39) is at index 39.
        assertEquals(listOf("TX100201", "201", "pending"), listOf(h[0].s("trx"), h[0].s("amt"), h[0].s("st")))
        assertEquals("TX100162", h[39].s("trx"))
    }

    @Test
    fun expiredItemsLeaveTheQueueMarkedFailed() {
        Store.enqueue(app, "16216", pay(1))
        Store.expireOld(app, 60_000)
        assertEquals(1, Store.pendingCount(app))
        // A negative age puts every item past the cutoff.
        Store.expireOld(app, -1)
        assertEquals(0, Store.pendingCount(app))
        assertEquals("failed", Store.history(app)[0].s("st"))
    }

    @Test
    fun whitelistAndKeywordsStartFromTheDefaults() {
        assertTrue(Store.enabledSenderNames(app).containsAll(listOf("bKash", "NAGAD", "16216")))
        Store.setWhitelist(app, org.json.JSONArray())
        assertTrue(Store.enabledSenderNames(app).isEmpty())
        assertTrue("otp" in Store.ignoreKeywords(app))
        Store.putStr(app, "ignore_kw", "not json")
        // A stored value that is not JSON falls back to the default keywords.
        assertTrue("otp" in Store.ignoreKeywords(app))
    }

    @Test
    fun syncerSendsEverythingInBatchesAndMapsResults() {
        login()
        for (i in 1..45) Store.enqueue(app, "16216", pay(i))
        // This trx id is already on the seeded server, so it comes back as duplicate.
        Store.enqueue(app, "16216", "Received Tk 1218 TrxID 8AB3CD4EF5")
        assertTrue(Syncer.drain(app))
        assertEquals(0, Store.pendingCount(app))
        assertEquals(listOf("duplicate", "sent"), Store.history(app).take(2).map { it.s("st") })
        assertEquals(46, server("sms_list.php", JSONObject().put("t", "pending").put("limit", 100)).getJSONArray("sms").length())
        assertTrue(Store.lastSync(app) > 0)
    }

    @Test
    fun syncerKeepsTheQueueOfflineAndEndsTheSessionOn401() {
        login()
        Store.enqueue(app, "16216", pay(1))
        Host.stop()
        assertFalse(Syncer.drain(app))
        assertEquals(1, Store.pendingCount(app))
        // After a restart from the seed, drain returns true, yet the session ends and the queue
        // empties.
        Host.server()
        assertTrue(Syncer.drain(app))
        assertFalse(Store.isLoggedIn(app))
        assertEquals(0, Store.pendingCount(app))
    }

    private fun dhaka(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Dhaka") }.format(Date(ms))

    private fun plan(expires: Long): List<String> {
        // The plan spans exactly four days up to expires, which fixes the percentage left.
        reseed { getJSONObject("plan").put("starts_at", dhaka(expires - 4 * 86_400_000L)).put("expires_at", dhaka(expires)) }
        val a = open(PlanActivity::class.java)
        waitFor { "DAYS" in texts(a) }
        return texts(a)
    }

    @Test
    fun countdownSplitsTheTimeLeftAndShowsExpiry() {
        login()
        // 90,061,000 ms is 1 d + 1 h + 1 min + 1 s, and the extra 30 s keeps the minutes at 01
        // while the screen loads. Over the 4-day span (345,600,000 ms) that leaves about 26.07%,
        // shown as 26%.
        val t = plan(System.currentTimeMillis() + 90_061_000L + 30_000L)
        assertEquals(listOf("01", "DAYS", "01", "HOURS", "01", "MINUTES"), t.subList(t.indexOf("DAYS") - 1, t.indexOf("MINUTES") + 1))
        assertTrue("Active" in t && "26% বাকি" in t)
        val e = plan(System.currentTimeMillis() - 1000L)
        assertTrue(e.containsAll(listOf("Expired", "Plan এর মেয়াদ শেষ হয়েছে — Renew করুন", "0% বাকি")))
        assertEquals("00", e[e.indexOf("DAYS") - 1])
    }
}
