package com.calrelix.dragonburst.data

// Which gamepad label/icon style is used.
enum class ControlStyle(val key: String) {
    /**
     * DRAGON is the only style with no matching ButtonBadge entry.
     */
    DRAGON("dragon"),
    XBOX("xbox"),
    PLAYSTATION("playstation"),
}
