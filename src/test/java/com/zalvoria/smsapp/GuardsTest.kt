package com.zalvoria.smsapp

import com.zalvoria.smsapp.stubs.Host
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 14: BaseActivity's guards. */
class GuardsTest : AppTest() {
    @Test
    fun screenWithoutItsPermissionClosesWithANotice() {
        login()
        reseed { put("device", getJSONObject("device").put("caps", JSONArray().put("plan_view"))) }
        val a = open(SmsDataActivity::class.java)
        waitFor { a.isFinishing }
        assertEquals("এই কাজের অনুমতি এখন বন্ধ আছে (Dashboard → Devices → Edit access)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownSessionGoesToLogin() {
        login()
        Host.server()
        val a = open(BrandsActivity::class.java)
        waitFor { a.isFinishing }
        assertFalse(Store.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun forbiddenRefreshesPermissionsAndChecksAgain() {
        login()
        val a = open(BrandEditActivity::class.java) { putExtra("id", 1) }
        waitFor { "Save" in texts(a) }
        reseed { getJSONArray("brands").getJSONObject(0).put("caps", JSONArray()) }
        click(a, "Save")
        waitFor { a.isFinishing }
        assertFalse(Perm.canOn(app, "brand_view", 1))
    }

    @Test
    fun noNetworkShowsANotice() {
        login()
        Host.stop()
        val a = open(BrandsActivity::class.java)
        waitFor { ShadowToast.getTextOfLatestToast() == "Server এ connect করা যাচ্ছে না। Internet check করুন।" }
        assertFalse(a.isFinishing)
    }
}
