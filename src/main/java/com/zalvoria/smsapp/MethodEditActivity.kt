/*
 * Builds an edit form for one payment method from JSON passed in the intent, and posts the edited
 * values back with action save. load parses the item and an optional bank list, then adds a
 * details card whose fields depend on whether the id is bqr or on kind, then a settings card and a
 * Save button. Every text field is registered in inputs through addField or setting. The Save
 * handler walks inputs in insertion order to build the request body. Secret fields are filled in
 * only with pm_secret, and blank secret fields are left out of the body.
 */
package com.zalvoria.smsapp

import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Method edit — requires pm_edit; secrets need pm_secret.
 */
class MethodEditActivity : BaseActivity() {

    override val screenTitle = "Method Edit"
    /**
     * brandId defaults to 0 when the intent has no brand_id extra, so the check then runs against
     * brand 0.
     */
    override fun allowed(): Boolean = Perm.canOn(this, "pm_edit", brandId)

    /**
     * Guards load so a repeated call neither rebuilds the views nor adds duplicate entries to
     * inputs.
     */
    private var built = false
    private val brandId by lazy { intent.getIntExtra("brand_id", 0) }
    /**
     * Maps each request key to its field; a LinkedHashMap keeps the order fields were added, which
     * is the order keys go into the save body.
     */
    private val inputs = LinkedHashMap<String, TextInputLayout>()

    override fun load() {
        if (built) return
        built = true

        val m = try { JSONObject(intent.getStringExtra("item") ?: "{}") } catch (_: Exception) { JSONObject() }
        // A missing or empty extra becomes "[]", and malformed JSON falls back to an empty array,
        // so the bank spinner is simply not shown.
        val banks = try { JSONArray(intent.getStringExtra("banks").orEmpty().ifEmpty { "[]" }) } catch (_: Exception) { JSONArray() }
        val isBqr = m.get("id").toString() == "bqr"
        val kind = s(m, "kind")
        val extra = m.optJSONObject("extra") ?: JSONObject()
        // Without this permission, secret fields start empty and only take a value if the user
        // types a new one.
        val showSecrets = Perm.canOn(this, "pm_secret", brandId)

        content.removeAllViews()

        // Meta
        content.addView(Ui.card(this).apply {
            addView(Ui.text(this@MethodEditActivity, s(m, "name"), 17f, Ui.INK, true))
        })

        // Details
        val details = Ui.card(this)
        var bqrBank: Spinner? = null
        if (isBqr) {
            if (showSecrets) addField(details, "payload", "Bangla QR data", s(m, "payload"), rows = 4)
            else addField(details, "payload", "Bangla QR data (সেট করা আছে — বদলাতে নতুন data দিন)", "", rows = 4)
            if (banks.length() > 0) {
                details.addView(Ui.text(this, "QR টি কোন bank/wallet এর?", 12f, Ui.MUTED).apply {
                    layoutParams = Ui.lp(this@MethodEditActivity, top = 10)
                })
                val sp = Spinner(this)
                val names = (0 until banks.length()).map { s(banks.getJSONObject(it), "name") }
                sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
                val sel = m.optInt("settle_bank_id", 0)
                // Example: banks [{id:3},{id:7}] with settle_bank_id 7 gives idx 1; with 9, idx is
                // -1, the first bank is selected, and saving sends 3.
                val idx = (0 until banks.length()).indexOfFirst { banks.getJSONObject(it).optInt("id") == sel }
                sp.setSelection(if (idx >= 0) idx else 0)
                details.addView(sp); bqrBank = sp
            }
        } else when (kind) {
            "personal", "agent", "merchant" ->
                addField(details, "number", "টাকা পাওয়ার নম্বর", s(m, "number"), type = InputType.TYPE_CLASS_PHONE)
            "account" -> {
                addField(details, "acc_name", "Account name", s(extra, "acc_name"))
                addField(details, "acc_no", "Account number", s(m, "number"))
                addField(details, "bank_name", "Bank name", s(extra, "bank_name"))
                addField(details, "branch", "Branch", s(extra, "branch"))
                addField(details, "swift", "SWIFT", s(extra, "swift"))
                addField(details, "routing", "Routing number", s(extra, "routing"), type = InputType.TYPE_CLASS_NUMBER)
            }
            "live" -> {
                // Keys are prefixed bk_ so the save loop can recognise them as secrets. When
                // hidden, the hint gains a note only if extra has a true has_<key> flag.
                fun secret(key: String, hint: String) =
                    if (showSecrets) addField(details, "bk_$key", hint, s(extra, key))
                    else addField(details, "bk_$key", hint + if (extra.optBoolean("has_$key")) " (সেট আছে — বদলাতে নতুন মান দিন)" else "", "")
                secret("app_key", "bKash App Key")
                secret("app_secret", "bKash App Secret")
                secret("username", "Username")
                secret("password", "Password")
                addField(details, "bk_base", "Base URL",
                    s(extra, "base").ifEmpty { "https://tokenized.pay.bka.sh/v1.2.0-beta" }, type = InputType.TYPE_TEXT_VARIATION_URI)
            }
        }
        content.addView(details)

        // Settings
        val settings = Ui.card(this)
        settings.addView(Ui.text(this, "Checkout সেটিং", 14f, Ui.INK, true))
        // Each key is both the JSON field read from the item and the key sent on save.
        fun setting(key: String, label: String, type: Int = Ui.NUM) =
            inputs.put(key, Ui.field(this, label, s(m, key), type).also { settings.addView(it) })
        setting("label", "Label (শুধু আপনার জন্য)", type = InputType.TYPE_CLASS_TEXT)
        setting("disp_name", "Checkout এ দেখানো নাম", type = InputType.TYPE_CLASS_TEXT)
        setting("badge", "Badge (সর্বোচ্চ ১৪ অক্ষর)", type = InputType.TYPE_CLASS_TEXT)
        setting("min_amount", "Min amount")
        setting("max_amount", "Max amount")
        setting("fixed_charge", "Fixed charge")
        setting("pct_charge", "Charge %")
        setting("fixed_discount", "Fixed discount")
        setting("pct_discount", "Discount %")
        setting("window_min", "Payment time (মিনিট)", type = InputType.TYPE_CLASS_NUMBER)
        // The switch starts on only when status is exactly 1; any other or missing value shows it
        // off.
        val sw = Ui.switch_(this, "চালু (Active)", m.optInt("status") == 1)
        settings.addView(sw)
        content.addView(settings)

        content.addView(Ui.btn(this, "Save") {
            val body = JSONObject().put("action", "save").put("brand_id", brandId)
                .put("id", if (isBqr) "bqr" else m.get("id").toString().toInt())
                .put("status", if (sw.isChecked) 1 else 0)
            for ((k, f) in inputs) {
                val v = Ui.value(f)
                // A blank payload or bk_ field is omitted so the stored value stays; any other
                // blank field is sent as an empty string.
                if (v.isEmpty() && (k == "payload" || k.startsWith("bk_"))) continue // keep existing
                body.put(k, v)
            }
            bqrBank?.let { s ->
                if (banks.length() > 0) body.put("settle_bank_id", banks.getJSONObject(s.selectedItemPosition.coerceAtLeast(0)).optInt("id"))
            }
            // On success, the server's message is shown, or "Saved" if none was returned, and the
            // screen closes.
            call("methods.php", body) {
                toast(s(it, "message").ifEmpty { "Saved" }); finish()
            }
        }.apply { layoutParams = Ui.lp(this@MethodEditActivity, top = 4) })
    }

    /**
     * Creates a field with the given hint and initial value, records it under key in inputs so
     * Save includes it, and attaches it to the given card.
     */
    private fun addField(cardParent: LinearLayout, key: String, hint: String, v: String,
                         type: Int = InputType.TYPE_CLASS_TEXT, rows: Int = 1): TextInputLayout {
        val f = Ui.field(this, hint, v, type, rows)
        inputs[key] = f
        cardParent.addView(f)
        return f
    }
}
