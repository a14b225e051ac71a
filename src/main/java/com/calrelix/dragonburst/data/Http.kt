/*
 * Fetches text or files over HTTP with blocking calls, so they belong off the main thread. getText
 * and download both go through open, which applies the API-origin override on every hop, follows
 * redirects and returns a connection that already answered 2xx. Each caller then reads the body
 * and disconnects in finally, also when reading throws.
 */
package com.calrelix.dragonburst.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HttpURLConnection GET for the update check and driver downloads: follows redirects,
 * throws on failure or a non-2xx status.
 */
object Http {
    private const val USER_AGENT = "DragonBurst/0.2.2"
    private const val GITHUB_API = "https://api.github.com"

    /**
     * System property holding an origin (e.g. http://127.0.0.1:8080) that stands in for
     * [GITHUB_API]; unset, GitHub itself is called.
     */
    const val API_PROPERTY = "dragonburst.github.api"

    /** [url] with GitHub's API origin swapped for the [API_PROPERTY] origin when that is set. */
    fun resolve(url: String): String {
        val origin = System.getProperty(API_PROPERTY)
        // Only URLs under the API origin are rewritten. Trimming the origin's trailing slash keeps
        // the joined URL from getting a double slash, because the part that is kept starts with
        // "/".
        if (origin.isNullOrBlank() || !url.startsWith("$GITHUB_API/")) return url
        return origin.trimEnd('/') + url.substring(GITHUB_API.length)
    }

    fun getText(url: String): String =
        open(url).let { conn ->
            try {
                conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } finally {
                conn.disconnect()
            }
        }

    /** Saves [url] to [dest]; [onProgress] gets the bytes read and the total (<= 0 if unknown). */
    fun download(url: String, dest: File, onProgress: (read: Long, total: Long) -> Unit): File {
        val conn = open(url)
        try {
            // This is -1 when the server sends no length, and onProgress then receives that as
            // total.
            val total = conn.contentLengthLong
            dest.parentFile?.mkdirs()
            var read = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val r = input.read(buf)
                        if (r < 0) break
                        out.write(buf, 0, r)
                        read += r
                        // Called after every chunk of up to 64 KiB, on the calling thread.
                        onProgress(read, total)
                    }
                }
            }
            return dest
        } finally {
            conn.disconnect()
        }
    }

    /** Connects to [url], following up to 5 redirects (also across http/https); 2xx only. */
    private fun open(url: String): HttpURLConnection {
        var current = url
        // Six tries are the first request plus five redirects. If all six answers are redirects,
        // the loop ends and the exception below is thrown.
        repeat(6) {
            val conn = URL(resolve(current)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", USER_AGENT)
            val code = conn.responseCode
            if (code in 200..299) return conn
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (code !in 300..399 || location == null) throw IOException("HTTP $code: $current")
            // A relative Location is resolved against the URL just requested, so "/b" after a
            // request for host/x/a leads to host/b.
            current = URL(URL(current), location).toString()
        }
        throw IOException("Too many redirects: $url")
    }
}
