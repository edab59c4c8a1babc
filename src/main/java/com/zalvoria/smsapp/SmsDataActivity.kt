package com.zalvoria.smsapp

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

class SmsDataActivity : BaseActivity() {
  override val screenTitle = "SMS Data"
  override fun allowed() = Perm.can(this, "sms_view")

  private var tab = "pending"                 // pending | completed
  private lateinit var pBtn: MaterialButton
  private lateinit var cBtn: MaterialButton
  private lateinit var listBox: LinearLayout
  private var built = false

  override fun load() {
    if (!built) {
      built = true; content.removeAllViews()
      val tabs = Ui.hbox(this).apply { layoutParams = Ui.lp(this@SmsDataActivity, bottom = 10) }
      pBtn = Ui.btn(this, "Pending", ghost = true, onClick = { tab="pending"; fetch() }).apply {
        layoutParams = Ui.lp(this@SmsDataActivity, 0, -2, right = 6).apply { weight = 1f } }
      cBtn = Ui.btn(this, "Completed", ghost = true, onClick = { tab="completed"; fetch() }).apply {
        layoutParams = Ui.lp(this@SmsDataActivity, 0, -2).apply { weight = 1f } }
      tabs.addView(pBtn); tabs.addView(cBtn); content.addView(tabs)
      listBox = Ui.vbox(this); content.addView(listBox)
    }
    fetch()
  }

  private fun style(b: MaterialButton, on: Boolean) {
    b.backgroundTintList = ColorStateList.valueOf(if (on) Ui.BLUE else Color.parseColor("#BFDBFE"))
    b.setTextColor(if (on) Color.WHITE else Ui.BLUE)
  }
  private fun style() { style(pBtn, tab=="pending"); style(cBtn, tab=="completed") }

  private fun fetch() {
    style()
    val t = tab
    call("sms_list.php", JSONObject().put("t", t).put("limit", 100)) { j ->
      if (t != tab) return@call
      listBox.removeAllViews()
      val a = j.optJSONArray("sms")
      if (a == null || a.length() == 0) { listBox.addView(Ui.text(this, "কোনো SMS নেই", 13f, Ui.MUTED)); return@call }
      for (i in 0 until a.length()) {
        val sms = a.getJSONObject(i)
        val c = Ui.card(this)
        val r = Ui.hbox(this)
        val amt = s(sms, "amount"); val trx = s(sms, "trx_id")
        val title = (if (amt.isNotEmpty()) "৳$amt" else "SMS") + if (trx.isNotEmpty()) "  •  $trx" else ""
        r.addView(Ui.text(this, title, 15f, Ui.INK, true).apply {
          layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
        if (tab == "completed") r.addView(Ui.chip(this, "Verified", Ui.GREEN))
        else r.addView(Ui.chip(this, "Pending", Ui.AMBER))
        c.addView(r)
        val device = if (s(sms, "device").isNotEmpty()) "  •  ${s(sms, "device")}" else ""
        c.addView(Ui.text(this, "${s(sms, "sender")}  •  ${s(sms, "created_at")}$device", 11f, Ui.MUTED))
        c.addView(Ui.text(this, s(sms, "body"), 12f, Ui.INK).apply {
          layoutParams = Ui.lp(this@SmsDataActivity, top = 6) })
        listBox.addView(c)
      }
    }
  }
}
