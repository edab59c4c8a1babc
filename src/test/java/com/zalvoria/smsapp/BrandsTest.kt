package com.zalvoria.smsapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.zalvoria.smsapp.stubs.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 6, 7 and 8: the brand list, the brand form with its logo, and the API key. */
class BrandsTest : AppTest() {
    private fun brands() = server("brands.php", JSONObject().put("action", "list")).getJSONArray("brands")

    @Test
    fun listShowsCardsAndTheButtonsThePermissionsAllow() {
        login()
        val a = open(BrandsActivity::class.java)
        waitFor { "Dhaka Books" in texts(a) }
        // Rupa Fashion: every cap; Dhaka Books: view-only.
        assertEquals(listOf("নতুন Brand", "Rupa Fashion", "rupafashion.test", "Active"), texts(a).subList(1, 5))
        val t = texts(a)
        assertEquals(listOf("Edit", "Txns", "Methods", "Dhaka Books", "dhakabooks.test", "Off"), t.subList(t.indexOf("Edit"), t.indexOf("Off") + 1))
        assertEquals("Details", t[t.indexOf("Off") + 2])
        click(a, "Details")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(BrandEditActivity::class.java.name, i.component!!.className)
        assertEquals(2, i.getIntExtra("id", 0))
    }

    private fun field(a: Activity, hint: String) =
        findAll(a.window.decorView, TextInputLayout::class.java).first { it.hint.toString() == hint }

    @Test
    fun newBrandNeedsANameAndIsSavedWithItsLogo() {
        login()
        val a = open(BrandEditActivity::class.java)
        waitFor { "Brand তৈরি করুন" in texts(a) }
        click(a, "Brand তৈরি করুন")
        assertEquals("Brand name দিন", ShadowToast.getTextOfLatestToast())
        field(a, "Brand name *").editText!!.setText("Green Grocer")
        click(a, "Logo বাছুন")
        val png = File("src/main/res/drawable/pb_logo.png").absoluteFile
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        click(a, "Brand তৈরি করুন")
        waitFor { a.isFinishing }
        val b = (0 until brands().length()).map { brands().getJSONObject(it) }.single { it.s("name") == "Green Grocer" }
        assertTrue(b.s("logo").startsWith("https://localhost:"))
        assertEquals("50000", b.s("max_amount"))
    }

    @Test
    fun withoutBrandEditTheFormIsReadOnly() {
        login()
        val a = open(BrandEditActivity::class.java) { putExtra("id", 2) }
        waitFor { "শুধু দেখার অনুমতি আছে — edit করা যাবে না।" in texts(a) }
        assertFalse(field(a, "Brand name *").editText!!.isEnabled)
        assertFalse("Save" in texts(a) || "API Key" in texts(a))
    }

    @Test
    fun aBrandThatFailedToLoadLoadsOnTheNextResume() {
        login()
        Host.stop()
        val c = Robolectric.buildActivity(BrandEditActivity::class.java, Intent(app, BrandEditActivity::class.java).putExtra("id", 1)).setup()
        waitFor { ShadowToast.getTextOfLatestToast() == "Server এ connect করা যাচ্ছে না। Internet check করুন।" }
        reseed {}
        c.pause().resume()
        waitFor { "API Key" in texts(c.get()) }
    }

    @Test
    fun apiKeyShowsCopiesAndRegeneratesAfterConfirming() {
        login()
        val a = open(BrandEditActivity::class.java) { putExtra("id", 1) }
        waitFor { "API Key" in texts(a) }
        click(a, "Show")
        assertTrue("rk_live_3f9a8c1d2e7b" in texts(a))
        click(a, "Copy")
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("rk_live_3f9a8c1d2e7b", clip.getItemAt(0).text.toString())
        click(a, "Regenerate")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "নতুন key তৈরি হয়েছে" == ShadowToast.getTextOfLatestToast() }
        val key = server("brands.php", JSONObject().put("action", "get").put("id", 1)).getJSONObject("brand").s("api_key")
        assertNotEquals("rk_live_3f9a8c1d2e7b", key)
        assertTrue(key in texts(a))
    }
}
