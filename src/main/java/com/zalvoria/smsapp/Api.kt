/*
 * Sends POST requests to the server, either as a JSON body or as multipart form data, and returns
 * the status code and parsed JSON reply in an ApiResp. Both public methods get a configured
 * connection from open, write the whole body, hand the connection to read and then disconnect in
 * finally, whether or not the call succeeded.
 */
package com.zalvoria.smsapp

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Minimal JSON/multipart HTTP client. Throws on network failure (callers catch). */
object Api {
    private fun open(endpoint: String, token: String?): HttpURLConnection {
        val u = URL(Config.API + endpoint)
        // Only https URLs are opened; any other scheme built from Config.API plus the endpoint
        // throws IllegalArgumentException before a connection is made.
        require(u.protocol == "https") { "HTTPS required" }
        return (u.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            // The Authorization header is set only when a token is passed.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
    }

    private fun read(c: HttpURLConnection): ApiResp {
        val code = c.responseCode
        // A non-2xx reply is read from errorStream, which can be null; in that case the body
        // becomes empty text.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        // Empty or non-object text yields json null instead of throwing, so callers can get any
        // status code with a null body.
        val json = try { JSONObject(text) } catch (e: Exception) { null }
        return ApiResp(code, json)
    }

    fun post(endpoint: String, body: JSONObject, token: String? = null): ApiResp {
        val c = open(endpoint, token)
        try {
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            return read(c)
        } finally {
            c.disconnect()
        }
    }

    fun multipart(
        endpoint: String,
        fields: Map<String, String>,
        token: String?,
        fileField: String? = null,
        fileName: String? = null,
        mime: String? = null,
        bytes: ByteArray? = null,
    ): ApiResp {
        val c = open(endpoint, token)
        try {
            // The boundary is taken from the clock, for example ----BP followed by the current
            // millisecond count.
            val boundary = "----BP" + System.currentTimeMillis()
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The whole body is built in memory and then written to the connection in one block.
            val out = ByteArrayOutputStream()
            fun w(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
            for ((k, v) in fields) {
                w("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n")
                w(v); w("\r\n")
            }
            // A file part is added only when both fileField and bytes are non-null; fileName and
            // mime are inserted into the headers as given.
            if (fileField != null && bytes != null) {
                w("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"$fileName\"\r\nContent-Type: $mime\r\n\r\n")
                out.write(bytes); w("\r\n")
            }
            // The closing delimiter ends with two extra dashes.
            w("--$boundary--\r\n")
            c.outputStream.use { it.write(out.toByteArray()) }
            return read(c)
        } finally {
            c.disconnect()
        }
    }
}
