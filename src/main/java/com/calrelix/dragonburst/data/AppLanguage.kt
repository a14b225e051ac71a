/*
 * Lists the selectable app languages, each paired with a language tag.
 */
package com.calrelix.dragonburst.data

// --- App language ---
enum class AppLanguage(val tag: String) {
    SYSTEM(""),
    PORTUGUESE("pt"),
    ENGLISH("en"),
    SPANISH("es"),
}
