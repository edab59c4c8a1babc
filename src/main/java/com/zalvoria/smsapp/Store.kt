package com.zalvoria.smsapp

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * All local persistence in one place. Backed by EncryptedSharedPreferences
 * (AES-256-GCM master key) so the session token, queue and settings are encrypted at rest.
 */
object Store {
    /**
     * Volatile so a thread skipping the synchronized block sees a fully built instance, not a
     * half-published one.
     */
    @Volatile
    private var prefs: SharedPreferences? = null
    private val lock = Any()

    private fun p(c: Context): SharedPreferences {
        if (prefs == null) synchronized(lock) {
            if (prefs == null) {
                // The application context is kept so the cached instance never holds an Activity.
                val ctx = c.applicationContext
                val master = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                prefs = EncryptedSharedPreferences.create(
                    ctx, "pb_secure", master,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            }
        }; return prefs!!
    }

    // ===== settings & auth =====
    fun putStr(c: Context, k: String, v: String) = p(c).edit().putString(k, v).apply()
    fun getStr(c: Context, k: String, def: String = "") = p(c).getString(k, def) ?: def
    fun token(c: Context) = p(c).getString("token", null)
    fun isLoggedIn(c: Context) = !token(c).isNullOrEmpty()
    fun deviceName(c: Context) = p(c).getString("name", "") ?: ""
    fun email(c: Context) = p(c).getString("email", "") ?: ""

    fun saveSession(c: Context, token: String, name: String, email: String) {
        // clear() runs first, so a new login drops the previous account's queue, history,
        // whitelist and keywords.
        p(c).edit().clear().putString("token", token).putString("name", name)
            .putString("email", email).apply()
    }
    fun clearSession(c: Context) = synchronized(lock) {
        // logged out -> remove all protected data
        p(c).edit().clear().apply()
    }

    // ===== SMS queue (offline outbox) =====
    private fun readArr(c: Context, k: String): JSONArray =
        try { JSONArray(p(c).getString(k, "[]")) } catch (_: Exception) { JSONArray() }
    private const val MAX_QUEUE = 200
    private const val MAX_HIST = 40

    fun enqueue(c: Context, sender: String, body: String) = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()
        // bound the queue: drop the oldest entries if at the cap
        val q = readArr(c, "queue")
        q.put(JSONObject().put("id", id).put("s", sender).put("b", body).put("t", ts))
        // With 201 entries, keepFrom is 1 and only the oldest is dropped, keeping the newest 200.
        val trimmed = JSONArray(); val keepFrom = maxOf(0, q.length() - MAX_QUEUE)
        for (i in keepFrom until q.length()) trimmed.put(q.get(i))
        // history entry, newest first, capped
        val hist = readArr(c, "hist")
        val h = JSONObject().put("id", id).put("t", ts).put("s", sender)
            .put("trx", SmsFilter.trxId(body) ?: "").put("amt", SmsFilter.amount(body) ?: "").put("st", "pending")
        // The new entry goes first, then at most 39 older ones, so the total stays at 40.
        val nh = JSONArray(); nh.put(h)
        for (i in 0 until minOf(hist.length(), MAX_HIST - 1)) nh.put(hist.get(i))
        p(c).edit().putString("queue", trimmed.toString()).putString("hist", nh.toString()).apply()
    }

    fun peek(c: Context, n: Int): List<QItem> = synchronized(lock) {
        val a = readArr(c, "queue"); val out = mutableListOf<QItem>()
        // Items come oldest first, in the order they were queued.
        for (i in 0 until minOf(n, a.length())) {
            val o = a.getJSONObject(i)
            out.add(QItem(o.getString("id"), o.optString("s"), o.optString("b"), o.optLong("t")))
        }
        return out
    }

    fun remove(c: Context, ids: Set<String>) = synchronized(lock) {
        val a = readArr(c, "queue"); val n = JSONArray()
        for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (o.getString("id") !in ids) n.put(a.get(i)) }
        p(c).edit().putString("queue", n.toString()).apply()
    }

    /** Drop queued SMS (and mark them failed) older than maxAgeMs. */
    fun expireOld(c: Context, maxAgeMs: Long) = synchronized(lock) {
        val cutoff = System.currentTimeMillis() - maxAgeMs
        val expired = HashSet<String>()
        val a = readArr(c, "queue")
        // An entry without "t" reads as 0, so it always expires.
        for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (o.optLong("t") < cutoff) expired.add(o.getString("id")) }
        if (expired.isNotEmpty()) {
            // These calls take the same lock again, which works because JVM monitors are
            // reentrant.
            remove(c, expired)
            for (id in expired) setStatus(c, id, "failed")
        }
    }

    fun pendingCount(c: Context): Int = synchronized(lock) { readArr(c, "queue").length() }

    /**
     * An id that is no longer among the 40 history entries changes nothing, but the history is
     * still rewritten.
     */
    fun setStatus(c: Context, id: String, st: String) = synchronized(lock) {
        val a = readArr(c, "hist")
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i); if (o.optString("id") == id) o.put("st", st)
        }
        p(c).edit().putString("hist", a.toString()).apply()
    }

    fun history(c: Context): List<JSONObject> = synchronized(lock) {
        val a = readArr(c, "hist"); val out = mutableListOf<JSONObject>()
        for (i in 0 until a.length()) out.add(a.getJSONObject(i)); return out
    }
    fun clearHistory(c: Context) = synchronized(lock) { p(c).edit().putString("hist", "[]").apply() }

    // ===== whitelist (SMS senders) =====
    private val DEFAULT_SENDERS = listOf(
        "bKash", "NAGAD", "Rocket", "Upay", "Cellfin", "PathaoPay", "Tap", "iPay", "OK Wallet",
        "SureCash", "MCash", "myCash", "VF-Cash", "TallyPay", "DGePAY",
        "AB BANK", "Agrani Bank", "Bank Asia", "Basic Bank", "BRAC BANK", "CITY BANK",
        "DHAKA BANK", "Dutch-Bangla Bank", "EBL", "IBBL", "IFIC Bank", "IslamiBank",
        "PRIME BANK", "PUBALI BANK", "Sonali Bank", "UCB", "16216", "16269")

    fun whitelist(c: Context): JSONArray {
        val s = getStr(c, "wl_senders", "")
        // Only a missing value seeds the defaults. A stored "[]" stays empty, and unreadable JSON
        // gives an empty list without being overwritten.
        if (s.isEmpty()) {
            val a = JSONArray(); for (n in DEFAULT_SENDERS) a.put(JSONObject().put("name", n).put("on", true))
            putStr(c, "wl_senders", a.toString()); return a
        }
        return try { JSONArray(s) } catch (_: Exception) { JSONArray() }
    }
    fun setWhitelist(c: Context, arr: JSONArray) = putStr(c, "wl_senders", arr.toString())
    fun enabledSenderNames(c: Context): List<String> {
        val a = whitelist(c); val out = mutableListOf<String>()
        // A sender with no "on" flag counts as enabled.
        for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (o.optBoolean("on", true)) out.add(o.optString("name")) }
        return out
    }

    // ===== ignore keywords (OTP guard) =====
    private val DEFAULT_IGNORE = listOf(
        "access code", "auth code", "confirmation code", "login code", "one time password",
        "otp", "pin", "security code", "use code", "verification code", "verification number", "your code is")

    fun ignoreKeywords(c: Context): List<String> {
        val s = getStr(c, "ignore_kw", "")
        // The defaults are saved on first read. Unreadable JSON falls back to the defaults without
        // saving them.
        if (s.isEmpty()) { setIgnoreKeywords(c, DEFAULT_IGNORE); return DEFAULT_IGNORE }
        return try { val a = JSONArray(s); val o = mutableListOf<String>(); for (i in 0 until a.length()) o.add(a.getString(i)); o }
        catch (_: Exception) { DEFAULT_IGNORE }
    }
    fun setIgnoreKeywords(c: Context, list: List<String>) {
        val a = JSONArray(); for (k in list) a.put(k); putStr(c, "ignore_kw", a.toString())
    }
    fun resetIgnoreDefault(c: Context) = setIgnoreKeywords(c, DEFAULT_IGNORE)

    // ===== sync timestamps =====
    fun touchSync(c: Context) = p(c).edit().putLong("last_sync", System.currentTimeMillis()).apply()
    /**
     * 0 means no sync has happened yet.
     */
    fun lastSync(c: Context) = p(c).getLong("last_sync", 0L)
}
