package com.calrelix.dragonburst.game

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable

/** Menu list: one row per item; activating or adjusting a row also selects it. */
@Composable
fun AndroidGameMenu(controller: MenuController, items: List<MenuItem>) {
    LazyColumn {
        // Rows are keyed by their index: MenuItem has no key of its own, and labels can repeat
        // within a tab.
        itemsIndexed(items = items, key = { i, _ -> i }) { i, item ->
            MenuRow(
                item, i == controller.row,
                onClick = { controller.row = i; controller.activate() },
                onAdjust = { d -> controller.row = i; controller.adjust(d) },
            )
        }
    }
}
