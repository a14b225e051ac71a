/*
 * Persists the current in-memory config through GameConfig.save.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.data.GameConfig

internal fun LauncherViewModel.saveConfig() {
    GameConfig.save(config)
}
