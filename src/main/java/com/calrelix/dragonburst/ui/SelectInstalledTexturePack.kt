/*
 * A thin wrapper passing an installed pack's name straight to selectTexturePack.
 */
package com.calrelix.dragonburst.ui

internal fun LauncherViewModel.selectInstalledTexturePack(name: String) = selectTexturePack(name)
