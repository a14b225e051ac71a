/*
 * Renders a scrollable settings screen whose controls each show a current value read from
 * LauncherViewModel and send the user's choice back through a matching view model method
 * reference. An informational status line sits above a single card holding the theme, dark mode
 * and language selectors and an update-check switch. Apart from the remembered scroll position,
 * the screen keeps no state of its own.
 */
package com.calrelix.dragonburst.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.AppLanguage
import com.calrelix.dragonburst.data.DarkMode
import com.calrelix.dragonburst.data.ThemeMode
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.components.Level
import com.calrelix.dragonburst.ui.components.SectionCard
import com.calrelix.dragonburst.ui.components.SettingSegmented
import com.calrelix.dragonburst.ui.components.SettingSwitch
import com.calrelix.dragonburst.ui.components.StatusLine

@Composable
fun SettingsScreen(vm: LauncherViewModel) {
    vm.config
    val context = LocalContext.current
    // Vertical scrolling lets the content grow taller than the screen; the padding is applied
    // after the scroll modifier, so it sits inside the scrolled area.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StatusLine(stringResource(R.string.settings_saved_note), Level.INFO)

        SectionCard(stringResource(R.string.settings_app), Icons.Filled.Palette) {
            // Material You relies on dynamic color, which arrives in API 31, so an extra note is
            // shown below that level. The option itself stays in the list, and null drops the note
            // on newer devices.
            SettingSegmented(
                stringResource(R.string.settings_theme),
                listOf(ThemeMode.DRAGON to "Dragon Burst", ThemeMode.MATERIAL_YOU to "Material You"),
                vm.themeMode,
                if (Build.VERSION.SDK_INT < 31) stringResource(R.string.settings_theme_material_unavailable) else null,
                onSelect = vm::setTheme,
            )
            // No fourth argument is passed here, so this selector shows no note or subtitle.
            SettingSegmented(
                stringResource(R.string.settings_dark),
                listOf(
                    DarkMode.SYSTEM to stringResource(R.string.dark_system),
                    DarkMode.LIGHT to stringResource(R.string.dark_light),
                    DarkMode.DARK to stringResource(R.string.dark_dark),
                ),
                vm.darkMode,
                onSelect = vm::setDark,
            )
            // Each named language keeps a fixed label written in that language, so it reads the
            // same under any app locale. Only the SYSTEM label comes from resources.
            SettingSegmented(
                stringResource(R.string.settings_language),
                listOf(
                    AppLanguage.SYSTEM to stringResource(R.string.lang_system),
                    AppLanguage.PORTUGUESE to "Português",
                    AppLanguage.ENGLISH to "English",
                    AppLanguage.SPANISH to "Español",
                ),
                vm.appLanguage,
                stringResource(R.string.settings_language_sub),
                onSelect = vm::setLanguage,
            )
            // The switch shows vm.checkUpdatesOnStart and sends each toggle to the view model.
            SettingSwitch(
                stringResource(R.string.settings_check_updates),
                checked = vm.checkUpdatesOnStart,
                onCheckedChange = vm::changeCheckUpdatesOnStart,
            )
        }

    }
}
