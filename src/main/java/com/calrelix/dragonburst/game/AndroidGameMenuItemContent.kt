package com.calrelix.dragonburst.game

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable

/** Menu list: one row per item; activating or adjusting a row also selects it. */
@Composable
fun AndroidGameMenu(controller: MenuController, items: List<MenuItem>) {
    LazyColumn {
        // Rows are keyed by item.key, so row state follows its item across reorders; keys must be
        // unique.
        itemsIndexed(items = items, key = { _, item -> item.key }) { i, item ->
            MenuRow(
                item, i == controller.row,
                onActivate = { controller.row = i; controller.activate() },
                onAdjust = { d -> controller.row = i; controller.adjust(d) },
            )
        }
    }
}
