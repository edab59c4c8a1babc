package com.zalvoria.smsapp

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 15 and 3: SMS in through the receiver, out through WorkManager, shown on the dashboard. */
class ForwardTest : AppTest() {
    /** A GSM SMS-DELIVER PDU from a numeric sender, body in UCS-2. */
    private fun pdu(from: String, body: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0); out.write(0x04); out.write(from.length); out.write(0x81)
        (from + "F").chunked(2).filter { it.length == 2 && it != "F" }.forEach { out.write((it[1].digitToInt(16) shl 4) or it[0].digitToInt(16)) }
        out.write(0); out.write(8); out.write(byteArrayOf(0x62, 0x21, 0x61, 0x21, 0x43, 0, 0))
        val ud = body.toByteArray(Charsets.UTF_16BE); out.write(ud.size); out.write(ud)
        return out.toByteArray()
    }

    fun sms(from: String, body: String) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(from, body))).putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun paymentSmsAreQueuedSentAndTheirResultsShown() {
        login()
        sms("16216", "Received Tk 500.00 TrxID 9HX2K7L1QP")
        sms("16216", "আপনি ৳1,250 পেয়েছেন TrxID 4RT5YU6IO7")
        sms("16216", "Your OTP is 4411 for Tk 10 received")
        sms("01700000000", "Received Tk 70 TrxID 1QA2WS3ED4")
        waitFor { Store.pendingCount(app) == 0 && Store.history(app).none { it.s("st") == "pending" } }
        assertEquals(listOf("sent", "verified"), Store.history(app).map { it.s("st") })
        val pending = server("sms_list.php", JSONObject().put("t", "pending")).getJSONArray("sms")
        assertEquals("4RT5YU6IO7", pending.getJSONObject(0).s("trx_id"))
        val done = server("sms_list.php", JSONObject().put("t", "completed")).getJSONArray("sms")
        assertEquals("9HX2K7L1QP", done.getJSONObject(0).s("trx_id"))
        assertTrue(texts(open(MainActivity::class.java)).containsAll(listOf("verified", "sent", "Pending: 0")))
    }

    @Test
    fun localFiltersDecideWhatIsQueued() {
        login()
        assertTrue("16216" in Store.enabledSenderNames(app))
        Store.setWhitelist(app, JSONArray().put(JSONObject().put("name", "16216").put("on", false)).put(JSONObject().put("name", "16269")))
        assertEquals(listOf("16269"), Store.enabledSenderNames(app))
        sms("16216", "Received Tk 500.00 TrxID 9HX2K7L1QP")
        assertEquals(0, Store.pendingCount(app))
        Store.setIgnoreKeywords(app, listOf("cash in"))
        sms("16269", "Cash In Tk 80 TrxID 7UJ8IK9OL0")
        assertEquals(0, Store.pendingCount(app))
        Store.resetIgnoreDefault(app)
        Store.setWhitelist(app, JSONArray())
        sms("01700000000", "Cash In Tk 80 TrxID 7UJ8IK9OL0")
        assertEquals(1, Store.history(app).size)
        Store.clearHistory(app)
        assertEquals(0, Store.history(app).size)
    }
}
