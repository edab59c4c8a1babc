package com.zalvoria.smsapp

import java.net.URI

object Config {
    /**
     * Trailing slashes are stripped so API joins with exactly one slash.
     */
    val BASE = "https://payments.example".trimEnd('/')
    val API = BASE + "/api/device/"
    /**
     * Falls back to an empty string when BASE yields no host.
     */
    val HOST = URI(BASE).host ?: ""
}
