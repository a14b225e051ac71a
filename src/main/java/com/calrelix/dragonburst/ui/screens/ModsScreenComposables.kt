/*
 * Holds Compose slot lambdas as vals of a singleton object, so each is created once and the same
 * instance is passed on every call instead of a new lambda per recomposition. Callers plug them
 * into row-shaped content slots, plain title or icon slots, or lazy list items, matching each
 * lambda's receiver type.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.dragonburst.R

/**
 * Cached Composable lambdas for ModsScreen.
 */
object ModsScreenComposables {

    /**
     * The RowScope receiver fits row content slots, such as a Material 3 button's; the icon has no
     * content description because the text beside it labels it.
     */
    val installZipContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.FileOpen, null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.mods_install_zip))
    }

    val refreshContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Refresh, null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.refresh))
    }

    /**
     * Text only, with no icon, for a compact row slot.
     */
    val deleteText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.delete))
    }

    val cancelText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * No receiver, so it fits slots typed as a plain composable, such as a dialog title.
     */
    val deleteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.mods_delete_title))
    }

    /**
     * Uses a 4 dp gap where the other icon rows use 6 dp.
     */
    val fixContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Build, null)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.fix))
    }

    /**
     * Standing alone with no text beside it, this icon carries the delete string as its content
     * description.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
    }

    /**
     * The LazyItemScope receiver lets it be passed straight to a lazy list's item builder.
     */
    val emptyListItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.mods_empty),
            modifier = Modifier.padding(8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
