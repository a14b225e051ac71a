package com.calrelix.dragonburst.data

/** Screen orientation choices; `key` is the string form of each. */
enum class GameOrientation(val key: String) {
    /**
     * Renaming a constant does not change its key string.
     */
    LANDSCAPE("landscape"),
    REVERSE("reverse"),
    AUTO("auto"),
}
