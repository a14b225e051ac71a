package com.calrelix.dragonburst.data

// Directional control: D-PAD or stick.
enum class Directional(val key: String) { DPAD("dpad"), STICK("stick") }
