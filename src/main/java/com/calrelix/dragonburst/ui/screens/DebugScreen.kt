/*
 * Builds a scrollable debug screen whose switches and buttons all act through the
 * LauncherViewModel passed in. Each switch reads its value from vm.config. When toggled, it hands
 * updateConfig a lambda that copies the config with one field changed, so every write goes through
 * the view model and never touches the config here. Buttons call view model actions directly, and
 * log export is disabled while vm.busy is non-null. Button labels are top-level composable lambdas
 * passed in as button content.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.components.Level
import com.calrelix.dragonburst.ui.components.SectionCard
import com.calrelix.dragonburst.ui.components.SettingSwitch
import com.calrelix.dragonburst.ui.components.StatusLine

/** Debug. */
@Composable
fun DebugScreen(vm: LauncherViewModel) {
    // The context is read here, during composition, because exportLogs needs one and the click
    // lambda runs outside composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Every switch below reads from this one config snapshot, so within a single pass they all
    // show values from the same state.
    val cfg = vm.config
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StatusLine(stringResource(R.string.debug_note), Level.INFO)

        // Logging switches and log export
        SectionCard(stringResource(R.string.debug_logs_title),
            Icons.Filled.Description, null, stringResource(R.string.debug_logs_sub)) {
            // Each switch in this card writes only its own field through copy and leaves the rest
            // of the config as it was.
            SettingSwitch(stringResource(R.string.settings_verbose_log),
                stringResource(R.string.settings_verbose_log_sub),
                cfg.verboseLog) { v -> vm.updateConfig { it.copy(verboseLog = v) } }
            SettingSwitch(stringResource(R.string.settings_perf_log),
                stringResource(R.string.settings_perf_log_sub),
                cfg.perfLogging) { v -> vm.updateConfig { it.copy(perfLogging = v) } }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Export is enabled only while vm.busy is null, so it stays greyed out during any
                // operation the view model marks busy. The GPU notice button beside it has no such
                // condition.
                OutlinedButton(onClick = { vm.exportLogs(ctx) }, enabled = vm.busy == null, content = exportLogsLabel)
                OutlinedButton(onClick = { vm.openGpuNotice() }, content = aboutGpuNoticeLabel)
            }
        }

        // This card holds only explanatory text and no controls.
        SectionCard(stringResource(R.string.debug_capture_title),
            Icons.Filled.CameraAlt) {
            Text(stringResource(R.string.debug_capture_text),
                style = MaterialTheme.typography.bodySmall)
        }

        // GPU patch switches; the fast variant only shows while direct resolve is on
        SectionCard(stringResource(R.string.perf_gpu_title),
            Icons.Filled.BugReport, null, stringResource(R.string.perf_gpu_sub)) {
            SettingSwitch(stringResource(R.string.settings_rt_direct),
                stringResource(R.string.settings_rt_direct_sub),
                cfg.rtDirect) { v -> vm.updateConfig { it.copy(rtDirect = v) } }
            SettingSwitch(stringResource(R.string.settings_spec_shaders),
                stringResource(R.string.settings_spec_shaders_sub),
                cfg.specShaders) { v -> vm.updateConfig { it.copy(specShaders = v) } }
            SettingSwitch(stringResource(R.string.settings_clear_1x),
                stringResource(R.string.settings_clear_1x_sub),
                cfg.clearTo1x) { v -> vm.updateConfig { it.copy(clearTo1x = v) } }
            SettingSwitch(stringResource(R.string.settings_native_present),
                stringResource(R.string.settings_native_present_sub),
                cfg.nativePresent) { v -> vm.updateConfig { it.copy(nativePresent = v) } }
            SettingSwitch(stringResource(R.string.settings_native_linear_depth),
                stringResource(R.string.settings_native_linear_depth_sub),
                cfg.nativeLinearDepth) { v -> vm.updateConfig { it.copy(nativeLinearDepth = v) } }
            SettingSwitch(stringResource(R.string.settings_native_post_lite),
                stringResource(R.string.settings_native_post_lite_sub),
                cfg.nativePostLite) { v -> vm.updateConfig { it.copy(nativePostLite = v) } }
            SettingSwitch(stringResource(R.string.settings_native_into_texture),
                stringResource(R.string.settings_native_into_texture_sub),
                cfg.nativeIntoTexture) { v -> vm.updateConfig { it.copy(nativeIntoTexture = v) } }
            // directResolve is stored as an Int but shown as a switch. Any non-zero value counts
            // as on, and toggling writes back exactly 1 or 0. So a stored 2 displays as on, and
            // becomes 1 if the switch is turned off and on again.
            SettingSwitch(stringResource(R.string.settings_direct_resolve),
                stringResource(R.string.settings_direct_resolve_sub),
                cfg.directResolve != 0) { v -> vm.updateConfig { it.copy(directResolve = if (v) 1 else 0) } }
            // The fast switch is composed only while directResolve is non-zero. Turning
            // directResolve off leaves directResolveFast untouched in the config, so its old value
            // returns when the switch reappears.
            if (cfg.directResolve != 0) {
                SettingSwitch(stringResource(R.string.settings_direct_resolve_fast),
                    stringResource(R.string.settings_direct_resolve_fast_sub),
                    cfg.directResolveFast) { v -> vm.updateConfig { it.copy(directResolveFast = v) } }
            }

        }
    }
}

/**
 * Held as a RowScope lambda so it can be passed straight as the content of the export
 * OutlinedButton.
 */
internal val exportLogsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.export_logs))
}

/**
 * Content for the GPU notice button, in the same form as the export label.
 */
internal val aboutGpuNoticeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.about_gpu_notice))
}

internal val debugCaptureTextLabel: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(R.string.debug_capture_text),
        style = MaterialTheme.typography.bodySmall,
    )
}
