package com.zalvoria.smsapp

/** Minimal brand reference. */
class BrandRef(val id: Int, val name: String, val domain: String, val logo: String?, val caps: Set<String>)
