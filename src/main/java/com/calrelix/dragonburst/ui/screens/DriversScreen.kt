package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.dragonburst.R

internal val driversUseSystemLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.drivers_use_system))
}

internal val driversImportLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.FileOpen, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.drivers_import))
}

/**
 * The LazyItemScope receiver means this can only be invoked as content of a lazy list item, not
 * inside a plain row.
 */
internal val driversInstalledLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.drivers_installed),
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Here and in downloadLabel the icon is sized to 18.dp explicitly; the other icons keep Icon's
 * default size.
 */
internal val openOnGithubLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.open_on_github))
}

internal val driversUseLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CheckCircle, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.drivers_use))
}

/**
 * No text sits beside this icon, so it needs its own accessible description; the other icons pass
 * null because the adjacent Text already labels them.
 */
internal val deleteIconLabel: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        contentDescription = stringResource(R.string.delete),
    )
}

internal val downloadLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.CloudDownload,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.download))
}
