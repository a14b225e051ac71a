package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.data.GameConfig

/** Applies the config reloaded after the game and flags a lost GPU. */
fun launcherReloadAfterGame(model: LauncherViewModel, config: GameConfig, lost: Boolean) {
  model.config = config
  // A reload without loss never clears an earlier flag.
  if (lost) model.showGpuLost = true
}
