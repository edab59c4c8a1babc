package com.zalvoria.smsapp

/** One queued SMS waiting to be sent: its id, sender, body and the time it was queued (ms). */
data class QItem(val id: String, val sender: String, val body: String, val t: Long)
