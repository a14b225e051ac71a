/*
 * Draws one scrolling settings page with four cards: game options, save backups, online options
 * and LAN setup. Game and online options are read from vm.config and written back through
 * vm.updateConfig, which receives a lambda returning a changed copy, so the screen keeps no
 * setting values in local state. Save backups come from the system document picker into
 * vm.addSave, and each listed save is exported or deleted through vm. LAN mode and host IP are
 * read from vm directly and changed through changeLanMode and changeLanHostIp.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.LanMode
import com.calrelix.dragonburst.game.GameActivity
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.components.Level
import com.calrelix.dragonburst.ui.components.SectionCard
import com.calrelix.dragonburst.ui.components.SettingDropdown
import com.calrelix.dragonburst.ui.components.SettingSegmented
import com.calrelix.dragonburst.ui.components.SettingSwitch
import com.calrelix.dragonburst.ui.components.StatusLine

/**
 * Spiel ▸ Spieleinstellungen, Spielstand-Sicherungen, Online und LAN.
 */
@Composable
fun GameScreen(vm: LauncherViewModel) {
    // This snapshot only feeds the displayed values; each update lambda below works on the value
    // that updateConfig hands it as it, not on this local copy.
    val config = vm.config
    val context = LocalContext.current

    // Gewählte Datei per ACTION_OPEN_DOCUMENT als Sicherung übernehmen
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) vm.addSave(uri) }

    // Liste der Sicherungen beim Öffnen des Bildschirms auffrischen
    LaunchedEffect(Unit) {
        // The Unit key starts this effect once when the screen enters composition, not on every
        // recomposition; it runs again only if the screen leaves and comes back.
        vm.refreshSaves()
    }

    // Modifier order matters: padding comes after verticalScroll, so the 16 dp inset lies inside
    // the scrolled content and scrolls with it instead of framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Shown first on the page as an info-level note.
        StatusLine(
            text = stringResource(R.string.settings_saved_note),
            level = Level.INFO,
        )

        SectionCard(
            title = stringResource(R.string.settings_game),
            icon = Icons.Filled.SportsEsports,
        ) {
            // Turning this off hides the rate selector below but does not reset kiChargeRate, so
            // the old rate is still in config when the switch is turned back on.
            SettingSwitch(
                title = stringResource(R.string.settings_ki_charge),
                subtitle = stringResource(R.string.settings_ki_charge_sub),
                checked = config.kiCharge,
                onCheckedChange = { v -> vm.updateConfig { it.copy(kiCharge = v) } },
            )
            if (config.kiCharge) {
                // Each option pairs the stored number with its label; picking the normal label,
                // for example, stores 16 in kiChargeRate.
                SettingSegmented(
                    title = stringResource(R.string.settings_ki_charge_rate),
                    options = listOf(
                        10 to stringResource(R.string.speed_slow),
                        16 to stringResource(R.string.speed_normal),
                        25 to stringResource(R.string.speed_fast),
                    ),
                    selected = config.kiChargeRate,
                    onSelect = { v -> vm.updateConfig { it.copy(kiChargeRate = v) } },
                )
            }
            // The remaining switches all follow one pattern: checked mirrors a Boolean in config
            // and a toggle writes only that field through a copy.
            SettingSwitch(
                title = stringResource(R.string.settings_form_select),
                subtitle = stringResource(R.string.settings_form_select_sub),
                checked = config.startForms,
                onCheckedChange = { v -> vm.updateConfig { it.copy(startForms = v) } },
            )
            SettingSwitch(
                title = stringResource(R.string.settings_story_costumes),
                subtitle = stringResource(R.string.settings_story_costumes_sub),
                checked = config.storyCostumes,
                onCheckedChange = { v -> vm.updateConfig { it.copy(storyCostumes = v) } },
            )
            SettingSwitch(
                title = stringResource(R.string.settings_extra_stages),
                subtitle = stringResource(R.string.settings_extra_stages_sub),
                checked = config.extraStages,
                onCheckedChange = { v -> vm.updateConfig { it.copy(extraStages = v) } },
            )
            SettingSwitch(
                title = stringResource(R.string.settings_extra_characters),
                subtitle = stringResource(R.string.settings_extra_characters_sub),
                checked = config.extraCharacters,
                onCheckedChange = { v -> vm.updateConfig { it.copy(extraCharacters = v) } },
            )
            // Stored values are the lowercase keys; only the auto label comes from a string
            // resource, while the console names are fixed text. Choosing PlayStation stores
            // "playstation".
            SettingDropdown(
                title = stringResource(R.string.settings_button_icons),
                options = listOf(
                    "auto" to stringResource(R.string.icons_auto),
                    "xbox" to "Xbox",
                    "playstation" to "PlayStation",
                    "switch" to "Nintendo Switch",
                ),
                selected = config.buttonIcons,
                onSelected = { v -> vm.updateConfig { it.copy(buttonIcons = v) } },
                subtitle = stringResource(R.string.settings_button_icons_sub),
            )
            SettingSwitch(
                title = stringResource(R.string.settings_menu_sounds),
                subtitle = stringResource(R.string.settings_menu_sounds_sub),
                checked = config.menuSounds,
                onCheckedChange = { v -> vm.updateConfig { it.copy(menuSounds = v) } },
            )
            SettingSwitch(
                title = stringResource(R.string.settings_online_branding),
                subtitle = stringResource(R.string.settings_online_branding_sub),
                checked = config.onlineBranding,
                onCheckedChange = { v -> vm.updateConfig { it.copy(onlineBranding = v) } },
            )
        }

        // Spielstand-Sicherungen als Zip-Dateien: importieren, exportieren, löschen
        SectionCard(
            title = stringResource(R.string.saves_title),
            icon = Icons.Filled.Save,
            subtitle = stringResource(R.string.saves_subtitle),
        ) {
            Text(
                text = stringResource(R.string.saves_help),
                style = MaterialTheme.typography.bodySmall,
            )
            // Both zip MIME types plus application/octet-stream are offered so files reported with
            // a generic type can still be picked; a cancelled pick yields a null uri, which the
            // launcher callback ignores.
            OutlinedButton(onClick = {
                importLauncher.launch(
                    arrayOf(
                        "application/zip",
                        "application/x-zip-compressed",
                        "application/octet-stream",
                    )
                )
            }, content = savesAddText)
            // With no saves, a single hint line replaces the list.
            if (vm.saves.isEmpty()) {
                Text(
                    text = stringResource(R.string.saves_empty),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // One row per save in list order; the name gets weight(1f), so a long name takes
                // the leftover width and the two icon buttons keep their size.
                vm.saves.forEach { save ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the file name is shown, not its path.
                        Text(
                            text = save.file.name,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The button's accessibility text comes from saves_to_downloads; the
                        // export itself is done by vm.exportSave.
                        IconButton(onClick = { vm.exportSave(save) }) {
                            Icon(
                                Icons.AutoMirrored.Filled.OpenInNew,
                                contentDescription = stringResource(R.string.saves_to_downloads),
                            )
                        }
                        // Deletion starts on the first tap, with no confirmation step on this
                        // screen.
                        IconButton(onClick = { vm.deleteSave(save) }) {
                            Icon(
                                Icons.Filled.Delete,
                                contentDescription = stringResource(R.string.delete),
                            )
                        }
                    }
                }
            }
        }

        SectionCard(
            title = stringResource(R.string.settings_online),
            icon = Icons.Filled.Public,
            subtitle = stringResource(R.string.settings_online_sub),
        ) {
            // The field shows config.onlineName, so what appears is the filtered value, not the
            // raw keystrokes.
            OutlinedTextField(
                value = config.onlineName,
                onValueChange = { v ->
                    // nur druckbare ASCII-Zeichen, höchstens 15
                    vm.updateConfig {
                        // Filtering runs before take, so dropped characters do not count toward
                        // the limit. Tabs and newlines fall below 0x20 and are removed too.
                        // Example: "Player✓ Number 12345" loses the check mark, giving 19
                        // characters, and take(15) stores "Player Number 1".
                        it.copy(onlineName = v.filter { c -> c.code in 0x20..0x7E }.take(15))
                    }
                },
                label = { Text(stringResource(R.string.settings_online_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The six frame counts are digit strings, so v.toInt() always succeeds when building
            // their labels, for example "4" shows as the frames_n text for 4. "off" is appended
            // last, with the input_delay_game label, and is stored as the literal string "off".
            SettingDropdown(
                title = stringResource(R.string.settings_input_delay),
                subtitle = stringResource(R.string.settings_input_delay_sub),
                options = listOf("2", "3", "4", "5", "6", "8").map { v ->
                    v to stringResource(R.string.frames_n, v.toInt())
                } + ("off" to stringResource(R.string.input_delay_game)),
                selected = config.onlineInputDelay,
                onSelected = { v -> vm.updateConfig { it.copy(onlineInputDelay = v) } },
            )
            // Shown at warning level under the online fields.
            StatusLine(
                text = stringResource(R.string.settings_online_status),
                level = Level.WARN,
            )

            // The divider separates the config-backed online fields above from the LAN controls,
            // whose state sits on vm.
            HorizontalDivider()

            // The LAN mode is held on vm itself, not in config, and is changed only through
            // changeLanMode.
            SettingSegmented(
                title = stringResource(R.string.lan_title),
                subtitle = stringResource(R.string.lan_sub),
                options = listOf(
                    LanMode.OFF to stringResource(R.string.off),
                    LanMode.HOST to stringResource(R.string.lan_host),
                    LanMode.JOIN to stringResource(R.string.lan_join),
                ),
                selected = vm.lanMode,
                onSelect = vm::changeLanMode,
            )

            // Eigene IPv4-Adresse, neu ermittelt bei jedem Wechsel des LAN-Modus
            if (vm.lanMode != LanMode.OFF) {
                // Because remember is keyed on lanMode, the address is looked up once per mode and
                // then cached: a network change while staying in HOST is not picked up until the
                // mode changes. Going from HOST to JOIN looks it up again, and switching to OFF
                // removes this block and drops the cached value.
                val localIp = remember(vm.lanMode) { GameActivity.localIpv4() }
                // A null address shows the lan_no_ip text at error level; otherwise the address is
                // put into lan_own_ip at info level.
                StatusLine(
                    text = localIp?.let { stringResource(R.string.lan_own_ip, it) }
                        ?: stringResource(R.string.lan_no_ip),
                    level = if (localIp != null) Level.INFO else Level.ERROR,
                )
            }

            // The host IP field is only shown in JOIN mode. The decimal keyboard only suggests
            // digits and dots; the text goes to changeLanHostIp exactly as typed.
            if (vm.lanMode == LanMode.JOIN) {
                // The field reads vm.lanHostIp, so what it shows is whatever changeLanHostIp
                // stored, not the keystrokes themselves.
                OutlinedTextField(
                    value = vm.lanHostIp,
                    onValueChange = vm::changeLanHostIp,
                    label = { Text(stringResource(R.string.lan_host_ip)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
