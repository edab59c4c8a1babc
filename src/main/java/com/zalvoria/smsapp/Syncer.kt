package com.zalvoria.smsapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single drain routine for the outbox. Serialised so concurrent triggers cannot
 * double-send. Returns true on success (or nothing to do), false if it should be retried.
 */
object Syncer {
    private val lock = Any()

    fun drain(ctx: Context): Boolean { synchronized(lock) {
        // With no session there is nothing to send, so this reports success.
        val token = Store.token(ctx) ?: return true
        // 72 h is 259,200,000 ms.
        Store.expireOld(ctx, 72 * 60 * 60 * 1000L)
        while (true) {
            // Items are sent in batches of 20, oldest first, until the queue is empty.
            val items = Store.peek(ctx, 20)
            if (items.isEmpty()) return true
            val arr = JSONArray().also { for (item in items) it.put(JSONObject().put("sender", item.sender).put("body", item.body)) }
            val resp: ApiResp = try {
                Api.post("sms.php", JSONObject().put("token", token).put("messages", arr), token)
            } catch (e: Exception) {
                // Unsent items stay queued and the whole batch is sent again on retry.
                return false   // network still down -> retry
            }
            when {
                // clearSession also wipes the queue, so success stops further retries.
                resp.code == 401 -> { Store.clearSession(ctx); return true }
                resp.code !in 200..299 || resp.json == null || !resp.json.optBoolean("status") -> return false
                else -> {
                    val results = resp.json.optJSONArray("results")
                    // Results match items by position. A missing or empty entry counts as "sent".
                    items.forEachIndexed { i, item -> Store.setStatus(ctx, item.id, results?.optString(i, "")?.ifEmpty { "sent" } ?: "sent") }
                    Store.remove(ctx, items.map { it.id }.toSet())
                    Store.touchSync(ctx)
                }
            }
        }
    } }
}
