package com.zalvoria.smsapp

import org.json.JSONObject

/** The value at key as text; "" when it is missing or JSON null. */
fun s(obj: JSONObject, key: String): String = if (obj.isNull(key)) "" else obj.optString(key)

@JvmName("sOf")
fun JSONObject.s(key: String): String = s(this, key)
