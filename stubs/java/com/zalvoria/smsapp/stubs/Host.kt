package com.zalvoria.smsapp.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.AppInitializer
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zalvoria.smsapp.Store
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Stand-in for what a device and its OS do around the app and Robolectric does not: the server
 * (stubs/server.py, started fresh from its seed), the keystore, the manifest's startup provider
 * that initialises WorkManager at process start, and a validated network. Used by the tests and
 * the start alike.
 */
object Host {
    val port: String get() = System.getProperty("stub.port") ?: "18443"

    /** A fresh install in a fresh process, against a freshly seeded server. */
    fun start(app: Context) {
        server()
        AndroidKeyStoreStub.install()
        Store.clearSession(app)
        // A new process: WorkManager starts again, through the manifest's provider.
        for (f in listOf("sDefaultInstance", "sDelegatedInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")?.close()
        WorkManager.getInstance(app)
        netUp(app)
    }

    /** Restarts the server replacement from its seed (stubs/seed.json unless named) and waits until it listens. */
    fun server(seed: String? = null) {
        stop()
        val p = ProcessBuilder(listOfNotNull("python3", "stubs/server.py", "--port", port, seed))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        System.setProperty("stub.pid", p.pid().toString())
        val first = p.inputStream.bufferedReader().readLine()
        check(first != null && first.startsWith("stub server")) { "server replacement did not start" }
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    }

    fun stop() {
        System.getProperty("stub.pid")?.let { pid -> ProcessHandle.of(pid.toLong()).ifPresent { it.destroy(); it.onExit().get() } }
    }

    /** The active network becomes validated, and the registered callbacks are told. */
    fun netUp(app: Context) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        for (cb in shadowOf(cm).networkCallbacks) { cb.onAvailable(cm.activeNetwork!!); cb.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }
}
