package com.zalvoria.smsapp

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Drains the outbox. A failure returns Result.retry() so WorkManager runs it again later.
 */
class SyncWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        // When the drain returns false, the work is retried later.
        return if (Syncer.drain(applicationContext)) Result.success() else Result.retry()
    }
}
