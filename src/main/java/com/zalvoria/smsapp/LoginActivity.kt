package com.zalvoria.smsapp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** E-mail + device key → login.php; on success the session is saved and the dashboard opens. */
class LoginActivity : AppCompatActivity() {
    private lateinit var err: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        err = findViewById(R.id.tvError)
        val email = findViewById<EditText>(R.id.etEmail)
        val key = findViewById<EditText>(R.id.etKey)
        val btn = findViewById<Button>(R.id.btnLogin)
        btn.setOnClickListener {
            val e = email.text.toString().trim()
            val k = key.text.toString().trim()
            if (e.isEmpty() || k.isEmpty()) { show("Email আর device key দুটোই দিন"); return@setOnClickListener }
            btn.isEnabled = false
            err.visibility = View.GONE
            BaseActivity.pool.execute {
                val body = JSONObject().put("email", e).put("key", k).put("device", Build.MODEL ?: "Android")
                val r = try { Api.post("login.php", body) } catch (x: Exception) { null }
                val j = r?.json
                if (r != null && r.code in 200..299 && j?.optBoolean("status") == true) {
                    Store.saveSession(this, j.s("token"), j.s("name"), e)
                    Perm.refresh(this)
                    Scheduler.schedulePing(this)
                }
                runOnUiThread {
                    btn.isEnabled = true
                    when {
                        r == null -> show("Server এ connect করা যাচ্ছে না। Internet check করুন।")
                        Store.isLoggedIn(this) -> {
                            startActivity(Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            finish()
                        }
                        else -> show(j?.s("message")?.ifEmpty { null } ?: "Login ব্যর্থ (code ${r.code})")
                    }
                }
            }
        }
    }

    private fun show(m: String) { err.text = m; err.visibility = View.VISIBLE }
}
