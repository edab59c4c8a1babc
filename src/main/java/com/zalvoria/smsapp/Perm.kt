package com.zalvoria.smsapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's permissions from perms.php, kept in Store: account-wide caps, and caps per brand.
 */
object Perm {
    /** Blocking. Stores the server's answer; a 401 ends the session; a failure keeps the last answer. */
    fun refresh(c: Context) {
        val token = Store.token(c) ?: return
        val r = try { Api.post("perms.php", JSONObject().put("token", token), token) } catch (e: Exception) { return }
        if (r.code == 401) { Store.clearSession(c); return }
        if (r.code in 200..299 && r.json?.optBoolean("status") == true) Store.putStr(c, "perms", r.json.toString())
    }

    private fun perms(c: Context) = try { JSONObject(Store.getStr(c, "perms", "{}")) } catch (e: Exception) { JSONObject() }

    private fun caps(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.toSet()

    private fun brands(c: Context): List<BrandRef> {
        val a = perms(c).optJSONArray("brands") ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            BrandRef(it.optInt("id"), s(it, "name"), s(it, "domain"), s(it, "logo").ifEmpty { null }, caps(it.optJSONArray("caps")))
        }
    }

    /** True when the cap is account-wide, or held on at least one brand. */
    fun can(c: Context, cap: String) = cap in caps(perms(c).optJSONArray("caps")) || brands(c).any { cap in it.caps }

    fun canOn(c: Context, cap: String, brandId: Int) = brands(c).any { it.id == brandId && cap in it.caps }

    fun brandsWith(c: Context, cap: String) = brands(c).filter { cap in it.caps }
}
