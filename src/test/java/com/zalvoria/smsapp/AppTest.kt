package com.zalvoria.smsapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalvoria.smsapp.stubs.Host
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test: a fresh install against a freshly seeded server replacement (stubs/). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() = Host.start(app)

    /** What LoginActivity does on success, for tests of the other screens. */
    fun login() {
        val j = Api.post("login.php", JSONObject().put("email", EMAIL).put("key", KEY).put("device", "test")).json!!
        Store.saveSession(app, j.s("token"), j.s("name"), EMAIL)
        Perm.refresh(app)
    }

    /** Restarts the server from the seed as edit leaves it; the current session stays open there. */
    fun reseed(edit: JSONObject.() -> Unit) {
        val seed = JSONObject(java.io.File("stubs/seed.json").readText()).apply(edit)
        Store.token(app)?.let { seed.put("tokens", org.json.JSONArray().put(it)) }
        java.io.File("target/seed-test.json").writeText(seed.toString())
        Host.server("target/seed-test.json")
    }

    /** Runs the main looper until cond holds (the app's calls finish on worker threads). */
    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    fun <A : Activity> open(cls: Class<A>, extras: Intent.() -> Unit = {}): A =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    /** The visible texts under v, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
    fun texts(a: Activity) = texts(a.window.decorView)

    fun <V : View> find(v: View, cls: Class<V>, text: String): V =
        findAll(v, cls).firstOrNull { it !is TextView || it.text.toString() == text } ?: throw AssertionError("no $text")
    fun <V : View> findAll(v: View, cls: Class<V>): List<V> =
        (if (cls.isInstance(v)) listOf(cls.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { findAll(v.getChildAt(it), cls) } else emptyList())
    fun click(a: Activity, text: String) { find(a.window.decorView, TextView::class.java, text).performClick() }

    /** The server replacement's answer, as the app would ask it. */
    fun server(endpoint: String, body: JSONObject): JSONObject =
        Api.post(endpoint, body.put("token", Store.token(app)), Store.token(app)).json!!

    companion object {
        const val EMAIL = "merchant@example.com"
        const val KEY = "DK-7731-ALPHA"
    }
}
