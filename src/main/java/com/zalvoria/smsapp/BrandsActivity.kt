/*
 * Shows the brands returned by the brands.php "list" action and rebuilds the content area on each
 * load. Each brand becomes a card built by brandCard. Per-brand checks through Perm.canOn decide
 * which buttons a card gets, and each button opens another screen with the brand id as the "id" or
 * "brand_id" extra.
 */
package com.zalvoria.smsapp

import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

class BrandsActivity : BaseActivity() {
    override val screenTitle = "Brands"
    override fun allowed() = Perm.can(this, "brand_view")

    override fun load() {
        call("brands.php", JSONObject().put("action", "list")) { j ->
            content.removeAllViews()
            // Both checks must pass. A response without can_create counts as true, so in that case
            // only the local check decides.
            if (Perm.can(this, "brand_create") && j.optBoolean("can_create", true))
                content.addView(Ui.btn(this, "নতুন Brand", icon = R.drawable.ic_add) {
                    startActivity(Intent(this, BrandEditActivity::class.java))
                }.also { it.layoutParams = Ui.lp(this, bottom = 12) })
            val arr = j.optJSONArray("brands")
            if (arr == null || arr.length() == 0) {
                // A missing array and an empty one both end here, and return@call leaves the
                // callback so no cards are built.
                content.addView(Ui.text(this, "কোনো brand নেই", 13f, Ui.MUTED)); return@call
            }
            for (i in 0 until arr.length()) content.addView(brandCard(arr.getJSONObject(i)))
        }
    }

    private fun brandCard(b: JSONObject): LinearLayout {
        // A missing id reads as 0, and that 0 is then used for the permission checks and the
        // Intent extras.
        val id = b.optInt("id")
        return Ui.card(this).apply {
            val row = Ui.hbox(this@BrandsActivity)
            row.addView(ImageView(this@BrandsActivity).apply {
                layoutParams = Ui.lp(this@BrandsActivity, Ui.dp(this@BrandsActivity, 44), Ui.dp(this@BrandsActivity, 44), right = 12)
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = Ui.bg(this@BrandsActivity, Color.parseColor("#F1F5F9"), 10)
                Img.load(s(b, "logo"), this)
            })
            // Zero width with weight 1 gives the text column whatever space the logo and the chip
            // leave.
            val info = Ui.vbox(this@BrandsActivity).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
            info.addView(Ui.text(this@BrandsActivity, s(b, "name"), 16f, Ui.INK, true))
            info.addView(Ui.text(this@BrandsActivity, s(b, "domain"), 12f, Ui.MUTED))
            row.addView(info)
            // Only status 1 counts as Active; 0, a missing field or any other number shows Off.
            row.addView(Ui.chip(this@BrandsActivity,
                if (b.optInt("status") == 1) "Active" else "Off",
                if (b.optInt("status") == 1) Ui.GREEN else Ui.MUTED))
            addView(row)

            addView(Ui.text(this@BrandsActivity,
                "Amount ৳${s(b, "min_amount")} – ৳${s(b, "max_amount")}  •  Payment time ${s(b, "expiry_min")} মিনিট",
                12f, Ui.MUTED).apply { layoutParams = Ui.lp(this@BrandsActivity, top = 8) })
            val actions = Ui.hbox(this@BrandsActivity)
            actions.layoutParams = Ui.lp(this@BrandsActivity, top = 10)
            // equal-width action buttons in one row
            fun add(label: String, secondary: Boolean, go: () -> Unit) {
                // Each button gets width 0 and weight 1, so with three buttons each one takes a
                // third of the row, less its right margin.
                actions.addView(Ui.btn(this@BrandsActivity, label, secondary, compact = true, onClick = { go() })
                    .apply { layoutParams = Ui.lp(this@BrandsActivity, w = 0, h = -2, right = 6).apply { weight = 1f } })
            }
            // Without edit rights the same editor still opens, only labelled Details.
            add(if (Perm.canOn(this@BrandsActivity, "brand_edit", id)) "Edit" else "Details", false) {
                startActivity(Intent(this@BrandsActivity, BrandEditActivity::class.java).putExtra("id", id))
            }
            if (Perm.canOn(this@BrandsActivity, "txn_view", id))
                add("Txns", true) { startActivity(Intent(this@BrandsActivity, TransactionsActivity::class.java).putExtra("brand_id", id)) }
            if (Perm.canOn(this@BrandsActivity, "pm_view", id))
                add("Methods", true) { startActivity(Intent(this@BrandsActivity, MethodsActivity::class.java).putExtra("brand_id", id)) }
            addView(actions)
        }
    }
}
