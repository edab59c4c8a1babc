/*
 * Creates a new brand or views and edits an existing one. load fetches the brand with a "get"
 * action on brands.php, or renders an empty form when the id is 0, and render then builds the
 * fields, the logo picker and the save button. Picking an image runs readLogo, which downsizes and
 * encodes it into logo; save sends that with the form through callForm. After a save, a new brand
 * closes the screen and an existing one is fetched and rebuilt. apiKeyCard adds key controls only
 * when the loaded brand has an api_key and the user holds brand_key on it.
 */
package com.zalvoria.smsapp

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class BrandEditActivity : BaseActivity() {
    /**
     * An id of 0, which is also the value when the extra is missing, means a new brand.
     */
    private val brandId by lazy { intent.getIntExtra("id", 0) }
    /**
     * Reads the extra directly instead of through brandId, with the same rule that 0 means a new
     * brand.
     */
    override val screenTitle get() = if (intent.getIntExtra("id", 0) == 0) "নতুন Brand" else "Brand"
    /**
     * Creating needs brand_create. An existing brand opens with either brand_view or brand_edit on
     * that id.
     */
    override fun allowed() = if (brandId == 0) Perm.can(this, "brand_create")
        else Perm.canOn(this, "brand_view", brandId) || Perm.canOn(this, "brand_edit", brandId)
    private var built = false
    override fun load() {
        // Build only once per load; a failed fetch clears built so the next resume fetches again.
        // Clearing logo drops any pending upload when a save triggers a rebuild.
        if (built) return; built = true; logo = null
        if (brandId == 0) render(null)
        else call("brands.php", JSONObject().put("action", "get").put("id", brandId), onFail = { built = false }) { render(it.optJSONObject("brand")) }
    }

    /**
     * Holds the encoded image waiting to be uploaded, and null when no new logo was picked. It is
     * passed as-is to callForm on save.
     */
    private var logo: Triple<String, String, ByteArray>? = null   // (filename, mime, bytes)
    /**
     * Kept so readLogo, which runs later in the picker callback, can update the view made by the
     * latest render.
     */
    private var preview: ImageView? = null
    /**
     * Registered as a field initializer so it exists before the activity starts. A null uri, from
     * a cancelled pick, is ignored.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) readLogo(uri) }

    private fun render(b: JSONObject?) {
        content.removeAllViews()
        // New brands are editable; existing ones need brand_edit, otherwise the form is read-only.
        val brandEdit = brandId == 0 || Perm.canOn(this, "brand_edit", brandId)
        if (!brandEdit) content.addView(Ui.text(this, "শুধু দেখার অনুমতি আছে — edit করা যাবে না।", 12f, Ui.AMBER).apply { layoutParams = Ui.lp(this@BrandEditActivity, bottom = 8) })
        val card = Ui.card(this)
        val name = Ui.field(this, "Brand name *", b?.s("name") ?: "")
        val company = Ui.field(this, "Company", b?.s("company") ?: "")
        val domain = Ui.field(this, "Domain (example.com)", b?.s("domain") ?: "", InputType.TYPE_TEXT_VARIATION_URI)
        val email = Ui.field(this, "Email", b?.s("email") ?: "", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val phone = Ui.field(this, "Phone", b?.s("phone") ?: "", InputType.TYPE_CLASS_PHONE)
        // The defaults (10, 50000 and 15 for the expiry below) apply when there is no brand or its
        // stored value is empty.
        val min = Ui.field(this, "Min amount", b?.s("min_amount").orEmpty().ifEmpty { "10" }, Ui.NUM)
        val max = Ui.field(this, "Max amount", b?.s("max_amount").orEmpty().ifEmpty { "50000" }, Ui.NUM)
        val expiry = Ui.field(this, "Payment time (মিনিট)", b?.s("expiry_min").orEmpty().ifEmpty { "15" }, InputType.TYPE_CLASS_NUMBER)
        // Read-only users still see every value, but all eight fields are disabled.
        listOf(name, company, domain, email, phone, min, max, expiry).forEach { it.isEnabled = brandEdit; card.addView(it) }
        // logo picker + preview
        val pv = ImageView(this).apply {
            layoutParams = Ui.lp(this@BrandEditActivity, Ui.dp(this@BrandEditActivity, 72), Ui.dp(this@BrandEditActivity, 72), top = 12)
            background = Ui.bg(this@BrandEditActivity, Color.parseColor("#F1F5F9"), 12)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        preview = pv
        Img.load(b?.s("logo"), pv)
        card.addView(Ui.text(this, "Logo", 12f, Ui.MUTED).apply { layoutParams = Ui.lp(this@BrandEditActivity, top = 12) })
        card.addView(pv)
        if (brandEdit) card.addView(Ui.btn(this, "Logo বাছুন", true, compact = true, icon = R.drawable.ic_image) { pick.launch("image/*") }.apply { layoutParams = Ui.lp(this@BrandEditActivity, top = 8) })
        content.addView(card)

        if (brandEdit) content.addView(Ui.btn(this, if (brandId == 0) "Brand তৈরি করুন" else "Save") {
            // An empty name shows a toast and leaves the click handler without sending anything.
            val nm = Ui.value(name).ifEmpty { toast("Brand name দিন"); return@btn }
            val form = hashMapOf("action" to "save", "name" to nm, "company" to Ui.value(company), "domain" to Ui.value(domain),
                "email" to Ui.value(email), "phone" to Ui.value(phone), "min_amount" to Ui.value(min), "max_amount" to Ui.value(max), "expiry_min" to Ui.value(expiry))
            // For a new brand the form carries no id.
            if (brandId != 0) form["id"] = brandId.toString()
            callForm("brands.php", form, logo) { r -> toast(r.s("message").ifEmpty { "Saved" })
                // Clearing built is needed because load otherwise returns at once and the form
                // would keep its old data.
                if (brandId == 0) finish() else { built = false; load() } }
        }.apply { layoutParams = Ui.lp(this@BrandEditActivity, bottom = 12) })

        // A new brand never gets the key card, because b is null.
        b?.takeIf { it.has("api_key") && Perm.canOn(this, "brand_key", brandId) }?.let { apiKeyCard(it) }
    }

    private fun apiKeyCard(b: JSONObject) {
        // A var, so after Regenerate the Show and Copy handlers read the new key through the
        // captured variable.
        var key = b.s("api_key")
        val card = Ui.card(this)
        card.addView(Ui.text(this, "API Key", 15f, Ui.INK, true))
        // The mask is always 24 bullets whatever the key length, and selection is off so the
        // hidden text can't be copied.
        val txt = Ui.text(this, "•".repeat(24), 13f, Ui.MUTED).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(false); layoutParams = Ui.lp(this@BrandEditActivity, top = 8, bottom = 8) }
        card.addView(txt)
        var shown = false
        val row = Ui.hbox(this)
        // Each button gets width 0 and weight 1, so the buttons share the row equally.
        fun small(label: String, secondary: Boolean, tint: Int? = null, onClick: () -> Unit) {
            row.addView(Ui.btn(this, label, secondary, tint, compact = true, onClick = onClick).apply {
                layoutParams = Ui.lp(this@BrandEditActivity, 0, -2, right = 6).also { it.weight = 1f }
            })
        }
        small("Show", true) { shown = !shown; txt.text = if (shown) key else "•".repeat(24) }
        small("Copy", true) { (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("api key", key)); toast("Copy হয়েছে") }
        small("Regenerate", true, Ui.RED) {
            confirm("API key বদলাবেন?", "পুরনো key দিয়ে আর API কাজ করবে না। সাইটে নতুন key বসাতে হবে।", "Regenerate") {
                // On success the new key is shown unmasked, and shown is set so the next Show
                // press hides it.
                call("brands.php", JSONObject().put("action", "regen_key").put("id", brandId)) { r ->
                    key = r.s("api_key"); shown = true; txt.text = key; toast("নতুন key তৈরি হয়েছে")
                }
            }
        }
        card.addView(row)
        content.addView(card)
    }

    private fun readLogo(uri: Uri) {
        try {
            // The first pass reads only the dimensions, without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            // Doubles until both sides fit in 1024. For example, 3000×2000 gives 1500 at scale 2
            // and 750×500 at scale 4, so the result is 4.
            var scale = 1; while (opts.outWidth / scale > 1024 || opts.outHeight / scale > 1024) scale *= 2
            val opts2 = BitmapFactory.Options().apply { inSampleSize = scale }
            // The stream is opened again because the first pass used up the previous one. A null
            // bitmap returns quietly without a toast.
            val bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) } ?: return
            var bytes: ByteArray; var mime: String; var name: String
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it); bytes = it.toByteArray(); mime = "image/png"; name = "logo.png" }
            // The JPEG result is kept even if it is still above the limit.
            if (bytes.size > 1_900_000) { // PNG too big → JPEG fallback
                ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it); bytes = it.toByteArray(); mime = "image/jpeg"; name = "logo.jpg" }
            }
            logo = Triple(name, mime, bytes)
            preview?.setImageBitmap(bmp)
        } catch (_: Exception) { fail() }
    }
    /**
     * Called for any exception while reading or encoding. logo keeps its previous value.
     */
    private fun fail() { toast("Image পড়া যায়নি") }
}
