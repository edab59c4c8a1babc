/*
 * Shows the current plan. It fetches its status from plan.php, then builds a countdown header, a
 * details card and, when both the response and the plan allow it, a renew card with a
 * payment-gateway chooser. render clears all view references and state, turns the plan's
 * Asia/Dhaka date strings into epoch milliseconds, and corrects the device clock by the server
 * timestamp. A one-second Runnable on the main-looper handler then drives updateCountdown until
 * the activity pauses or renders again. Renewing asks plan.php for a payment URL and order id and
 * opens PaymentWebActivity for a result; on return, checkOrder queries the order status and
 * reloads when it is paid.
 */
package com.zalvoria.smsapp

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class PlanActivity : BaseActivity() {
    override val screenTitle = "Active Plan"
    override fun allowed(): Boolean = Perm.can(this, "plan_view")

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Epoch milliseconds from parse; a missing or unparsable date leaves 0, which makes the plan
     * count as expired.
     */
    private var expMs = 0L
    private var startMs = 0L
    private var active = false
    /**
     * Adding this to the client clock estimates server time, e.g. server_ts 1000 s (1,000,000 ms)
     * against a client clock of 999,000 ms gives an offset of 1000.
     */
    private var offset = 0L              // server_ts − client clock
    private var planPrice = ""
    /**
     * Zero means no payment is waiting to be checked; it is set just before the payment screen
     * opens.
     */
    private var orderId = 0

    private var header: LinearLayout? = null
    private var tvPill: TextView? = null
    private var tvCaption: TextView? = null
    private var tvPct: TextView? = null
    private var fill: View? = null
    private var fillAnim: ValueAnimator? = null
    private var boxes: List<Box> = emptyList()
    /**
     * Null means the header colours and texts have not been applied yet, so the first
     * updateCountdown after render always sets them.
     */
    private var expiredShown: Boolean? = null

    private var selGw = ""
    private val gwCards = ArrayList<Triple<String, FrameLayout, android.widget.ImageView>>() // id,card,check
    private val gwNames = HashMap<String, String>()
    private var renewBtn: com.google.android.material.button.MaterialButton? = null

    /**
     * The result code is ignored: any return from the payment screen triggers checkOrder, which
     * asks the server for the real outcome.
     */
    private val payLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { checkOrder() }

    override fun onPause() {
        super.onPause()
        // Stops the countdown while the activity is not visible; only render posts it again.
        handler.removeCallbacks(tick)
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Cancelled so the update listener no longer resizes the fill view after destruction.
        fillAnim?.cancel()
        super.onDestroy()
    }

    private fun checkOrder() {
        // Guards against a payment-screen return that has no order recorded.
        if (orderId == 0) return
        val b = JSONObject().put("action", "order_status").put("order_id", orderId)
        call("plan.php", b) { j ->
            orderId = 0
            val st = j.optJSONObject("order")?.s("status")
            // Only "paid" reloads the screen; "failed" and any other or missing status only show a
            // message.
            when (st) {
                "paid" -> { toast("Payment সফল — Plan renew হয়েছে ✔"); load() }
                "failed" -> toast("Payment সম্পন্ন হয়নি। আবার চেষ্টা করুন।")
                else -> toast("Payment সম্পন্ন হয়নি (pending)।")
            }
        }
    }

    private fun parse(s: String): Long = try {
        // The server dates are read as Asia/Dhaka wall-clock time, whatever the device time zone
        // is.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("Asia/Dhaka")
        f.parse(s)?.time ?: 0L
    } catch (e: Exception) { 0L }

    override fun load() {
        call("plan.php", JSONObject().put("action", "status")) { j -> render(j) }
    }

    private val tick = object : Runnable {
        // Re-posts itself every second; render removes pending callbacks before posting, so two
        // chains never run at once.
        override fun run() { updateCountdown(); handler.postDelayed(this, 1000L) }
    }

    private fun render(j: JSONObject) {
        handler.removeCallbacks(tick)
        fillAnim?.cancel()
        // render can run more than once (for example after a paid renewal), so every earlier view
        // and reference is discarded first.
        content.removeAllViews()
        boxes = emptyList()
        gwCards.clear()
        expiredShown = null

        val plan = j.optJSONObject("plan")
        // Either no plan object or a null plan name is treated as "no plan bought", and no
        // countdown is started.
        if (plan == null || plan.isNull("plan")) {
            val ctx = this
            content.addView(Ui.card(ctx).apply {
                addView(Ui.text(ctx, "এখনো কোনো plan কেনা হয়নি। Dashboard থেকে plan কিনুন।", 13f, Ui.MUTED))
            })
            return
        }

        val srv = j.optLong("server_ts", 0L)
        // Without a server_ts the offset is 0 and the device clock is used as it is.
        offset = if (srv > 0) srv * 1000L - System.currentTimeMillis() else 0L
        expMs = parse(plan.s("expires_at"))
        startMs = parse(plan.s("starts_at"))
        active = plan.optBoolean("active")
        planPrice = plan.s("price")

        content.addView(buildHeader(plan))
        content.addView(buildDetails(plan))
        // The renew card needs permission from both the response (can_renew) and the plan itself
        // (renewable).
        if (j.optBoolean("can_renew") && plan.optBoolean("renewable")) {
            content.addView(buildRenew(j))
        }

        // Runs once right away so the boxes hold real values before the entrance animation and the
        // first tick one second later.
        updateCountdown()
        animateIn()
        handler.postDelayed(tick, 1000L)
    }

    // ── Premium countdown header ───────────────────────────────────
    private fun grad(expired: Boolean) = android.graphics.drawable.GradientDrawable().apply {
        orientation = android.graphics.drawable.GradientDrawable.Orientation.TL_BR
        // Two different colour pairs mark the expired and active states; they are swapped only
        // when that state changes.
        colors = if (expired) intArrayOf(Color.parseColor("#F87171"), Color.parseColor("#DC2626"))
        else intArrayOf(Color.parseColor("#60A5FA"), Color.parseColor("#2563EB"))
        cornerRadius = Ui.dp(this@PlanActivity, 20).toFloat()
    }

    private fun makeBox(label: String): Box {
        val ctx = this
        val box = Ui.vbox(ctx).apply {
            gravity = Gravity.CENTER
            background = Ui.bg(ctx, Color.argb(46, 255, 255, 255), 14)
            setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 10))
            // Width 0 with weight 1 gives the four boxes equal shares of the row.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(Ui.dp(ctx, 3), 0, Ui.dp(ctx, 3), 0) }
        }
        val num = TextView(ctx).apply {
            text = "00"; textSize = 27f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }
        val lab = TextView(ctx).apply {
            text = label; textSize = 10.5f; letterSpacing = 0.08f; gravity = Gravity.CENTER
            setTextColor(Color.argb(205, 255, 255, 255))
        }
        box.addView(num); box.addView(lab)
        // The returned Box keeps the number TextView so setBox can change and animate it later.
        return Box(box, num)
    }

    private fun buildHeader(p: JSONObject): LinearLayout {
        val ctx = this
        val h = Ui.vbox(ctx).apply {
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16))
            layoutParams = Ui.lp(ctx, bottom = 12)
            elevation = Ui.dp(ctx, 3).toFloat()
        }
        header = h

        h.addView(Ui.hbox(ctx).apply {
            addView(Ui.text(ctx, p.s("plan"), 20f, Color.WHITE, true).apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            tvPill = TextView(ctx).apply {
                textSize = 11.5f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
                setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 4), Ui.dp(ctx, 12), Ui.dp(ctx, 4))
                background = Ui.bg(ctx, Color.argb(56, 255, 255, 255), 20)
            }
            addView(tvPill!!)
        })

        tvCaption = Ui.text(ctx, "", 12.5f, Color.argb(220, 255, 255, 255)).apply {
            layoutParams = Ui.lp(ctx, top = 14, bottom = 8)
        }
        h.addView(tvCaption!!)

        // countdown boxes
        val row = Ui.hbox(ctx)
        // Order matters: updateCountdown writes days, hours, minutes and seconds into indexes 0 to
        // 3.
        boxes = listOf(makeBox("DAYS"), makeBox("HOURS"), makeBox("MINUTES"), makeBox("SECONDS"))
        boxes.forEach { row.addView(it.root) }
        h.addView(row)

        // progress bar
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // With weightSum 100, the fill view's weight is read directly as a percentage of the
            // bar width.
            weightSum = 100f
            background = Ui.bg(ctx, Color.argb(56, 255, 255, 255), 8)
            layoutParams = Ui.lp(ctx, -1, Ui.dp(ctx, 8), top = 16)
        }
        fill = View(ctx).apply {
            background = Ui.bg(ctx, Color.WHITE, 8)
            // Starts at weight 0; animateIn grows it to the remaining percentage.
            layoutParams = LinearLayout.LayoutParams(0, -1, 0f)
        }
        bar.addView(fill)
        h.addView(bar)

        h.addView(Ui.hbox(ctx).apply {
            layoutParams = Ui.lp(ctx, top = 8)
            tvPct = Ui.text(ctx, "", 11.5f, Color.argb(220, 255, 255, 255)).apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            addView(tvPct!!)
            addView(Ui.text(ctx, "শেষ: " + p.s("expires_at"), 11.5f, Color.argb(220, 255, 255, 255)))
        })
        return h
    }

    private fun setBox(b: Box, v: Int) {
        // Same value, so it returns without reanimating; most boxes change far less often than
        // once a second.
        if (b.cur == v) return
        val first = b.cur == -1
        b.cur = v
        val s = String.format(Locale.US, "%02d", v)
        // A cur of -1 marks a box that has never been set, so its first value appears without
        // animation.
        if (first) { b.num.text = s; return }
        val off = Ui.dp(this, 10).toFloat()
        // Slides the old number up while fading it out, swaps the text, then brings the new number
        // in from below the same distance.
        b.num.animate().translationY(-off).alpha(0f).setDuration(110).withEndAction {
            b.num.text = s; b.num.translationY = off
            b.num.animate().translationY(0f).alpha(1f).setDuration(150).start()
        }.start()
    }

    private fun updateCountdown() {
        if (boxes.size < 4) return
        val remaining = expMs - (System.currentTimeMillis() + offset)
        // An inactive plan counts as expired even when time remains, and so does a remaining time
        // of 0 or less.
        val expired = !active || remaining <= 0

        if (expiredShown != expired) {
            expiredShown = expired
            header?.background = grad(expired)
            tvPill?.text = if (expired) "Expired" else "Active"
            tvCaption?.text = if (expired) "Plan এর মেয়াদ শেষ হয়েছে — Renew করুন" else "মেয়াদ শেষ হতে বাকি"
        }
        val total = expMs - startMs
        // Share of the plan period still left, e.g. 15 days remaining of a 30-day period gives 50;
        // clamped to 0–100, and 0 when the period length is not positive.
        val pct = if (expired) 0f else if (total > 0) (remaining * 100f / total).coerceIn(0f, 100f) else 0f
        if (expired) {
            boxes.forEach { setBox(it, 0) }
            tvPct?.text = "0% বাকি"
            setFill(0f)
            return
        }
        // Whole seconds left, e.g. 90,061,000 ms gives t = 90061, shown as 1 day, 1 hour (3661 /
        // 3600), 1 minute (61 / 60) and 1 second.
        val t = remaining / 1000
        setBox(boxes[0], (t / 86400).toInt())
        setBox(boxes[1], ((t % 86400) / 3600).toInt())
        setBox(boxes[2], ((t % 3600) / 60).toInt())
        setBox(boxes[3], (t % 60).toInt())
        tvPct?.text = "${pct.toInt()}% বাকি"
        setFill(pct)
        // tick pop on seconds
        boxes[3].root.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).withEndAction {
            boxes[3].root.animate().scaleX(1f).scaleY(1f).setDuration(220).start()
        }.start()
    }

    private fun setFill(pct: Float) {
        val f = fill ?: return
        // While the intro animator runs, ticks leave the fill alone; the next tick after it ends
        // sets the weight.
        if (fillAnim?.isRunning == true) return // intro controls fill — avoid weight fight
        (f.layoutParams as LinearLayout.LayoutParams).weight = pct
        f.requestLayout()
    }

    private fun animateIn() {
        boxes.forEachIndexed { i, b ->
            b.root.alpha = 0f
            b.root.translationY = Ui.dp(this, 22).toFloat()
            b.root.animate().alpha(1f).translationY(0f).setStartDelay(i * 90L).setDuration(380)
                .setInterpolator(DecelerateInterpolator()).start()
        }
        val f = fill ?: return
        val total = expMs - startMs
        val remaining = expMs - (System.currentTimeMillis() + offset)
        // Uses the same expiry and percentage rules as updateCountdown, so the intro ends where
        // the ticks continue.
        val target = if (!active || remaining <= 0 || total <= 0) 0f
        else (remaining * 100f / total).coerceIn(0f, 100f)
        val anim = ValueAnimator.ofFloat(0f, target).apply {
            duration = 1000; startDelay = 250; interpolator = DecelerateInterpolator()
            addUpdateListener { v ->
                (f.layoutParams as LinearLayout.LayoutParams).weight = v.animatedValue as Float
                f.requestLayout()
            }
        }
        anim.start()
        fillAnim = anim
    }

    // ── plan details ───────────────────────────────────────────────
    private fun buildDetails(p: JSONObject): LinearLayout {
        val card = Ui.card(this)
        card.addView(Ui.text(this, "Plan এর তথ্য", 15f, Ui.INK, true))
        fun row(label: String, value: String) {
            val r = Ui.hbox(this)
            r.layoutParams = Ui.lp(this, top = 8)
            r.addView(Ui.text(this, label, 13f, Ui.MUTED).apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            r.addView(Ui.text(this, value, 13f, Ui.INK, true))
            card.addView(r)
        }
        // A limit of 0 from the server is shown as "Unlimited".
        fun lim(n: Int) = if (n == 0) "Unlimited" else n.toString()
        row("Transaction", p.optInt("txn_used").toString() + " / " + lim(p.optInt("txn_limit")))
        row("Brand limit", lim(p.optInt("brand_limit")))
        row("Device limit", lim(p.optInt("device_limit")))
        row("Renew মূল্য", "৳" + p.s("price") + " / " + p.optInt("days") + " দিন")
        return card
    }

    // ── renew with gateway chooser ──────────────────────────────────
    private fun buildRenew(j: JSONObject): LinearLayout {
        val ctx = this
        val card = Ui.card(this)
        card.addView(Ui.text(this, "Plan Renew", 15f, Ui.INK, true))
        card.addView(Ui.text(this, "পেমেন্ট মাধ্যম বাছুন", 12f, Ui.MUTED).apply {
            layoutParams = Ui.lp(ctx, top = 2, bottom = 10)
        })

        val arr = j.optJSONArray("gateways")
        val list = ArrayList<JSONObject>()
        if (arr != null) for (i in 0 until arr.length()) list.add(arr.getJSONObject(i))
        // With no gateways in the response, one default entry is added so the chooser and the
        // button still work.
        if (list.isEmpty()) list.add(JSONObject().put("id", "bkash").put("name", "bKash"))
        // The first gateway starts selected; updateSelection and updateRenewText below then
        // reflect it.
        selGw = list[0].s("id")

        val chooser = Ui.hbox(ctx)
        for (g in list) {
            val gid = g.s("id")
            gwNames[gid] = g.s("name")
            val gwCard = FrameLayout(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, Ui.dp(ctx, 98), 1f).apply { setMargins(Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4), 0) }
                foreground = Ui.ripple(ctx)
                isClickable = true
            }
            val inner = Ui.vbox(ctx).apply {
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(-1, -1)
                setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10))
            }
            val img = android.widget.ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(-1, Ui.dp(ctx, 38))
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            }
            val logo = g.s("logo")
            if (logo.isNotEmpty()) Img.load(logo, img)
            else if (gid == "ext") img.setImageResource(R.drawable.pb_logo)
            inner.addView(img)
            inner.addView(Ui.text(ctx, g.s("name"), 12.5f, Ui.INK, true).apply {
                gravity = Gravity.CENTER
                layoutParams = Ui.lp(ctx, top = 8)
            })
            val check = Ui.icon(ctx, R.drawable.ic_check_circle, Ui.BLUE, 20).apply {
                layoutParams = FrameLayout.LayoutParams(Ui.dp(ctx, 20), Ui.dp(ctx, 20), Gravity.END or Gravity.TOP)
                    .apply { setMargins(0, Ui.dp(ctx, 8), Ui.dp(ctx, 8), 0) }
                visibility = View.GONE
            }
            gwCard.addView(inner); gwCard.addView(check)
            gwCard.setOnClickListener {
                // Tapping the card that is already selected does nothing, so it does not restyle
                // or pulse again.
                if (selGw == gid) return@setOnClickListener
                selGw = gid
                updateSelection()
                updateRenewText()
                gwCard.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).withEndAction {
                    gwCard.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
                }.start()
            }
            // Kept so updateSelection can restyle every card and show the check icon only on the
            // selected one.
            gwCards.add(Triple(gid, gwCard, check))
            chooser.addView(gwCard)
        }
        card.addView(chooser)

        renewBtn = Ui.btn(ctx, "Renew করুন", icon = R.drawable.ic_verified) {
            call("plan.php", JSONObject().put("action", "renew").put("gateway", selGw)) { r ->
                val url = r.s("payment_url")
                if (!url.startsWith("https://")) { toast("Payment link পাওয়া যায়নি"); return@call }
                // Stored before launching, so checkOrder knows which order to query when the
                // payment screen returns.
                orderId = r.optInt("order_id")
                payLauncher.launch(Intent(this, PaymentWebActivity::class.java)
                    .putExtra("url", url).putExtra("order_id", orderId))
            }
        }.apply { layoutParams = Ui.lp(ctx, top = 14) }
        card.addView(renewBtn!!)

        updateSelection()
        updateRenewText()
        return card
    }

    private fun updateSelection() {
        for ((gid, card, check) in gwCards) {
            val selected = gid == selGw
            card.background = Ui.bg(this, if (selected) Ui.soft(Ui.BLUE) else Color.WHITE, 14).apply {
                setStroke(Ui.dp(this@PlanActivity, if (selected) 2 else 1), if (selected) Ui.BLUE else Ui.LINE)
            }
            check.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    private fun updateRenewText() {
        // If the selected id has no name, the button falls back to the generic label; the price is
        // always taken from the last render.
        val nm = gwNames[selGw] ?: ""
        renewBtn?.text = if (nm.isNotEmpty()) "$nm দিয়ে Renew করুন — ৳$planPrice" else "Renew করুন — ৳$planPrice"
    }
}
