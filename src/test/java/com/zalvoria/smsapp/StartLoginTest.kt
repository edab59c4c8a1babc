/*
 * Runs the launcher and the login screen against the seeded server. Without a session,
 * MainActivity hands on to LoginActivity, and a successful login stores the device name and
 * permissions before opening MainActivity. Failed logins are checked through the error text.
 */
package com.zalvoria.smsapp

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: the launcher, and logging in. */
class StartLoginTest : AppTest() {
    @Test
    fun freshInstallOpensLoginAndLoggedInOpensDashboard() {
        val first = open(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        val login = open(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.etEmail); login.findViewById<EditText>(R.id.etKey)

        login()
        val main = open(MainActivity::class.java)
        // With a session saved, the launcher starts no other screen.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Counter Phone 1", main.findViewById<TextView>(R.id.tvDevice).text.toString())
    }

    @Test
    fun loginSavesTheSessionAndOpensTheDashboard() {
        val a = open(LoginActivity::class.java)
        a.findViewById<EditText>(R.id.etEmail).setText(EMAIL)
        a.findViewById<EditText>(R.id.etKey).setText(KEY)
        click(a, "Login")
        // A successful login finishes the login screen only after the server replies.
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("Counter Phone 1", Store.deviceName(app))
        // Login also stores the per-brand permissions, here brand_edit on brand 1.
        assertTrue(Perm.canOn(app, "brand_edit", 1))
        val main = open(MainActivity::class.java)
        assertEquals("Counter Phone 1", main.findViewById<TextView>(R.id.tvDevice).text.toString())
    }

    @Test
    fun emptyFieldOrWrongKeyShowsTheReasonAndStays() {
        val a = open(LoginActivity::class.java)
        val err = a.findViewById<TextView>(R.id.tvError)
        a.findViewById<EditText>(R.id.etEmail).setText(EMAIL)
        click(a, "Login")
        // The empty-field error is set at once, before any request, so no wait is needed.
        assertEquals("Email আর device key দুটোই দিন", err.text.toString())
        a.findViewById<EditText>(R.id.etKey).setText("wrong")
        click(a, "Login")
        // A wrong key is known only from the server's answer, hence the wait.
        waitFor { err.text.toString() == "Email বা device key ভুল" }
        assertFalse(a.isFinishing)
        assertFalse(Store.isLoggedIn(app))
    }
}
