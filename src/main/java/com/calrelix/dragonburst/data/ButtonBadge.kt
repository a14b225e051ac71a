package com.calrelix.dragonburst.data

// Which button labels we draw on the pad.
enum class ButtonBadge(val key: String) {
    /**
     * key is the stored value. NONE means no labels are drawn.
     */
    XBOX("xbox"),
    PLAYSTATION("playstation"),
    NONE("none"),
}
