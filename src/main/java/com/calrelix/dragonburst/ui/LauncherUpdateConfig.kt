/*
 * Saves the given config through GameConfig.save without touching any view model.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.data.GameConfig

fun launcherUpdateConfig(next: GameConfig) {
  GameConfig.save(next)
}
