/*
 * Base screen that blocks screenshots, sends logged-out users to login, and builds a top bar, a
 * progress bar and a scrolling content column. Each time it resumes, it refreshes permissions on a
 * shared thread pool and calls load only if allowed still passes. call and callForm run requests
 * on that pool and pass the results back on the UI thread to handle. handle turns them into onOk,
 * a toast plus onFail, a logout on 401, or a permission recheck on a forbidden 403. busy keeps a
 * counter so the bar stays visible until every overlapping request has finished.
 */
package com.zalvoria.smsapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONObject

/**
 * Common scaffolding: auth guard, threaded POST, permission gate.
 * Subclasses provide title + allowed() + load().
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Checked through checkAllowed after every permission refresh; false closes the screen.
     */
    protected abstract fun allowed(): Boolean
    protected abstract fun load()
    protected abstract val screenTitle: String

    /**
     * Subclasses add their views here; it is assigned only when onCreate passes the login check.
     */
    protected lateinit var content: LinearLayout
    private lateinit var bar: LinearProgressIndicator
    /**
     * Number of running operations that asked for the progress bar.
     */
    private var busyN = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Returning here leaves content and bar unassigned; goLogin also finishes this activity.
        if (!Store.isLoggedIn(this)) {
            goLogin()
            return
        }
        val root = Ui.vbox(this).apply { setBackgroundColor(Ui.BG) }
        root.addView(Ui.topBar(this, screenTitle) { finish() })
        bar = LinearProgressIndicator(this).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        val scroll = ScrollView(this)
        content = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@BaseActivity, 16), Ui.dp(this@BaseActivity, 8),
                Ui.dp(this@BaseActivity, 16), Ui.dp(this@BaseActivity, 30))
        }
        scroll.addView(content, FrameLayout.LayoutParams(-1, -2))
        root.addView(bar)
        // Height 0 with weight 1 gives the scroll view all space left below the top bar and
        // progress bar.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0).apply { weight = 1f })
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        if (!Store.isLoggedIn(this)) {
            goLogin()
            return
        }
        // Refresh permissions, then gate.
        busy(true)
        // Perm.refresh runs off the UI thread, and load only runs after it, so every return to the
        // screen checks against fresh permissions.
        pool.execute {
            Perm.refresh(this)
            runOnUiThread {
                busy(false)
                // The screen may have been closed while the refresh was running.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!Store.isLoggedIn(this)) {
                    goLogin()
                } else if (checkAllowed()) {
                    load()
                }
            }
        }
    }

    protected fun checkAllowed(): Boolean {
        // When the permission is missing the user gets a toast and the screen is closed; callers
        // skip load when this returns false.
        if (!allowed()) {
            toast("এই কাজের অনুমতি এখন বন্ধ আছে (Dashboard → Devices → Edit access)")
            finish()
            return false
        }
        return true
    }

    protected fun busy(on: Boolean) {
        // Clamped at zero so an extra busy(false) cannot go negative; e.g. two requests start (2),
        // one ends (1), and the bar stays until 0.
        busyN = max(0, busyN + if (on) 1 else -1)
        bar.visibility = if (busyN > 0) View.VISIBLE else View.GONE
    }

    protected fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    protected fun goLogin() {
        // NEW_TASK with CLEAR_TASK removes the whole back stack, so Back cannot return to a screen
        // after logout.
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    protected fun confirm(title: String, msg: String, yes: String = "হ্যাঁ", onYes: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton(yes) { _, _ -> onYes() }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    /** JSON POST on a worker thread; onOk runs on the UI thread only if still alive. */
    protected fun call(
        endpoint: String,
        body: JSONObject = JSONObject(),
        showBar: Boolean = true,
        onFail: (() -> Unit)? = null,
        onOk: (JSONObject) -> Unit,
    ) {
        // With no stored token the request is dropped: no bar, and neither onOk nor onFail runs.
        val token = Store.token(this) ?: return
        if (showBar) busy(true)
        pool.execute {
            // put adds the token to the caller's own JSONObject, and the token is also sent as a
            // Bearer header. Any exception becomes null and is reported as a connection failure.
            val r = try { Api.post(endpoint, body.put("token", token), token) } catch (e: Exception) { null }
            runOnUiThread {
                if (showBar) busy(false)
                handle(r, onFail, onOk)
            }
        }
    }

    /** Multipart POST; an optional file is sent in the "logo" field. */
    protected fun callForm(
        endpoint: String,
        fields: Map<String, String>,
        file: Triple<String, String, ByteArray>? = null,
        onFail: (() -> Unit)? = null,
        onOk: (JSONObject) -> Unit,
    ) {
        val token = Store.token(this) ?: return
        busy(true)
        pool.execute {
            // The token is added as a form field; an existing token entry in fields is replaced
            // because the right-hand pair wins.
            val all = fields + ("token" to token)
            val r = try {
                // The Triple holds file name, MIME type and bytes, in that order.
                if (file != null) Api.multipart(endpoint, all, token, "logo", file.first, file.second, file.third)
                else Api.multipart(endpoint, all, token)
            } catch (e: Exception) { null }
            runOnUiThread {
                busy(false)
                handle(r, onFail, onOk)
            }
        }
    }

    private fun handle(r: ApiResp?, onFail: (() -> Unit)?, onOk: (JSONObject) -> Unit) {
        // Results that arrive after the screen has closed are dropped, so neither callback runs on
        // a finished activity.
        if (isFinishing || isDestroyed) return
        if (r == null) {
            toast("Server এ connect করা যাচ্ছে না। Internet check করুন।")
            onFail?.invoke()
            return
        }
        // A 401 clears the session and goes to login without calling onFail.
        if (r.code == 401) { Store.clearSession(this); goLogin(); return }
        val j = r.json
        // Success needs both a 2xx code and status true in the body. A 200 with status false or an
        // unparseable body goes down the failure path.
        if (r.code in 200..299 && j?.optBoolean("status") == true) {
            onOk(j)
            return
        }
        // With no usable message the code is shown, e.g. a 500 with no JSON gives the generic text
        // ending in code 500.
        val msg = j?.s("message")?.takeIf { it.isNotEmpty() } ?: "ব্যর্থ হয়েছে (code ${r.code})"
        toast(msg)
        // Server reports the action as forbidden → refresh perms, re-gate.
        if (r.code == 403 && j?.s("code") == "forbidden") {
            pool.execute {
                Perm.refresh(this)
                runOnUiThread {
                    if (!isFinishing && checkAllowed()) load()
                }
            }
        }
        // Runs for every failure except 401, after the toast and before any background permission
        // refresh finishes.
        onFail?.invoke()
    }

    companion object {
        /**
         * One cached pool is shared by all screens; it creates threads as needed and reuses idle
         * ones.
         */
        val pool: ExecutorService = Executors.newCachedThreadPool()
    }
}
