package com.calrelix.dragonburst.ui

/** The pre-launch step: writes the config as it is now, so the game starts with the latest settings. */
internal fun launcherPrepareGame(model: LauncherViewModel) {
  model.saveConfig()
}
