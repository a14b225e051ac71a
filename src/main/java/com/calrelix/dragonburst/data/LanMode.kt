package com.calrelix.dragonburst.data

/** LAN play: off, hosting a match, or joining a host; `key` is the stored form. */
enum class LanMode(val key: String) { OFF("off"), HOST("host"), JOIN("join") }
