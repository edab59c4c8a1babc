package com.zalvoria.smsapp

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalvoria.smsapp.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 5: the dashboard, and the status ping. */
class DashboardTest : AppTest() {
    @Test
    fun dashboardShowsStateEntriesSyncsAndLogsOut() {
        login()
        reseed { getJSONObject("device").put("caps", org.json.JSONArray().put("sms_view")) }
        Store.enqueue(app, "16216", "Received Tk 500.00 TrxID 9HX2K7L1QP")
        val a = open(MainActivity::class.java)
        waitFor { "Brands" in texts(a) && "Active Plan" !in texts(a) }
        assertEquals("localhost", a.findViewById<TextView>(R.id.tvSite).text.toString())
        assertEquals("Pending: 1", a.findViewById<TextView>(R.id.tvPending).text.toString())
        assertTrue("SMS Data" in texts(a))
        a.findViewById<View>(R.id.btnPerm).performClick()
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        click(a, "Sync now")
        waitFor { Store.pendingCount(app) == 0 && Store.lastSync(app) > 0 && "verified" in texts(a.also { a.findViewById<View>(R.id.btnSync).performClick() }) }
        assertFalse(a.findViewById<TextView>(R.id.tvLastSync).text.endsWith("এখনো হয়নি"))
        click(a, "Brands")
        assertEquals(BrandsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        click(a, "Log out")
        assertFalse(Store.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun pingRunsEvery15MinutesOnANetworkRetriesOfflineAnd401EndsTheSession() {
        login()
        Host.stop()
        Scheduler.schedulePing(app)
        val wm = WorkManager.getInstance(app)
        fun info() = wm.getWorkInfosForUniqueWork("ping").get().single()
        assertEquals(15 * 60 * 1000L, info().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info().constraints.requiredNetworkType)
        // A retry leaves the work enqueued with its attempt counted; a success would reset the count.
        waitFor { info().runAttemptCount > 0 && info().state == WorkInfo.State.ENQUEUED }
        assertTrue(Store.isLoggedIn(app))

        Host.server()
        wm.cancelUniqueWork("ping").result.get()
        Scheduler.schedulePing(app)
        waitFor { !Store.isLoggedIn(app) }
    }
}
