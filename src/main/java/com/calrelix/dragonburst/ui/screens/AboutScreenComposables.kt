/*
 * Holds the About screen's button bodies as fixed composable lambdas with a RowScope receiver,
 * which is the shape of a Material3 Button content slot, so callers can pass them straight in. The
 * brand labels are literal text. The GPU notice and log export labels are read through
 * stringResource, so they follow the app's locale.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.dragonburst.R

/**
 * Stable [RowScope] lambdas for the About screen's button contents, shared
 * instead of creating a fresh lambda per recompose.
 */
object AboutScreenComposables {
    /**
     * The icon's contentDescription is null, so it is treated as decorative and the GitHub text
     * carries the meaning for accessibility. The 6 dp spacer separates the icon from the label.
     */
    internal val githubButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Code,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("GitHub")
    }

    internal val discordButtonContent: @Composable RowScope.() -> Unit = {
        Text("Discord")
    }

    internal val youTubeButtonContent: @Composable RowScope.() -> Unit = {
        Text("YouTube")
    }

    internal val koFiButtonContent: @Composable RowScope.() -> Unit = {
        Text("Ko-fi")
    }

    internal val gpuNoticeButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.about_gpu_notice))
    }

    internal val exportLogsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.export_logs))
    }

    internal val repositoryLinkContent: @Composable RowScope.() -> Unit = {
        Text("example-user/DBZ-Burst-Limit-Recompiled")
    }
}
