/*
 * Pairs an HTTP status code with the parsed JSON reply body, or null.
 */
package com.zalvoria.smsapp

import org.json.JSONObject

class ApiResp(val code: Int, val json: JSONObject?)
