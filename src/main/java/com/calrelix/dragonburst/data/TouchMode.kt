package com.calrelix.dragonburst.data

/** Touch controls: AUTO may hide them while a pad is connected, ON and OFF force them; `key` is the stored form. */
enum class TouchMode(val key: String) { AUTO("auto"), ON("on"), OFF("off") }
