/*
 * Selects the pack named "Dragon Burst" through the shared selectTexturePack.
 */
package com.calrelix.dragonburst.ui

internal fun LauncherViewModel.selectDragonBurstTexturePack() = selectTexturePack("Dragon Burst")
