/*
 * Draws the paused-game options overlay with Jetpack Compose: a MenuModel supplies the tab names
 * and each tab's items, while a MenuController holds the current tab and row and receives every
 * tap. Each composition reads the tab list and the current tab's items from the model. It writes
 * the tab count straight away and hands the item list over after composition, then scrolls the
 * list whenever the selection moves. MenuRow picks a layout per item kind: headers and info lines
 * are plain text, and every other kind is a tappable row that sets controller.row before it calls
 * activate or adjust. Stepper, Arrow and TogglePill are private pieces used only by MenuRow.
 */
package com.calrelix.dragonburst.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.ui.components.gradientText
import com.calrelix.dragonburst.ui.theme.DfColors
import com.calrelix.dragonburst.ui.theme.LogoStyle

/**
 * Touch renderer for the shared menu model:
 *  - a horizontally scrollable row of tab chips across the top,
 *  - one row per item: a ◀ value ▶ stepper for choices and steps, or a toggle for on/off options,
 *  - the focused row is highlighted with a lavender gradient,
 *  - a bottom bar with the focused row's help text, the hints line and the Resume button.
 */
@Composable
fun AndroidGameMenu(model: MenuModel, controller: MenuController) {
    val tabs = model.tabs
    // The count is written during composition, not in the SideEffect, so the controller has the
    // current bound as soon as this runs.
    controller.tabCount = tabs.size

    // The list is fetched again on each composition, for whichever tab controller.tab names at
    // that moment.
    val items = model.items(controller.tab)

    // Hand this page's items to the controller after every composition so navigation
    // indexes the current page.
    SideEffect {
        // The items are assigned before ensureRow is called, so that call works on this page's
        // list rather than the previous tab's.
        controller.items = items
        controller.ensureRow()
    }

    val panel = RoundedCornerShape(22.dp)

    val listState = rememberLazyListState()
    // Keep the selected row on screen when the selection moves.
    LaunchedEffect(controller.tab, controller.row) {
        // A negative row means nothing is selected, so no scroll happens.
        if (controller.row >= 0)
            // The list scrolls to two items above the selection so the rows just before it stay
            // visible. For example, row 7 puts item 5 at the top, while row 1 gives -1, which is
            // raised to 0.
            listState.animateScrollToItem((controller.row - 2).coerceAtLeast(0))
    }

    // A translucent black scrim covers the game, and the panel is centred on it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
        // The panel is capped at 780 dp wide and 94% of the height. The clip comes before the
        // background and border so both follow the 22 dp corners.
        Column(
            Modifier.padding(12.dp).widthIn(max = 780.dp).fillMaxHeight(0.94f)
                .clip(panel)
                .background(Brush.verticalGradient(listOf(DfColors.Royal, DfColors.Panel, DfColors.Night)))
                .border(2.dp, DfColors.Cream.copy(alpha = 0.85f), panel)
        ) {
            // Heading band.
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "DRAGON BURST",
                    color = Color.White,
                    style = LogoStyle.copy(fontSize = 22.sp),
                    modifier = Modifier.gradientText(Brush.verticalGradient(listOf(DfColors.Gold, DfColors.Ember))),
                )
                // The spacer takes the free width, which pushes the paused label to the right
                // edge.
                Spacer(Modifier.weight(1f))
                Text(stringResource(R.string.ingame_paused), color = DfColors.Cream, style = MaterialTheme.typography.labelMedium)
            }

            // Category chips.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // There is one chip per tab, and a chip is highlighted when its index equals
                // controller.tab. Because the row scrolls sideways, long tab lists stay reachable
                // on narrow screens.
                tabs.forEachIndexed { i, name ->
                    val selected = i == controller.tab
                    Box(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(if (selected) DfColors.Lavender else Color.Black.copy(alpha = 0.25f))
                            .clickable { controller.selectTab(i) }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    ) {
                        Text(
                            name,
                            color = if (selected) Color.White else DfColors.Cream.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                        )
                    }
                }
            }

            // The weight makes the list fill the height left between the chips and the bottom bar,
            // so the bar stays pinned at the bottom however many items there are.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // Each tap handler sets controller.row to the tapped index before it calls
                // activate or adjust, so the action applies to the tapped row and not to the row
                // focused before. Header and info items get these handlers too, but MenuRow never
                // attaches them.
                itemsIndexed(items) { i, item ->
                    MenuRow(
                        item = item,
                        selected = i == controller.row,
                        onClick = { controller.row = i; controller.activate() },
                        onAdjust = { d -> controller.row = i; controller.adjust(d) },
                    )
                }
            }

            // Bottom bar with help for the focused row.
            val focused = items.getOrNull(controller.row)
            // focused is null when the row is negative or past the end of the list, and the help
            // text is then empty.
            Column(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
            ) {
                // listOfNotNull drops the missing parts before joining with a space. Help alone
                // gives just that text, a restart item adds the restart notice after it, and no
                // focused item gives an empty string.
                val help = listOfNotNull(
                    focused?.help,
                    if (focused?.restart == true) stringResource(R.string.menu_restart_needed) else null,
                ).joinToString(" ")
                // Fixed two-line hint band so the bottom bar keeps the same height on every
                // tab; longer text is ellipsized.
                Text(
                    help,
                    color = DfColors.Cream,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.height(34.dp),
                )
                // The hints text takes the remaining width and ellipsizes, so the Resume button
                // always keeps its full size at the right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.menu_hints),
                        color = DfColors.Lavender,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Resume only calls controller.close(); what closing does is left to the
                    // controller.
                    Box(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(DfColors.Gold)
                            .clickable { controller.close() }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text(
                            stringResource(R.string.ingame_resume),
                            color = DfColors.Panel,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one menu item. Headers and info lines are plain text with no click handling, and every
 * other kind becomes a full-width tappable row with its label on the left and a control chosen by
 * kind on the right.
 */
@Composable
internal fun MenuRow(item: MenuItem, selected: Boolean, onClick: () -> Unit, onAdjust: (Int) -> Unit) {
    when (item) {
        is MHeader -> Text(
            item.label,
            color = DfColors.Gold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 4.dp),
        )
        is MInfo -> Text(
            item.label,
            color = DfColors.Cream.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        )
        else -> {
            // The selected row fades from solid lavender to faint lavender, and other rows fade
            // from faint black to transparent.
            val bg = if (selected) Brush.horizontalGradient(listOf(DfColors.Lavender, DfColors.Lavender.copy(alpha = 0.2f)))
                     else Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.18f), Color.Transparent))
            // The outer padding comes before the clip, which leaves a 2 dp gap between highlights.
            // The inner padding comes after clickable, so the touch area includes the padded
            // space.
            Row(
                Modifier.fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(bg)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label column takes all the free width, so the control sits against the right
                // edge.
                Column(Modifier.weight(1f).padding(end = 10.dp)) {
                    Text(item.label, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    // The restart badge appears under the label only when the item's restart flag
                    // is set.
                    if (item.restart) Text(
                        stringResource(R.string.menu_restart_badge),
                        color = DfColors.Ember,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // A choice whose index is outside its options shows "-". For example, three
                // options with index 5 shows "-" instead of throwing. Item kinds not listed here
                // show nothing on the right.
                when (item) {
                    is MToggle -> TogglePill(item.value)
                    is MChoice -> Stepper(item.options.getOrElse(item.index) { "-" }, onAdjust)
                    is MStep -> Stepper(item.text, onAdjust)
                    is MAction -> Text(
                        item.actionText,
                        color = if (item.danger) DfColors.Error else DfColors.Gold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    else -> {}
                }
            }
        }
    }
}

/**
 * Value selector ◀ value ▶: each arrow calls [onAdjust] with -1 or +1. The value cell is
 * between 92 and 220 dp wide and ellipsizes longer text.
 */
@Composable
private fun Stepper(value: String, onAdjust: (Int) -> Unit) {
    // Each arrow has its own clickable inside the row's clickable, so tapping an arrow adjusts the
    // value instead of firing the row's onClick.
    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Arrow("◀") { onAdjust(-1) }
        Text(
            value,
            color = DfColors.Gold,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(min = 92.dp, max = 220.dp).padding(horizontal = 6.dp),
        )
        Arrow("▶") { onAdjust(+1) }
    }
}

/**
 * Draws a 32 dp round tap target with a translucent dark fill and the glyph centred.
 */
@Composable
private fun Arrow(glyph: String, onClick: () -> Unit) {
    Box(
        Modifier.size(32.dp).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.3f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(glyph, color = DfColors.Cream, style = MaterialTheme.typography.labelLarge) }
}

/**
 * Shows state only and has no click handler of its own, so a tap on it reaches the row's onClick
 * and controller.activate().
 */
@Composable
private fun TogglePill(on: Boolean) {
    // The knob is aligned to the end when on and to the start when off. The 48 dp track less 3 dp
    // padding on each side leaves 42 dp for the 20 dp knob to sit in.
    Box(
        Modifier.size(48.dp, 26.dp).clip(RoundedCornerShape(50))
            // Gold when on, dark when off, with a cream ring.
            .background(if (on) DfColors.Gold else DfColors.Night)
            .border(1.dp, DfColors.Cream.copy(alpha = 0.5f), RoundedCornerShape(50))
            .padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The knob is dark on the gold track and cream on the dark track, so it contrasts with the
        // track in both states.
        Box(
            Modifier.size(20.dp).clip(CircleShape)
                .background(if (on) DfColors.Panel else DfColors.Cream),
        )
    }
}
