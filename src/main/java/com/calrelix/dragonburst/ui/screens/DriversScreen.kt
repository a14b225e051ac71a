/*
 * Builds the drivers screen as one LazyColumn: device and GPU status, the active driver, Turnip
 * compatibility switches, installed drivers and downloadable releases, all read from
 * LauncherViewModel. On entering composition, it asks the view model to refresh installed drivers
 * and bisection state. On Adreno devices it also loads the release list, unless one is already
 * loaded or loading. Every action (importing via the system file picker, activating, deleting,
 * downloading, changing flags) is handed to the view model, and the screen redraws from its
 * fields. Turnip sections are emitted only when vm.isAdreno is true, and InstalledDriverCard and
 * ReleaseCard draw single rows that report clicks through callbacks.
 */
package com.calrelix.dragonburst.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.drivers.TurnipSupport
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.components.Level
import com.calrelix.dragonburst.ui.components.SectionCard
import com.calrelix.dragonburst.ui.components.SettingSegmented
import com.calrelix.dragonburst.ui.components.SettingSwitch
import com.calrelix.dragonburst.ui.components.StatusLine
import com.calrelix.dragonburst.ui.components.Pill
import com.calrelix.dragonburst.ui.components.formatBytes
import com.calrelix.dragonburst.ui.theme.DfColors

@Composable
fun DriversScreen(vm: LauncherViewModel) {
    // Captured during composition so the source-page button's click lambda, which runs outside
    // composition, can start an activity.
    val context = LocalContext.current
    // SAF: elegir el archivo de driver local
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importDriver(uri)
    }
    // Solo la primera vez que se abre: refresca drivers y bisección; el listado
    // de releases solo si aún no se cargó ni se está cargando.
    LaunchedEffect(Unit) {
        // With Unit as its key, this effect runs once each time the screen enters composition, not
        // on every recomposition. Leaving the screen and coming back runs it again.
        vm.refreshDrivers()
        vm.refreshTurnipBisect()
        // Non-Adreno devices skip the release list entirely, which matches the download sections
        // below that are hidden on them.
        if (vm.isAdreno && vm.driverReleases.isEmpty() && !vm.driverReleasesLoading) {
            vm.loadDriverReleases()
        }
    }
    // Items are emitted in a fixed order: device, active driver, compatibility (Adreno only),
    // installed drivers, download header (Adreno only), then one card per release (Adreno only).
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionCard(stringResource(R.string.drivers_device), Icons.Filled.PhoneAndroid) {
                Text(vm.socName, style = MaterialTheme.typography.bodyLarge)
                val gpu = vm.turnipGpu
                // An adreno value of 0 suppresses this line, so the model and generation appear
                // only when adreno is non-zero.
                if (gpu.adreno != 0) {
                    Text(
                        stringResource(R.string.drivers_gpu_line, gpu.adreno, gpu.gen),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (vm.isAdreno) {
                    // Any level other than STABLE or EXPERIMENTAL falls to the unsupported text.
                    // Only STABLE is shown at INFO level; EXPERIMENTAL and the rest are warnings.
                    val gpuLevelRes = when (gpu.level) {
                        TurnipSupport.Level.STABLE -> R.string.drivers_turnip_stable
                        TurnipSupport.Level.EXPERIMENTAL -> R.string.drivers_turnip_experimental
                        else -> R.string.drivers_turnip_unsupported
                    }
                    StatusLine(
                        stringResource(gpuLevelRes, gpu.builds),
                        if (gpu.level == TurnipSupport.Level.STABLE) Level.INFO else Level.WARN,
                    )
                    if (gpu.tuDebug.isNotEmpty()) {
                        StatusLine(
                            stringResource(R.string.drivers_turnip_auto, gpu.tuDebug),
                            Level.INFO,
                        )
                    }
                    // Only the part before the first ':' is shown: for "abc:detail" the line gets
                    // "abc", and a string without a colon is shown whole.
                    if (vm.driverBootFailed.isNotEmpty()) {
                        StatusLine(
                            stringResource(R.string.drivers_boot_failed,
                                vm.driverBootFailed.substringBefore(':')),
                            Level.WARN,
                        )
                    }
                } else {
                    StatusLine(stringResource(R.string.drivers_not_adreno), Level.WARN)
                }
                // This check sits outside the Adreno if/else above, so it runs on every device.
                // getRenutMissing() is called twice: once to test and once to format the message.
                if (vm.getRenutMissing().isNotEmpty()) {
                    StatusLine(
                        stringResource(R.string.drivers_renut_missing, vm.getRenutMissing()),
                        Level.WARN,
                    )
                }
            }
        }

        item {
            SectionCard(stringResource(R.string.drivers_active_title), Icons.Filled.Memory) {
                // A null activeDriver means the system driver is in use, which selects the second
                // string.
                Text(
                    vm.activeDriver?.let { stringResource(R.string.driver_current, it) }
                        ?: stringResource(R.string.driver_current_system),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Disabled when activeDriver is already null, since the system driver is then
                    // the current one.
                    OutlinedButton(
                        onClick = { vm.useSystemDriver() },
                        enabled = vm.activeDriver != null,
                        content = driversUseSystemLabel,
                    )
                    FilledTonalButton(
                        onClick = { pick.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) },
                        enabled = vm.busy == null,
                    ) {
                        Icon(Icons.Filled.FileOpen, null, Modifier.size(18.dp))
                        Spacer(Modifier.size(8.dp))
                        Text(stringResource(R.string.drivers_import))
                    }
                }
                Text(
                    stringResource(R.string.drivers_restart_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Compatibilidad de Turnip: un interruptor por flag + bisección.
        // Solo en Adreno.
        if (vm.isAdreno) item {
            // Each pair below maps one bit of vm.turnipCompatFlags to a switch. Every value is a
            // distinct power of two, so each switch tests and sets only its own bit. For flags 9
            // (8 or 1), the single-buffer and bc switches show on and the rest off. List order
            // sets the on-screen order, not bit order.
            SectionCard(stringResource(R.string.turnip_compat_title), Icons.Filled.Build,
                subtitle = stringResource(R.string.turnip_compat_sub)) {
                // bit del flag → texto del interruptor
                listOf(
                    1 to R.string.turnip_compat_single_buffer,
                    8 to R.string.turnip_compat_bc,
                    2 to R.string.turnip_compat_sysmem,
                    4 to R.string.turnip_compat_nolrz,
                    16 to R.string.turnip_compat_paths,
                    32 to R.string.turnip_compat_depth,
                    64 to R.string.turnip_compat_sync,
                    128 to R.string.turnip_compat_ir3_nopreamble,
                    256 to R.string.turnip_compat_ir3_nouboopt,
                    512 to R.string.turnip_compat_ir3_nofp16,
                ).forEach { (bit, labelRes) ->
                    SettingSwitch(
                        title = stringResource(labelRes),
                        checked = (vm.turnipCompatFlags and bit) != 0,
                        onCheckedChange = { vm.setTurnipCompatFlag(bit, it) },
                    )
                }
                // The bisect switch comes after all flag switches, and its state decides whether
                // the next-step line below is drawn.
                SettingSwitch(
                    title = stringResource(R.string.turnip_bisect),
                    checked = vm.turnipBisect,
                    onCheckedChange = { vm.changeTurnipBisect(it) },
                )
                if (vm.turnipBisect) {
                    // mod keeps the index between 0 and BISECT.size - 1 even if the stored step
                    // has run past the end or gone negative. With 5 entries, step 7 gives 2 and
                    // step -1 gives 4, where % would give -1. The line then shows element 0 of
                    // that entry and the entry count.
                    val step = vm.turnipBisectStep.mod(TurnipSupport.BISECT.size)
                    StatusLine(
                        stringResource(R.string.turnip_bisect_next,
                            TurnipSupport.BISECT[step][0], TurnipSupport.BISECT.size),
                        Level.INFO,
                    )
                }
            }
        }

        // Drivers ya instalados → activar/borrar.
        if (vm.installedDrivers.isNotEmpty()) {
            // The header and the driver rows are separate lazy items, so the header scrolls away
            // with the list instead of staying pinned.
            item {
                Text(stringResource(R.string.drivers_installed),
                    style = MaterialTheme.typography.titleSmall)
            }
            // Lazy keys must be unique, and a repeated dir.name throws. The active check below
            // compares dir.name too, the folder name activeDir() gives.
            items(vm.installedDrivers, key = { it.dir.name }) { d ->
                InstalledDriverCard(
                    driver = d,
                    active = vm.activeDriver == d.dir.name,
                    onActivate = { vm.activateDriver(d) },
                    onDelete = { vm.deleteDriver(d) },
                )
            }
        }

        // Versiones de Turnip descargables desde Releases.
        if (vm.isAdreno) {
            // The header card is its own item, so the loading, error and empty states sit above
            // the release rows emitted further down. Picking a segment calls loadDriverReleases
            // with that source, and each segment is labelled with the source's owner.
            item {
                SectionCard(stringResource(R.string.drivers_download_title),
                    Icons.Filled.CloudDownload,
                    subtitle = stringResource(R.string.drivers_download_sub)) {
                    // Origen del driver: distintos repos con builds de Turnip.
                    SettingSegmented(
                        title = stringResource(R.string.drivers_source),
                        options = DriverRepository.SOURCES.map { it to it.owner },
                        selected = vm.driverSource,
                        onSelect = { vm.loadDriverReleases(it) },
                    )
                    Text(vm.driverSource.label, style = MaterialTheme.typography.bodySmall)
                    // Opens the selected source's pageUrl with an ACTION_VIEW intent.
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(vm.driverSource.pageUrl)))
                    }, content = openOnGithubLabel)
                    // Loading takes precedence over error, and error over empty, so at most one of
                    // the three shows. A finished load that found releases shows nothing here.
                    if (vm.driverReleasesLoading) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.loading))
                        }
                    } else if (vm.driverReleasesError) {
                        StatusLine(stringResource(R.string.drivers_load_error), Level.ERROR)
                    } else if (vm.driverReleases.isEmpty()) {
                        Text(stringResource(R.string.drivers_none_found))
                    }
                }
            }
        }

        if (vm.isAdreno) {
            // Keys join source owner and tag, so the same tag from two sources still gives
            // distinct keys, for example "a/v1" and "b/v1". Every download button is disabled
            // while vm.busy is non-null.
            items(vm.driverReleases, key = { it.source.owner + "/" + it.tag }) { release ->
                ReleaseCard(
                    release = release,
                    enabled = vm.busy == null,
                    onDownload = { asset -> vm.downloadDriver(asset) },
                )
            }
        }
    }
}

@Composable
internal fun InstalledDriverCard(
    driver: com.calrelix.dragonburst.drivers.InstalledDriver,
    active: Boolean,
    onActivate: () -> Unit,
    onDelete: () -> Unit,
) {
    // The active driver gets the primaryContainer colour and an in-use pill, and loses its
    // activate button. Delete is offered on every card, active or not.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor =
            if (active) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(driver.name, style = MaterialTheme.typography.titleSmall)
                // takeIf turns a blank version or author into null so listOfNotNull drops it,
                // while the library name is always kept. For version "1.0", a blank author and
                // library "x", the line reads "1.0 · x".
                val meta = listOfNotNull(
                    driver.version.takeIf { it.isNotBlank() },
                    driver.author.takeIf { it.isNotBlank() },
                    driver.library.name,
                ).joinToString(" · ")
                Text(meta, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (active) Pill(stringResource(R.string.drivers_in_use), DfColors.Ok)
            }
            if (!active) {
                TextButton(onClick = onActivate, content = driversUseLabel)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.DeleteOutline, stringResource(R.string.delete))
            }
        }
    }
}

@Composable
internal fun ReleaseCard(
    release: com.calrelix.dragonburst.drivers.DriverRelease,
    enabled: Boolean,
    onDownload: (com.calrelix.dragonburst.drivers.DriverAsset) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start) {
            Text(release.title, style = MaterialTheme.typography.titleSmall)
            Text("${release.tag} · ${release.date}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // One row per asset, each with its own download button that passes that asset to
            // onDownload. A release with no assets shows only its title and tag line.
            release.assets.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${a.name} (${formatBytes(a.size)})",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { onDownload(a) }, enabled = enabled) {
                        Text(stringResource(R.string.download))
                    }
                }
            }
        }
    }
}

/**
 * Passed as content of the use-system button. The other button labels below follow the same
 * pattern.
 */
internal val driversUseSystemLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.drivers_use_system))
}

internal val driversImportLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.FileOpen, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.drivers_import))
}

internal val driversInstalledLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.drivers_installed),
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Content of the button that opens the selected source's page.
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

/**
 * Content of the activate button shown in InstalledDriverCard for drivers that are not active.
 */
internal val driversUseLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CheckCircle, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.drivers_use))
}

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
