/*
 * Animates a horizontal scroll to centre the selected tab, converting dp widths to whole pixels
 * first.
 */
package com.calrelix.dragonburst.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

suspend fun scrollToTab(
    density: Density,
    scroll: ScrollState,
    selected: LauncherTab,
    itemWidth: Dp,
    boxScope: BoxWithConstraintsScope,
) {
    val itemWidthPx = with(density) { itemWidth.roundToPx() }
    val boxWidthPx = with(density) { boxScope.maxWidth.roundToPx() }
    // Centre the selected tab within the visible width
    val targetScroll = selected.ordinal * itemWidthPx - (boxWidthPx - itemWidthPx) / 2
    // Ordinal 2, 100px items, 300px box: 200 - 100 = 100; ordinal 0 gives -100, clamped to 0.
    scroll.animateScrollTo(targetScroll.coerceIn(0, scroll.maxValue))
}
