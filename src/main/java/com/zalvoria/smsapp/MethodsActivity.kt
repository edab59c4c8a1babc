/*
 * Shows the payment methods of one brand the user may view, and lets them add, edit, toggle,
 * clone, reorder and delete methods through requests to methods.php. On the first load the header
 * is built once: a brand spinner or a name label, a top box for the add button, and a list box.
 * Each later load only redraws the top box, and every load then calls fetch. Every change (toggle,
 * clone, sort, delete, add) ends by calling fetch again, so the list is always rebuilt from the
 * server's reply. brandId scopes every request, and banks holds the bank catalog that the edit
 * screen receives.
 */
package com.zalvoria.smsapp

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject

class MethodsActivity : BaseActivity() {
    override val screenTitle = "Payment Methods"
    override fun allowed() = Perm.can(this, "pm_view")
    /**
     * Zero means no brand is chosen; fetch sends nothing while it stays zero.
     */
    var brandId = 0
    /**
     * Keeps buildHeader to one run; topBox and listBox are lateinit and only exist after it.
     */
    private var built = false
    /**
     * Null until a catalog reply arrives. addDialog overwrites it on every call, but fetch fills
     * it only while it is still null.
     */
    var banks: JSONArray? = null                  // settle bank catalog
    private lateinit var topBox: android.widget.LinearLayout
    private lateinit var listBox: android.widget.LinearLayout

    override fun load() {
        // buildHeader calls renderTop itself, so the else branch only redraws the add button for
        // the current brand.
        if (!built) { built = true; buildHeader() } else renderTop()
        fetch()
    }

    /** Brand picker, then the top and list boxes. */
    private fun buildHeader() {
        content.removeAllViews()
        val brands = Perm.brandsWith(this, "pm_view")
        val want = intent.getIntExtra("brand_id", 0)
        // The requested brand is kept only if the user may view it. For example, want = 7 with
        // allowed ids [3, 5] picks 3. With no allowed brands the value is 0.
        brandId = if (brands.any { it.id == want }) want else (brands.firstOrNull()?.id ?: 0)
        if (brands.size > 1) {
            // The initial setSelection() also fires onItemSelected; the guard keeps that
            // first call from rendering and fetching a second time.
            var armed = false
            val spin = android.widget.Spinner(this)
            spin.adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, brands.map { it.name })
            spin.setSelection(maxOf(brands.indexOfFirst { it.id == brandId }, 0))
            spin.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                    brandId = brands[pos].id
                    if (armed) { renderTop(); fetch() }
                }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
            content.addView(Ui.card(this).also { it.addView(spin) })
            // Arming is queued on the view's handler instead of set here, so it does not happen
            // while the header is still being built.
            content.post { armed = true }
        } else if (brands.size == 1) {
            content.addView(Ui.text(this, brands[0].name, 14f, Ui.MUTED).also { it.layoutParams = Ui.lp(this, bottom = 8) })
        }
        topBox = Ui.vbox(this)
        listBox = Ui.vbox(this)
        content.addView(topBox)
        content.addView(listBox)
        renderTop()
    }

    private fun renderTop() {
        topBox.removeAllViews()
        // The add permission is checked for each brand, which is why a brand change calls
        // renderTop.
        if (Perm.canOn(this, "pm_add", brandId)) {
            topBox.addView(Ui.btn(this, "Method যোগ করুন", icon = R.drawable.ic_add) { addDialog() }.also { it.layoutParams = Ui.lp(this, bottom = 12) })
        }
    }

    fun fetch() {
        // With no brand, the previous list stays on screen unchanged.
        if (brandId == 0) return
        call("methods.php", JSONObject().put("action", "list").put("brand_id", brandId)) { j ->
            listBox.removeAllViews()
            val items = j.optJSONArray("items") ?: JSONArray()
            val sorted = sortLikeSite(items)
            val can = j.optJSONObject("can") ?: JSONObject()
            if (sorted.isEmpty()) listBox.addView(Ui.text(this, "এই brand এ কোনো payment method নেই", 13f, Ui.MUTED))
            // These ids, as strings in display order, are shared by every card so that move can
            // rebuild the full order.
            val ids = sorted.map { it["id"].toString() }
            for (i in sorted.indices) listBox.addView(itemCard(sorted[i], can, ids, i))
            // settle bank catalog (for the edit screen), fetched once
            if (can.optBoolean("add") && banks == null)
                call("methods.php", JSONObject().put("action", "catalog").put("brand_id", brandId), false) { c ->
                    banks = c.optJSONArray("settle_banks")
                }
        }
    }

    /** Stable sort: sort>0 first in ascending order, then sort=0; ties keep the original order.
     *  JSONArray has no index of its own, so it is recorded before sorting. */
    private fun sortLikeSite(a: JSONArray): List<JSONObject> =
        (0 until a.length()).map { a.getJSONObject(it) }.withIndex()
            .sortedWith(compareBy({ if (it.value.optInt("sort", 0) > 0) 0 else 1 },
                                  { if (it.value.optInt("sort", 0) > 0) it.value.optInt("sort", 0) else 0 },
                                  { it.index }))
            .map { it.value }

    /** The BQR pseudo-method's id is sent as the string "bqr", any other id as an integer. */
    fun idOf(item: JSONObject) = item["id"].toString().let { if (it == "bqr") "bqr" else it.toInt() }

    private fun itemCard(item: JSONObject, can: JSONObject, ids: List<String>, idx: Int): android.widget.LinearLayout {
        val c = Ui.card(this)
        val row = Ui.hbox(this)
        row.addView(android.widget.ImageView(this).also {
            it.layoutParams = Ui.lp(this, Ui.dp(this, 40), Ui.dp(this, 40), right = 12)
            it.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            Img.load(item.s("logo"), it)
        })
        val info = Ui.vbox(this); info.layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 1f)
        // The display name falls back to name. The same value is shown in the delete confirmation.
        val name = item.s("disp_name").ifEmpty { item.s("name") }
        info.addView(Ui.text(this, name, 15f, Ui.INK, true))
        val num = item.s("number").ifEmpty { item.s("label") }
        if (num.isNotEmpty()) info.addView(Ui.text(this, num, 12f, Ui.MUTED))
        row.addView(info)
        // Items whose ready flag is false or missing get a chip asking for details.
        if (!item.optBoolean("ready")) row.addView(Ui.chip(this, "Details দিন", Ui.AMBER))
        c.addView(row)

        // A string is used here because "bqr" is not numeric; idOf gives the value that is
        // actually sent.
        val pid = item["id"].toString()
        if (can.optBoolean("toggle")) {
            // The listener also fires on programmatic changes; only a user's press sends the toggle.
            c.addView(Ui.switch_(this, "চালু (Active)", item.optInt("status") == 1).also { sw ->
                sw.setOnCheckedChangeListener { b, _ ->
                    if (!b.isPressed) return@setOnCheckedChangeListener
                    // On failure the list is also refetched, so the switch returns to the state
                    // the server holds.
                    call("methods.php", JSONObject().put("action", "toggle").put("id", idOf(item)).put("brand_id", brandId),
                         onFail = { fetch() }) { fetch() }
                }
            })
        } else {
            c.addView(Ui.text(this, if (item.optInt("status") == 1) "চালু আছে" else "বন্ধ আছে", 12f,
                    if (item.optInt("status") == 1) Ui.GREEN else Ui.MUTED).also { it.layoutParams = Ui.lp(this, top = 6) })
        }

        val acts = Ui.hbox(this)
        acts.layoutParams = Ui.lp(this, top = 10)
        // Local helper that appends one icon button to the action row.
        fun add(ic: Int, desc: String, color: Int = Ui.INK, go: () -> Unit) {
            acts.addView(Ui.iconBtn(this, ic, color, desc) { go() })
        }
        if (can.optBoolean("edit")) add(R.drawable.ic_edit, "Edit", Ui.BLUE) {
            // The item travels as its JSON text. banks is sent as an empty string when no catalog
            // has arrived yet.
            startActivity(Intent(this, MethodEditActivity::class.java).putExtra("brand_id", brandId).putExtra("item", item.toString()).putExtra("banks", banks?.toString() ?: ""))
        }
        // The BQR pseudo-method can't be cloned.
        if (can.optBoolean("clone") && pid != "bqr") add(R.drawable.ic_copy, "Clone", Ui.INK) {
            call("methods.php", JSONObject().put("action", "clone").put("id", idOf(item))) { r ->
                toast(r.s("message").ifEmpty { "Clone হয়েছে" }); fetch()
            }
        }
        if (can.optBoolean("sort")) {
            // The first card gets no up button and the last gets no down button, so move never
            // indexes outside ids.
            if (idx > 0) add(R.drawable.ic_up, "উপরে নিন") { move(ids, idx, idx - 1) }
            if (idx < ids.size - 1) add(R.drawable.ic_down, "নিচে নিন") { move(ids, idx, idx + 1) }
        }
        if (can.optBoolean("del")) add(R.drawable.ic_delete, "Delete", Ui.RED) {
            confirm("Delete করবেন?", "\"$name\" মুছে যাবে।", "Delete") {
                call("methods.php", JSONObject().put("action", "delete").put("id", idOf(item)).put("brand_id", brandId)) { fetch() }
            }
        }
        // The action row is only added when at least one permission produced a button.
        if (acts.childCount > 0) c.addView(acts)
        return c
    }

    private fun move(ids: List<String>, from: Int, to: Int) {
        // For example, ids [4, bqr, 9] with from = 2 and to = 1: removeAt(2) returns 9, and
        // inserting it at 1 gives [4, 9, bqr].
        val order = ids.toMutableList().apply { add(to, removeAt(from)) }
        // Numeric ids are sent with a "pm" prefix and the pseudo-method stays "bqr"; the example
        // above is sent as ["pm4", "pm9", "bqr"].
        val arr = JSONArray().apply { order.forEach { put(if (it == "bqr") "bqr" else "pm$it") } }
        call("methods.php", JSONObject().put("action", "sort").put("brand_id", brandId).put("order", arr)) { fetch() }
    }

    private fun addDialog() {
        // Each opening of the dialog fetches the catalog again and refreshes banks as a side
        // effect.
        call("methods.php", JSONObject().put("action", "catalog").put("brand_id", brandId)) { j ->
            banks = j.optJSONArray("settle_banks")
            // Without a methods array no dialog is shown.
            val arr = j.optJSONArray("methods") ?: return@call
            val labels = (0 until arr.length()).map { arr.getJSONObject(it).s("name") }
            val checked = BooleanArray(labels.size)
            AlertDialog.Builder(this).setTitle("Method বাছুন")
                .setMultiChoiceItems(labels.toTypedArray(), checked) { _, i, v -> checked[i] = v }
                .setPositiveButton("যোগ করুন") { _, _ ->
                    val ids = JSONArray()
                    // Checked rows are sent by their method_id, read with optInt, which yields 0
                    // when the field is missing.
                    checked.indices.forEach { i -> if (checked[i]) ids.put(arr.getJSONObject(i).optInt("method_id")) }
                    // An empty selection sends no request; the user only sees the toast.
                    if (ids.length() == 0) { toast("কমপক্ষে একটি বাছুন"); return@setPositiveButton }
                    call("methods.php", JSONObject().put("action", "add").put("brand_id", brandId).put("method_ids", ids)) { r ->
                        toast(r.s("message")); fetch()
                    }
                }
                .setNegativeButton("বাতিল", null).show()
        }
    }

}
