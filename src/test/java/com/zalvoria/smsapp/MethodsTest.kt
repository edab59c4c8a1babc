package com.zalvoria.smsapp

import android.app.Activity
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Jobs 9 and 10: the method list and the method form. */
class MethodsTest : AppTest() {
    private fun items(brand: Int = 1) = server("methods.php", JSONObject().put("action", "list").put("brand_id", brand))
        .getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun dialogOk() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun icon(a: Activity, desc: String, n: Int = 0) =
        findAll(a.window.decorView, ImageButton::class.java).filter { it.contentDescription == desc }[n].performClick()

    @Test
    fun addFromCatalogMoveToggleCloneAndDelete() {
        login()
        val a = open(MethodsActivity::class.java) { putExtra("brand_id", 1) }
        waitFor { "Bangla QR" in texts(a) }
        assertEquals(listOf("bKash", "bKash Live", "Bangla QR"), texts(a).filter { it in setOf("bKash", "bKash Live", "Bangla QR") })
        click(a, "Method যোগ করুন")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        dialogOk()
        waitFor { "Bank Transfer" in texts(a) }
        icon(a, "উপরে নিন", 2)  // the new last card, moved above Bangla QR
        waitFor { texts(a).indexOf("Bank Transfer") < texts(a).indexOf("Bangla QR") }
        assertEquals(listOf("7", "8", items()[3].s("id"), "bqr"), items().sortedBy { it.optInt("sort") }.map { it.s("id") })

        val sw = findAll(a.window.decorView, CompoundButton::class.java).first()
        sw.isPressed = true; sw.performClick()
        waitFor { items()[0].optInt("status") == 0 }
        icon(a, "Clone")
        waitFor { findAll(a.window.decorView, ImageButton::class.java).count { it.contentDescription == "Delete" } == 5 }
        icon(a, "Delete", 4)
        dialogOk()
        waitFor { items().size == 4 }
    }

    @Test
    fun editSavesFieldsByKindAndBlankSecretsKeepTheStoredOnes() {
        login()
        val live = items().first { it.s("id") == "8" }
        val a = open(MethodEditActivity::class.java) { putExtra("brand_id", 1).putExtra("item", live.toString()).putExtra("banks", "") }
        waitFor { "Save" in texts(a) }
        fun f(hint: String) = findAll(a.window.decorView, TextInputLayout::class.java).first { it.hint.toString() == hint }.editText!!
        assertEquals("as_1", f("bKash App Secret").text.toString())
        f("bKash App Secret").setText("")
        f("Username").setText("merchant2")
        f("Badge (সর্বোচ্চ ১৪ অক্ষর)").setText("New")
        click(a, "Save")
        waitFor { a.isFinishing }
        val saved = items().first { it.s("id") == "8" }
        assertEquals("New", saved.s("badge"))
        assertEquals("merchant2", saved.getJSONObject("extra").s("username"))
        assertEquals("as_1", saved.getJSONObject("extra").s("app_secret"))

        val bqr = items().first { it.s("id") == "bqr" }
        val q = open(MethodEditActivity::class.java) { putExtra("brand_id", 1).putExtra("item", bqr.toString())
            .putExtra("banks", """[{"id":1,"name":"Dutch-Bangla Bank"},{"id":2,"name":"BRAC Bank"}]""") }
        waitFor { "QR টি কোন bank/wallet এর?" in texts(q) }
        findAll(q.window.decorView, android.widget.Spinner::class.java).single().setSelection(0)
        click(q, "Save")
        waitFor { q.isFinishing }
        assertEquals("1", items().first { it.s("id") == "bqr" }.s("settle_bank_id"))
        assertEquals("000201010211QRDATA", items().first { it.s("id") == "bqr" }.s("payload"))
        assertFalse(items(2).isEmpty())
    }
}
