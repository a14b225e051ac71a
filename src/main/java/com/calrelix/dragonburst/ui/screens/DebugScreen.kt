package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.calrelix.dragonburst.R

/**
 * Kept as top-level values so every caller reuses one lambda instance; the RowScope receiver means
 * it can only be placed in row-content slots such as button bodies.
 */
internal val exportLogsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.export_logs))
}

internal val aboutGpuNoticeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_gpu_notice))
}

internal val debugCaptureTextLabel: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(R.string.debug_capture_text),
        style = MaterialTheme.typography.bodySmall,
    )
}
