/*
 * Button and tab content for HomeScreen, written as RowScope lambdas, so the receiving Row-based
 * slot lays their children out horizontally. Each button lambda places an icon, then a fixed-width
 * Spacer, then a label read from string resources. The tab lambdas carry only a label. Strings
 * resolve during composition, so the labels follow the current configuration's locale.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddToHomeScreen
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.dragonburst.R

// Stateless button and tab content used by HomeScreen.
internal val playButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PlayArrow, null); Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.play), style = MaterialTheme.typography.titleMedium)
}
/**
 * A null content description marks the icon as decorative, and the Text beside it gives the
 * accessible name. These secondary buttons use a 6.dp gap and the default text style, while play
 * uses 8.dp and titleMedium.
 */
internal val importIsoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Album, null); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.import_iso))
}
internal val importFolderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.FolderOpen, null); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.import_folder))
}
internal val verifyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.VerifiedUser, null); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.verify))
}
/**
 * The children are emitted in order (icon, spacer, text), and the Row places them in that order
 * along its main axis.
 */
internal val createShortcutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.AddToHomeScreen, null); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.create_shortcut))
}
/**
 * Tab labels are text only, with no icon or spacer.
 */
internal val tabPerformanceText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tab_performance)) }
internal val tabControlsText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tab_controls)) }
internal val tabDriversText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tab_drivers)) }
