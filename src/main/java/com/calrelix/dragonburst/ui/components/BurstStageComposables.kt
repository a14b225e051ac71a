/*
 * Holds a shared composable Box content lambda that draws nothing.
 */
package com.calrelix.dragonburst.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object BurstStageComposables {
    // Box content that draws nothing.
    val emptyBoxContent: @Composable BoxScope.() -> Unit = {}
}
