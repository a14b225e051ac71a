/*
 * Defines four severity levels and maps each one to a palette colour.
 */
package com.calrelix.dragonburst.ui.components

import androidx.compose.ui.graphics.Color
import com.calrelix.dragonburst.ui.theme.DfColors

enum class Level { OK, INFO, WARN, ERROR }

/** The palette colour that marks this level. */
fun Level.color(): Color = when (this) {
    Level.OK -> DfColors.Ok
    // INFO uses the lavender accent.
    Level.INFO -> DfColors.Lavender
    Level.WARN -> DfColors.Warn
    Level.ERROR -> DfColors.Error
}
