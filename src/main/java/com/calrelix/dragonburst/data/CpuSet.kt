package com.calrelix.dragonburst.data

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * CPU capability probe. Reads AT_HWCAP from /proc/self/auxv (64-bit key/value
 * pairs); falls back to /proc/cpuinfo feature flags; never throws.
 */
object CpuSet {
    private const val AT_HWCAP = 16L
    private const val HWCAP_CRC32 = 0x80L
    private const val HWCAP_ATOMICS = 0x100L
    private const val HWCAP_ASIMDRDM = 0x1000L
    // atomics, asimdrdm and crc32 must all be present.
    private const val NEEDED = HWCAP_ATOMICS or HWCAP_ASIMDRDM or HWCAP_CRC32

    private val hwcap: Long? by lazy {
        try {
            // auxv is read as (type, value) pairs of 8-byte little-endian longs.
            val buf = ByteBuffer.wrap(File("/proc/self/auxv").readBytes())
                .order(ByteOrder.LITTLE_ENDIAN)
            // A trailing partial pair is ignored, and type 0 ends the vector.
            while (buf.remaining() >= 16) {
                val at = buf.long
                val v = buf.long
                if (at == AT_HWCAP) return@lazy v
                if (at == 0L) break
            }
            // With no AT_HWCAP entry, null sends armv82 to the cpuinfo fallback.
            null
        } catch (_: Exception) { null }
    }

    private val cpuinfoFeatures: Set<String>? by lazy {
        try {
            File("/proc/cpuinfo").useLines { lines ->
                lines.firstOrNull { it.startsWith("Features") }
                    ?.substringAfter(':')?.trim()?.split("\\s+".toRegex())?.toSet()
            }
        } catch (_: Exception) { null }
    }

    /** True when the CPU reports all NEEDED features (ARMv8.2 level). */
    val armv82: Boolean by lazy {
        val hw = hwcap
        if (hw != null) {
            // NEEDED is 0x1180. For example, hwcap 0x1180 passes, but 0x180 fails because it lacks
            // asimdrdm.
            hw and NEEDED == NEEDED
        } else {
            // If cpuinfo is unreadable or has no Features line, the result is false, which selects
            // libgame_v80.
            cpuinfoFeatures?.containsAll(listOf("atomics", "asimdrdm", "crc32")) ?: false
        }
    }

    /** Which native library to load: the ARMv8.2 build or the v8.0 build. */
    val libgame: String
        get() = if (armv82) "libgame" else "libgame_v80"

    fun describe(): String {
        val which = if (armv82) "ARMv8.2" else "ARMv8.0"
        // Shows hwcap in hex when auxv was read, otherwise names cpuinfo as the source.
        val how = hwcap?.let { " hwcap %x".format(it) } ?: " cpuinfo"
        return which + how
    }
}
