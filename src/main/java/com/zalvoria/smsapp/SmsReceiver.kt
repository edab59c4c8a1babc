package com.zalvoria.smsapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Fires on every incoming SMS. Messages that pass the sender and keyword
 * filters and look like a payment are queued, then a sync is started.
 */
class SmsReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
    if (!Store.isLoggedIn(context)) return

    val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
    var triggeredSync = false

    // Group parts by sender so long (multipart) SMS arrive as one body.
    msgs.groupBy { it.originatingAddress ?: "" }.forEach { (sender, parts) ->
      val body = parts.joinToString("") { it.messageBody ?: "" }
      if (body.isBlank()) return@forEach

      // Filter: keyword blacklist + sender whitelist + payment pattern.
      if (SmsFilter.hasIgnoreWord(body, Store.ignoreKeywords(context))) return@forEach
      if (!SmsFilter.senderAllowed(sender, Store.enabledSenderNames(context))) return@forEach

      if (SmsFilter.looksLikePayment(body)) {
        Store.enqueue(context, sender, body)
        triggeredSync = true
      }
    }

    // Send only when something new was queued.
    if (triggeredSync) Scheduler.syncNow(context)
  }
}
