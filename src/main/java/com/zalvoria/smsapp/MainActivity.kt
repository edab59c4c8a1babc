package com.zalvoria.smsapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** The launcher: Login on a fresh install, else the dashboard. */
class MainActivity : AppCompatActivity() {
    private val askSms = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Store.isLoggedIn(this)) { goLogin(); return }
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.btnPerm).setOnClickListener { askSms.launch(Manifest.permission.RECEIVE_SMS) }
        findViewById<Button>(R.id.btnSync).setOnClickListener { Scheduler.syncNow(this); render() }
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            Store.clearSession(this); Scheduler.cancelAll(this); goLogin()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!Store.isLoggedIn(this)) { if (!isFinishing) goLogin(); return }
        render()
        BaseActivity.pool.execute {
            Perm.refresh(this)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!Store.isLoggedIn(this)) goLogin() else render()
            }
        }
    }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun render() {
        findViewById<TextView>(R.id.tvDevice).text = Store.deviceName(this)
        findViewById<TextView>(R.id.tvSite).text = Config.HOST
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        findViewById<TextView>(R.id.tvPerm).text = if (granted) "SMS forwarding চালু আছে" else "SMS permission নেই — forwarding বন্ধ"
        findViewById<Button>(R.id.btnPerm).visibility = if (granted) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvPending).text = "Pending: ${Store.pendingCount(this)}"
        val last = Store.lastSync(this)
        findViewById<TextView>(R.id.tvLastSync).text =
            "Last sync: " + if (last == 0L) "এখনো হয়নি" else DateFormat.format("dd MMM yyyy, hh:mm a", last)

        val body = findViewById<LinearLayout>(R.id.body)
        body.removeAllViews()
        fun entry(label: String, cap: String, screen: Class<*>) {
            if (Perm.can(this, cap)) body.addView(Ui.btn(this, label, true) { startActivity(Intent(this, screen)) }
                .apply { layoutParams = Ui.lp(this@MainActivity, bottom = 6) })
        }
        entry("Brands", "brand_view", BrandsActivity::class.java)
        entry("Payment Methods", "pm_view", MethodsActivity::class.java)
        entry("Transactions", "txn_view", TransactionsActivity::class.java)
        entry("SMS Data", "sms_view", SmsDataActivity::class.java)
        entry("Active Plan", "plan_view", PlanActivity::class.java)

        val list = findViewById<LinearLayout>(R.id.list)
        list.removeAllViews()
        val hist = Store.history(this)
        if (hist.isEmpty()) list.addView(Ui.text(this, "এখনো কোনো SMS পাঠানো হয়নি", 13f, Ui.MUTED))
        for (h in hist) {
            val st = h.s("st")
            val row = Ui.hbox(this).apply { layoutParams = Ui.lp(this@MainActivity, top = 8) }
            row.addView(Ui.text(this, "${h.s("s")}  ৳${h.s("amt")}  ${h.s("trx")}", 13f, Ui.INK).apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
            row.addView(Ui.chip(this, st, when (st) { "verified", "sent" -> Ui.GREEN; "pending", "duplicate" -> Ui.AMBER; else -> Ui.RED }))
            list.addView(row)
        }
    }
}
