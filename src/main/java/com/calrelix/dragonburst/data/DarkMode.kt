package com.calrelix.dragonburst.data

// --- Dark mode ---
enum class DarkMode(val key: String) { SYSTEM("system"), LIGHT("light"), DARK("dark") }
