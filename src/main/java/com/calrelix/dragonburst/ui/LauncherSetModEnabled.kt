/*
 * Switches one mod on or off, then reloads the model's whole mod list from the repository.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.mods.ModInfo
import com.calrelix.dragonburst.mods.ModRepository

fun launcherSetModEnabled(mod: ModInfo, enabled: Boolean, model: LauncherViewModel) {
  ModRepository.setEnabled(mod, enabled)
  model.mods = ModRepository.listAll()
}
