package com.calrelix.dragonburst.game

/**
 * One row of the quick menu. Each kind draws and reacts differently: key and
 * game-pad input dispatch on it.
 */
sealed class MenuItem {
  /**
   * MHeader and MInfo set only this, so their help stays null and restart stays false.
   */
  abstract val label: String
  /** An explanatory one-liner drawn under the item; null for self-evident rows. */
  open val help: String? = null
  /** Whether changing this setting needs a restart to take effect. */
  open val restart = false

  /** Whether the row can take focus and activate (headers/info are display-only). */
  val selectable: Boolean get() = this !is MHeader && this !is MInfo
}
