package com.zalvoria.smsapp

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject

/** Tells the server the device is alive, with its queue size and last sync. */
class PingWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        val ctx = applicationContext
        val token = Store.token(ctx) ?: return Result.success()
        val body = JSONObject().put("token", token).put("pending", Store.pendingCount(ctx)).put("last_sync", Store.lastSync(ctx))
        val r = try { Api.post("ping.php", body, token) } catch (e: Exception) { return Result.retry() }
        if (r.code == 401) { Store.clearSession(ctx); Scheduler.cancelAll(ctx) }
        return Result.success()
    }
}
