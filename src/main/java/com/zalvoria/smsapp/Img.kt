/*
 * Downloads https images on a pool of three threads and keeps up to 40 decoded bitmaps in memory.
 * It hands each result back to the view on the view's own thread, and the view's tag decides
 * whether the result is still wanted.
 */
package com.zalvoria.smsapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** লোগো/আইকনের জন্য ছোট in-memory loader; শুধু https URL লোড করে। */
object Img {
    private val cache = LruCache<String, Bitmap>(40)
    private val ex = Executors.newFixedThreadPool(3)

    fun load(url: String?, iv: ImageView) {
        if (url.isNullOrEmpty() || !url.startsWith("https://")) return
        cache.get(url)?.let { iv.setImageBitmap(it); return }
        // The tag marks the latest request, so a slower, older download cannot replace the image
        // of a view that has since been given another URL.
        iv.tag = url
        ex.execute {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 15000
                }
                // decodeStream yields null for data that is not an image, so nothing is cached or
                // shown.
                val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
                if (bmp != null) {
                    cache.put(url, bmp)
                    iv.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
                }
            } catch (_: Exception) { /* আগের ছবি থেকে যাবে */ }
        }
    }
}
