/*
 * Swaps in an already loaded config wholesale; nothing is saved here.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.data.GameConfig

internal fun LauncherViewModel.applyLoadedConfig(loaded: GameConfig) {
    config = loaded
}
