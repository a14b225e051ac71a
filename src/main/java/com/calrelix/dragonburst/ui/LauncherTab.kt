/*
 * Fixed set of launcher tabs, each pairing a string resource id for its title with a Material
 * filled icon; declaration order sets each tab's ordinal, which scrollToTab multiplies by item
 * width to find where the tab sits in the strip.
 */
package com.calrelix.dragonburst.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.material.icons.filled.Texture
import androidx.compose.ui.graphics.vector.ImageVector
import com.calrelix.dragonburst.R

enum class LauncherTab(
    val title: Int,
    val icon: ImageVector,
) {
    HOME(R.string.tab_home, Icons.Filled.Home),
    PERFORMANCE(R.string.tab_performance, Icons.Filled.Speed),
    CONTROLS(R.string.tab_controls, Icons.Filled.Gamepad),
    GAME(R.string.tab_game, Icons.Filled.SportsMartialArts),
    MODS(R.string.tab_mods, Icons.Filled.Extension),
    TEXTURES(R.string.tab_textures, Icons.Filled.Texture),
    DRIVERS(R.string.tab_drivers, Icons.Filled.Memory),
    DEBUG(R.string.tab_debug, Icons.Filled.BugReport),
    SETTINGS(R.string.tab_settings, Icons.Filled.Settings),

    /**
     * ABOUT is declared last, so it has the highest ordinal and the largest scroll offset;
     * reordering entries changes tab positions.
     */
    ABOUT(R.string.tab_about, Icons.Filled.Info),
}
