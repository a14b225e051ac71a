/*
 * Top-level composable lambdas fill the slot parameters of the textures screen's buttons, list and
 * delete dialog. Buttons get an icon, a 6 dp spacer and a label, while list items get a rules card
 * or an empty-state note. Each lambda resolves its string resource only when it is composed, so
 * the text follows the current locale. Callers pass them to components that expect RowScope,
 * ColumnScope, LazyItemScope or plain slots.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.ui.components.SectionCard

// Shared, state-free composable contents used by the textures screen.

internal val installZipButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.FileOpen,
        null,
    )
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.textures_install_zip))
}

/**
 * Uses the same icon, spacer and label layout as the zip button, and the null icon description
 * leaves the label as the only accessible text.
 */
internal val addImagesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Image,
        null,
    )
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.textures_add_images))
}

internal val validateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Checklist,
        null,
    )
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.textures_validate))
}

internal val rulesCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(R.string.textures_rules),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Wraps rulesCardContent as the body of a SectionCard headed by the rules title and Checklist
 * icon.
 */
internal val rulesItem: @Composable LazyItemScope.() -> Unit = {
    SectionCard(
        stringResource(R.string.textures_rules_title),
        Icons.Filled.Checklist,
        body = rulesCardContent,
    )
}

/**
 * The onSurfaceVariant colour shows this note in a muted tone.
 */
internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.textures_empty),
        modifier = Modifier.padding(8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete))
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

/**
 * Reuses the mods_delete_title string rather than a textures-specific one.
 */
internal val deleteDialogTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.mods_delete_title))
}

/**
 * Unlike the button icons, this icon has the delete string as its description, so accessibility
 * services announce it.
 */
internal val deleteIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        stringResource(R.string.delete),
    )
}
