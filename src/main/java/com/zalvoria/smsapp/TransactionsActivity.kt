/*
 * Shows a paged list of charges fetched from charges.php, filtered by a brand spinner and a status
 * spinner. load builds the filters once and then calls fetch(true). Each response that no later
 * fetch has overtaken adds cards made by item to listBox. When a full page arrives, moreBox gets a
 * button that calls fetch(false) for the next offset. The fields offset, brandId and status are
 * shared: the spinner listeners and responses write them, and fetch reads them.
 */
package com.zalvoria.smsapp

import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONObject

class TransactionsActivity : BaseActivity() {
    override val screenTitle = "Transactions"
    override fun allowed() = Perm.can(this, "txn_view")

    private lateinit var listBox: LinearLayout
    private lateinit var moreBox: LinearLayout
    /**
     * Count of charges already appended. Each response advances it by the number of items it held,
     * and a reset sets it back to 0.
     */
    private var offset = 0
    /** Counts fetches, so that a response to an overtaken one is dropped. */
    private var seq = 0
    private val PAGE = 30
    /**
     * 0 means no brand filter, because fetch sends brand_id only when it is positive.
     */
    private var brandId = 0
    private var status = ""
    /**
     * Later load calls only refetch, so the spinners and boxes are not rebuilt.
     */
    private var built = false

    override fun load() {
        // buildFilters has to run before fetch, since it is what initialises listBox and moreBox.
        if (!built) { built = true; buildFilters() }
        fetch(true)
    }

    private fun buildFilters() {
        brandId = intent.getIntExtra("brand_id", 0)
        content.removeAllViews()
        val brands = Perm.brandsWith(this, "txn_view")
        val f = Ui.card(this)
        val brandLabels = listOf("সব Brand") + brands.map { it.name }
        val spBrand = Spinner(this).apply {
            adapter = ArrayAdapter(this@TransactionsActivity, android.R.layout.simple_spinner_dropdown_item, brandLabels)
            // Adds one to skip the leading all-brands row. For example, a brand at index 2 selects
            // row 3, and no match gives -1 + 1 = 0, the all-brands row.
            val idx = brands.indexOfFirst { it.id == brandId } + 1
            setSelection(if (idx > 0) idx else 0)
        }
        val statuses = listOf("সব Status", "Pending", "Completed", "Expired")
        val statusVals = listOf("", "pending", "completed", "expired")
        val spStatus = Spinner(this).apply {
            adapter = ArrayAdapter(this@TransactionsActivity, android.R.layout.simple_spinner_dropdown_item, statuses)
        }
        // ignore selection callbacks fired while the filters are being set up
        var ready = false
        spBrand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // Row 0 is the all-brands entry, so row pos maps back to brands[pos - 1]. A callback
                // that keeps the filter (a spinner's first, after its layout) fetches nothing.
                val old = brandId
                brandId = if (pos == 0) 0 else brands[pos - 1].id
                if (ready && brandId != old) fetch(true)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        spStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                val old = status
                status = statusVals[pos]
                if (ready && status != old) fetch(true)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        f.addView(spBrand); f.addView(spStatus)
        content.addView(f)
        listBox = Ui.vbox(this); moreBox = Ui.vbox(this)
        content.addView(listBox); content.addView(moreBox)
        // ready turns true only when this posted runnable runs; until then, listener calls just
        // record the selection without fetching.
        content.post { ready = true }
    }

    fun fetch(reset: Boolean) {
        // A reset clears both boxes and the paging, so a changed filter starts again from the
        // first page.
        if (reset) { offset = 0; listBox.removeAllViews(); moreBox.removeAllViews() }
        val body = JSONObject().put("limit", PAGE).put("offset", offset).apply {
            if (brandId > 0) put("brand_id", brandId)
            if (status.isNotEmpty()) put("status", status)
        }
        val my = ++seq
        call("charges.php", body) { j ->
            if (my != seq) return@call
            val arr = j.optJSONArray("charges")
            // A missing charges array counts as zero items.
            val n = arr?.length() ?: 0
            // The empty message appears only on a first page; an empty load-more just removes the
            // button.
            if (reset && n == 0) listBox.addView(Ui.text(this, "কোনো transaction নেই", 13f, Ui.MUTED))
            for (i in 0 until n) listBox.addView(item(arr!!.getJSONObject(i)))
            offset += n
            moreBox.removeAllViews()
            // The button appears only when a whole page of 30 came back. For example, pages of 30
            // then 12 leave offset at 42 with no button.
            if (n >= PAGE) moreBox.addView(Ui.btn(this, "আরও দেখুন", true, onClick = { fetch(false) }))
        }
    }

    fun item(charge: JSONObject): LinearLayout {
        val cd = Ui.card(this)
        val head = Ui.hbox(this)
        val amt = charge.s("amount")
        val pay = charge.s("payable_amount")
        head.addView(Ui.text(this, "৳" + amt, 17f, Ui.INK, true).apply {
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        })
        val st = charge.s("status")
        head.addView(Ui.chip(this, st.replaceFirstChar { it.uppercase() }, when (st) {
            "completed" -> Ui.GREEN; "pending" -> Ui.AMBER; else -> Ui.MUTED
        }))
        cd.addView(head)
        cd.addView(Ui.text(this, charge.s("brand") + "  •  " + charge.s("invoice_id"), 12f, Ui.MUTED))
        // The payable line appears only when it is present and differs from the amount.
        if (pay.isNotEmpty() && pay != amt) cd.addView(Ui.text(this, "Payable ৳" + pay, 12f, Ui.MUTED))
        if (charge.s("trx_id").isNotEmpty()) cd.addView(Ui.text(this, "TrxID: " + charge.s("trx_id"), 13f, Ui.INK, true).apply { layoutParams = Ui.lp(this@TransactionsActivity, top = 4) })
        val cust = listOf(charge.s("customer_name"), charge.s("customer_email")).filter { it.isNotEmpty() }.joinToString(" • ")
        if (cust.isNotEmpty()) cd.addView(Ui.text(this, cust, 12f, Ui.MUTED))
        // paid_at is shown when present; otherwise created_at is shown without a prefix.
        cd.addView(Ui.text(this, if (charge.s("paid_at").isNotEmpty()) "Paid: " + charge.s("paid_at") else charge.s("created_at"), 11f, Ui.MUTED))
        return cd
    }
}
