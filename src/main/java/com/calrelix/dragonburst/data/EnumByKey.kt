package com.calrelix.dragonburst.data

// Maps a stored key back to its enum constant, falling back to the default when nothing matches.
inline fun <reified T : Enum<T>> enumByKey(value: String?, default: T, crossinline key: (T) -> String): T =
    enumValues<T>().firstOrNull { key(it) == value } ?: default
