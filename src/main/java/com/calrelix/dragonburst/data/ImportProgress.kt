package com.calrelix.dragonburst.data

/** Progress of an import, a verify or the unpacking of the game library. */
sealed class ImportProgress {
    /** [done] of [total] bytes copied; [bytesPerSecond] is 0 while the rate is not known yet. */
    data class Copying(val file: String, val done: Long, val total: Long, val bytesPerSecond: Long = 0) : ImportProgress()
    /** [done] of [total] bytes of [file] hashed. */
    data class Hashing(val file: String, val done: Long, val total: Long) : ImportProgress()
    /** Reading [file] (a folder, the disc image or the XEX), no size known. */
    data class Reading(val file: String) : ImportProgress()
    /** [done] of [total] bytes of the game library unpacked. */
    data class Unpacking(val done: Long, val total: Long) : ImportProgress()
}
