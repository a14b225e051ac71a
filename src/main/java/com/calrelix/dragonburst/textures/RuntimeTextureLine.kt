package com.calrelix.dragonburst.textures

/** One log line with its severity. */
data class RuntimeTextureLine(val level: Level, val text: String) {
    /**
     * Declaration order sets ordinal and compareTo: INFO < WARN < ERROR.
     */
    enum class Level { INFO, WARN, ERROR }
}
