/*
 * Opens each screen against the seeded server and waits on the visible texts until the awaited
 * data shows. It then asserts on exact strings and on counts of rows, picked out by their ৳
 * prefix. The plan test follows renewal into the payment screen started for a result, and back
 * with a cancelled result.
 */
package com.zalvoria.smsapp

import android.view.View
import android.widget.Spinner
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 11, 12 and 13: transactions, SMS data, and the plan with its renewal. */
class ScreensTest : AppTest() {
    @Test
    fun transactionsFilterAndPageBy30() {
        login()
        reseed {
            val c = getJSONArray("charges")
            // 31 completed charges for brand 1 are added to the seed's own, so the list holds more
            // than one page of 30.
            for (i in 1..31) c.put(JSONObject().put("id", 1000 + i).put("brand_id", 1).put("amount", "$i").put("payable_amount", "$i")
                .put("status", "completed").put("invoice_id", "INV-X$i").put("trx_id", "").put("paid_at", "").put("created_at", ""))
        }
        val a = open(TransactionsActivity::class.java)
        waitFor { "আরও দেখুন" in texts(a) }
        assertEquals(30, texts(a).count { it.startsWith("৳") })
        // Two quick taps ask for the same page twice; it is listed once.
        click(a, "আরও দেখুন"); click(a, "আরও দেখুন")
        // Waits for the progress bar to hide, so both page requests have finished before counting.
        waitFor { findAll(a.window.decorView, LinearProgressIndicator::class.java).single().visibility == View.GONE }
        // 35 is the first page of 30 plus a second page of 5, that is, the 31 added plus 4 from
        // the seed; a second copy of that page would make 40.
        assertEquals(35, texts(a).count { it.startsWith("৳") })
        assertTrue("আরও দেখুন" !in texts(a) && "Payable ৳1218" in texts(a))
        val (brand, status) = findAll(a.window.decorView, Spinner::class.java)
        // Filtering by status, and then by brand as well, narrows the list to 2 rows and then to
        // 1.
        status.setSelection(1)
        waitFor { texts(a).count { it.startsWith("৳") } == 2 }
        brand.setSelection(2)
        waitFor { texts(a).count { it.startsWith("৳") } == 1 && "Dhaka Books  •  INV-104" in texts(a) }
    }

    @Test
    fun smsDataShowsPendingAndCompletedTabs() {
        login()
        val a = open(SmsDataActivity::class.java)
        waitFor { "৳90  •  5ZZ6YY7XX8" in texts(a) }
        click(a, "Completed")
        waitFor { "৳1218  •  8AB3CD4EF5" in texts(a) && "Verified" in texts(a) }
    }

    @Test
    fun planShowsCountdownAndRenewalAsksTheOrderStatusOnReturn() {
        login()
        val a = open(PlanActivity::class.java)
        waitFor { "Business" in texts(a) }
        val t = texts(a)
        assertTrue(t.containsAll(listOf("Active", "41 / Unlimited", "৳1500 / 30 দিন", "bKash দিয়ে Renew করুন — ৳1500")))
        // More than 3000 days left shows that the seed's expiry lies far ahead.
        assertTrue(t[t.indexOf("DAYS") - 1].toInt() > 3000)
        (find(a.window.decorView, android.widget.TextView::class.java, "PayBridge").parent.parent as android.view.View).performClick()
        // The click above, on the PayBridge label's grandparent, picks that gateway, which this
        // button's text then names.
        click(a, "PayBridge দিয়ে Renew করুন — ৳1500")
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        val pay = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(PaymentWebActivity::class.java.name, pay.component!!.className)
        assertTrue(pay.getStringExtra("url")!!.startsWith("https://localhost:"))
        val web = org.robolectric.Robolectric.buildActivity(PaymentWebActivity::class.java, pay).setup().get()
        assertEquals(pay.getStringExtra("url"), shadowOf(web.window.decorView as android.view.ViewGroup).let {
            shadowOf(findAll(web.window.decorView, android.webkit.WebView::class.java).single()).lastLoadedUrl })
        // After a cancelled return, the toast reports the order as pending.
        shadowOf(a).receiveResult(pay, android.app.Activity.RESULT_CANCELED, null)
        waitFor { ShadowToast.getTextOfLatestToast() == "Payment সম্পন্ন হয়নি (pending)।" }
    }
}
