/*
 * Builds the launcher's single screen from the LauncherViewModel: a header, a scrolling tab bar
 * and the selected tab's screen, with the busy overlay drawn above them. The local tab choice is
 * the only state kept here. Everything else is read from vm, and dialogs and messages appear when
 * vm flags or values are set. Each dialog answer is passed back to a vm method, which clears the
 * flag. The GPU notice can also switch to the Drivers tab.
 */
package com.calrelix.dragonburst.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.dragonburst.BuildConfig
import com.calrelix.dragonburst.DragonBurstApp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.GpuAdvice
import com.calrelix.dragonburst.ui.components.formatBytes
import com.calrelix.dragonburst.ui.screens.AboutScreen
import com.calrelix.dragonburst.ui.screens.ControlsScreen
import com.calrelix.dragonburst.ui.screens.DebugScreen
import com.calrelix.dragonburst.ui.screens.DriversScreen
import com.calrelix.dragonburst.ui.screens.GameScreen
import com.calrelix.dragonburst.ui.screens.HomeScreen
import com.calrelix.dragonburst.ui.screens.ModsScreen
import com.calrelix.dragonburst.ui.screens.PerformanceScreen
import com.calrelix.dragonburst.ui.screens.SettingsScreen
import com.calrelix.dragonburst.ui.screens.TexturesScreen

/** The launcher: header, tab bar, the selected tab's screen, the busy overlay, messages and dialogs. */
@Composable
fun LauncherApp(vm: LauncherViewModel) {
    val context = LocalContext.current
    // Saveable, so the selected tab survives a configuration change such as rotation.
    var tab by rememberSaveable { mutableStateOf(LauncherTab.HOME) }
    val snackbar = remember { SnackbarHostState() }

    // Each message is shown once, keyed by its id; it is cleared afterwards unless a newer one came.
    val msg = vm.message
    // A new id cancels the running effect, and the message it was showing, and starts the next
    // one. showSnackbar suspends until the snackbar goes away, so the clearing line runs only
    // after the message has been seen.
    LaunchedEffect(msg?.id) {
        if (msg != null) {
            // args are passed as format arguments for the string resource.
            snackbar.showSnackbar(context.getString(msg.res, *msg.args.toTypedArray()))
            // Skips the clear if a newer message arrived while this one was showing.
            if (vm.message?.id == msg.id) vm.message = null
        }
    }

    // The Box lets the busy overlay, added after the Scaffold, draw on top of it.
    Box(Modifier.fillMaxSize()) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary)
                    Text(stringResource(R.string.header_subtitle), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                TabBar(tab) { tab = it }
                HorizontalDivider()
                // Takes whatever height is left below the header and the tab bar.
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        // Only Home can switch tabs by itself.
                        LauncherTab.HOME -> HomeScreen(vm, goTo = { tab = it })
                        LauncherTab.PERFORMANCE -> PerformanceScreen(vm)
                        LauncherTab.CONTROLS -> ControlsScreen(vm)
                        LauncherTab.GAME -> GameScreen(vm)
                        LauncherTab.MODS -> ModsScreen(vm)
                        LauncherTab.TEXTURES -> TexturesScreen(vm)
                        LauncherTab.DRIVERS -> DriversScreen(vm)
                        LauncherTab.DEBUG -> DebugScreen(vm)
                        LauncherTab.SETTINGS -> SettingsScreen(vm)
                        LauncherTab.ABOUT -> AboutScreen(vm)
                    }
                }
            }
        }

        vm.busy?.let { BusyOverlay(it) }
    }

    // Start-up and on-demand dialogs.
    if (vm.showUpdateDialog) vm.updateInfo?.let { info ->
        // The changelog follows the language the app is shown in.
        val language = LocalConfiguration.current.locales[0].language
        val changelog = info.changelog(language)
        AlertDialog(
            onDismissRequest = { vm.showUpdateDialog = false },
            title = { Text(stringResource(R.string.update_title)) },
            text = {
                Column(
                    Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        if (info.apkUrl != null) "${info.version} · ${formatBytes(info.apkSize)}" else info.version,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(stringResource(R.string.update_current, BuildConfig.VERSION_NAME),
                        style = MaterialTheme.typography.bodySmall)
                    Text(stringResource(R.string.update_changelog), style = MaterialTheme.typography.titleSmall)
                    Text(changelog.ifBlank { stringResource(R.string.update_no_changelog) },
                        style = MaterialTheme.typography.bodyMedium)
                }
            },
            // Without an APK in the release, downloadUpdate opens the release page instead.
            confirmButton = {
                TextButton(onClick = { vm.downloadUpdate(context) }) {
                    Text(stringResource(if (info.apkUrl != null) R.string.update_install else R.string.update_open_page))
                }
            },
            dismissButton = {
                Row {
                    // Skip is passed to the vm, while Later only hides the dialog.
                    TextButton(onClick = { vm.skipUpdate() }, content = LauncherAppComposables.updateSkipText)
                    TextButton(onClick = { vm.showUpdateDialog = false }, content = LauncherAppComposables.laterText)
                }
            },
        )
    }

    if (vm.showGpuLost) {
        AlertDialog(
            onDismissRequest = { vm.dismissGpuLost() },
            icon = LauncherAppComposables.gpuLostIcon,
            title = LauncherAppComposables.gpuLostTitle,
            // Only an Adreno can switch to another driver.
            text = { Text(stringResource(if (vm.isAdreno) R.string.gpu_lost_text else R.string.gpu_lost_text_other)) },
            confirmButton = {
                TextButton(onClick = { vm.dismissGpuLost() }, content = LauncherAppComposables.gpuLostOkText)
            },
        )
    }

    if (vm.renutCrashes > 0) {
        // The switch is offered when the driver lacks what ReNut needs or ReNut crashed again.
        val ask = vm.renutCrashReason.isNotEmpty() || vm.renutCrashes >= 2
        AlertDialog(
            onDismissRequest = { vm.answerRenutCrash(false) },
            icon = LauncherAppComposables.renutCrashIcon,
            title = LauncherAppComposables.renutCrashTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.renut_crash_text))
                    if (vm.renutCrashReason.isNotEmpty()) {
                        Text(stringResource(R.string.renut_crash_reason))
                        Text(vm.renutCrashReason, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    if (ask) Text(stringResource(R.string.renut_crash_ask))
                    Row {
                        TextButton(onClick = { vm.exportLogs(context) }, content = LauncherAppComposables.exportLogsText)
                        TextButton(
                            onClick = {
                                context.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse(DragonBurstApp.GITHUB_URL + "/issues")))
                            },
                            content = LauncherAppComposables.renutCrashIssuesText,
                        )
                    }
                }
            },
            confirmButton = {
                if (ask) {
                    TextButton(onClick = { vm.answerRenutCrash(true) }, content = LauncherAppComposables.renutCrashUseXeniaText)
                } else {
                    TextButton(onClick = { vm.answerRenutCrash(false) }, content = LauncherAppComposables.renutCrashCloseText)
                }
            },
            dismissButton = {
                if (ask) {
                    TextButton(onClick = { vm.answerRenutCrash(false) }, content = LauncherAppComposables.renutCrashKeepText)
                }
            },
        )
    }

    if (vm.showScreenResNotice) {
        AlertDialog(
            onDismissRequest = { vm.answerScreenResNotice(false) },
            icon = LauncherAppComposables.screenResIcon,
            title = LauncherAppComposables.screenResTitle,
            text = { Text(stringResource(R.string.screen_res_text)) },
            confirmButton = {
                TextButton(onClick = { vm.answerScreenResNotice(true) }) { Text(stringResource(R.string.screen_res_use)) }
            },
            dismissButton = {
                TextButton(onClick = { vm.answerScreenResNotice(false) }, content = LauncherAppComposables.screenResKeepText)
            },
        )
    }

    if (vm.showGpuNotice) {
        // remember without keys checks the driver once, for as long as this dialog stays in
        // composition.
        val driver = remember { GpuAdvice.driver(context) }
        AlertDialog(
            onDismissRequest = { vm.dismissGpuNotice() },
            icon = LauncherAppComposables.gpuNoticeIcon,
            title = LauncherAppComposables.gpuNoticeTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.gpu_first_device, GpuAdvice.deviceLabel(),
                        GpuAdvice.vulkanLabel(GpuAdvice.systemVulkanVersion(context))))
                    Text(stringResource(R.string.gpu_first_suggest), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(when (driver) {
                        GpuAdvice.Driver.SYSTEM -> R.string.gpu_first_driver_system
                        GpuAdvice.Driver.TURNIP_NEEDED -> R.string.gpu_first_driver_turnip
                        GpuAdvice.Driver.NOT_ADRENO -> R.string.gpu_first_driver_other
                    }))
                    Text(stringResource(R.string.gpu_first_footer), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.dismissGpuNotice() }, content = LauncherAppComposables.gpuFirstAcceptText)
            },
            // Drivers can only be chosen on an Adreno.
            dismissButton = {
                if (driver != GpuAdvice.Driver.NOT_ADRENO) {
                    TextButton(
                        onClick = { vm.dismissGpuNotice(); tab = LauncherTab.DRIVERS },
                        content = LauncherAppComposables.gpuFirstChooseText,
                    )
                }
            },
        )
    }
}

/** Scrollable row of fixed-width tabs, kept centred on the selected one. */
@Composable
private fun TabBar(selected: LauncherTab, onSelect: (LauncherTab) -> Unit) {
    val density = LocalDensity.current
    // Every tab is 120 dp wide; the Row scrolls when they do not all fit across the screen.
    val itemWidth = 120.dp
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Keeps the constraints scope so scrollToTab can use the visible width.
        val box = this
        val scroll = rememberScrollState()
        // Runs on first composition and again each time the selection changes.
        LaunchedEffect(selected) { scrollToTab(density, scroll, selected, itemWidth, box) }
        Row(Modifier.horizontalScroll(scroll)) {
            LauncherTab.entries.forEach { t ->
                Tab(
                    selected = t == selected,
                    onClick = { onSelect(t) },
                    modifier = Modifier.width(itemWidth),
                    text = { Text(stringResource(t.title), maxLines = 1) },
                    icon = { Icon(t.icon, contentDescription = null) },
                )
            }
        }
    }
}

/** Covers the launcher while vm.busy is set and takes its touches; progress shows when known. */
@Composable
private fun BusyOverlay(busy: Busy) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Card(Modifier.padding(32.dp), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(busy.label), style = MaterialTheme.typography.titleMedium)
                if (busy.detail.isNotEmpty()) {
                    Text(busy.detail, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // progress is a fraction, so 0.4 draws the bar 40 percent full. When it is null,
                // no bar is drawn.
                busy.progress?.let { p ->
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
