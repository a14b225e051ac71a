/*
 * Fetches a URL by GET and returns the whole body, or null on a non-2xx status, a 3xx without
 * Location, an oversized body, an exception inside the request, or too many redirects. Each loop
 * pass opens one connection to Http.resolve of the current address.
 */
package com.calrelix.dragonburst.net

import com.calrelix.dragonburst.data.Http
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.JvmStatic

/**
 * Plain HttpURLConnection GET with redirect following.
 */
object NativeHttp {
    private const val USER_AGENT = "DragonBurst/0.2.2"
    private const val MAX_BODY = 64 * 1024 * 1024  // safety cap

    /** GET [url] (following up to 5 redirects); returns the body bytes, or null on any failure/non-2xx or a body over the cap. */
    @JvmStatic
    fun get(url: String, timeoutMs: Int): ByteArray? {
        var current: String = url
        var redirects = 0
        // Six requests at most: five redirects are followed, and a sixth 3xx leaves the loop for
        // the null below.
        while (redirects < 6) {
            val conn = (URL(Http.resolve(current)).openConnection() as HttpURLConnection)
            try {
                // A timeout of 0 or less becomes 1000 ms.
                conn.connectTimeout = timeoutMs.coerceAtLeast(1000)
                conn.readTimeout = timeoutMs.coerceAtLeast(1000)
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", USER_AGENT)
                val code = conn.responseCode
                if (code in 300..399) {
                    current = conn.getHeaderField("Location") ?: return null
                    redirects++
                    continue
                }
                if (code !in 200..299) return null
                val out = ByteArrayOutputStream()
                conn.inputStream.use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val r = input.read(buf)
                        if (r < 0) break
                        out.write(buf, 0, r)
                        // Checked after each write, so up to one buffer past the cap is read
                        // before null.
                        if (out.size() > MAX_BODY) return null
                    }
                }
                return out.toByteArray()
            } catch (e: Exception) {
                return null
            } finally {
                conn.disconnect()
            }
        }
        return null
    }
}
