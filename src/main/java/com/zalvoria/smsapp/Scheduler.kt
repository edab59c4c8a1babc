package com.zalvoria.smsapp

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Scheduler {

  private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

  /** Push any queued messages now, once a network connection is available. */
  fun syncNow(ctx: Context) {
    val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
      .setConstraints(net)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build()
    WorkManager.getInstance(ctx).enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
  }

  /** Start periodic status ping every 15 min. */
  fun schedulePing(ctx: Context) {
    val req = PeriodicWorkRequest.Builder(PingWorker::class.java, 15, TimeUnit.MINUTES)
      .setConstraints(net)
      .build()
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("ping", ExistingPeriodicWorkPolicy.KEEP, req)
  }

  /** Stop all background work. */
  fun cancelAll(ctx: Context): Operation = WorkManager.getInstance(ctx).cancelAllWork()
}
