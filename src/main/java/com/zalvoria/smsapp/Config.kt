package com.zalvoria.smsapp

import java.net.URI

object Config {
    /**
     * Trailing slashes are stripped so API joins with exactly one slash. The system property
     * smsapp.base points it elsewhere (the server replacement on this machine).
     */
    val BASE = (System.getProperty("smsapp.base") ?: "https://payments.example").trimEnd('/')
    val API = BASE + "/api/device/"
    /**
     * Falls back to an empty string when BASE yields no host.
     */
    val HOST = URI(BASE).host ?: ""
}
