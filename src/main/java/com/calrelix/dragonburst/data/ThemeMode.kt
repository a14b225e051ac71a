package com.calrelix.dragonburst.data

/** Tema do app e sua chave. */
enum class ThemeMode(val key: String) {
  /**
   * Each mode has its own lowercase key next to its enum name.
   */
  DRAGON("dragon"),
  MATERIAL_YOU("material_you"),
}
