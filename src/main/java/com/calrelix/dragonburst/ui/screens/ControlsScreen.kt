/*
 * Builds the controls settings page as one scrolling column of two cards, one for on-screen touch
 * controls and one for a physical gamepad, plus a reset confirmation dialog. Touch settings are
 * read from separate properties on the view model and written back through its matching change
 * functions. Gamepad settings are read from the view model's config and written by passing a
 * copy-based update to updateConfig. Resetting the touch layout takes two steps: the reset button
 * raises a local flag, and only the dialog's confirm button calls ControlLayoutStore.reset.
 */
package com.calrelix.dragonburst.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.controls.ControlLayoutStore
import com.calrelix.dragonburst.controls.ControlsEditorActivity
import com.calrelix.dragonburst.data.ButtonBadge
import com.calrelix.dragonburst.data.ControlStyle
import com.calrelix.dragonburst.data.Directional
import com.calrelix.dragonburst.data.TouchMode
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.components.Level
import com.calrelix.dragonburst.ui.components.SectionCard
import com.calrelix.dragonburst.ui.components.SettingSegmented
import com.calrelix.dragonburst.ui.components.SettingSlider
import com.calrelix.dragonburst.ui.components.SettingSwitch
import com.calrelix.dragonburst.ui.components.StatusLine
import kotlin.math.roundToInt

/** Controls settings: on-screen touch controls and the physical gamepad. */
@Composable
fun ControlsScreen(vm: LauncherViewModel) {
    // Only the gamepad card reads from this config snapshot. The touch card reads vm's own
    // properties instead.
    val c = vm.config
    val ctx = LocalContext.current
    // Held by remember so the dialog stays open across recompositions. It is true from the reset
    // button press until the dialog is confirmed, dismissed or cancelled.
    var confirmReset by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Each control here shows a vm value and passes edits to the matching vm change function.
        // The screen keeps no copy of these values.
        SectionCard(stringResource(R.string.settings_controls), Icons.Filled.Gamepad, subtitle = stringResource(R.string.settings_touch_sub)) {
            // Touch mode: auto, on or off.
            SettingSegmented(stringResource(R.string.settings_touch),
                listOf(TouchMode.AUTO to stringResource(R.string.touch_mode_auto), TouchMode.ON to stringResource(R.string.touch_mode_on), TouchMode.OFF to stringResource(R.string.touch_mode_off)),
                vm.touchMode, stringResource(R.string.settings_touch_mode_sub), vm::changeTouchMode)
            // Directional control: d-pad or virtual stick.
            SettingSegmented(stringResource(R.string.ingame_directional),
                listOf(Directional.DPAD to stringResource(R.string.directional_dpad),
                    Directional.STICK to stringResource(R.string.directional_stick)),
                vm.directional, stringResource(R.string.settings_directional_sub), vm::changeDirectional)
            // Control style: the look of the on-screen face buttons.
            SettingSegmented(stringResource(R.string.settings_touch_style),
                listOf(ControlStyle.DRAGON to "Dragon Burst", ControlStyle.XBOX to "Xbox", ControlStyle.PLAYSTATION to "PlayStation"),
                vm.controlStyle, null, vm::changeControlStyle)
            // The button badge choice is only offered for the Dragon Burst style.
            if (vm.controlStyle == ControlStyle.DRAGON) {
                // When another style is chosen, this row disappears, but this screen does not
                // change vm.buttonBadge.
                SettingSegmented(stringResource(R.string.ingame_badge),
                    listOf(ButtonBadge.XBOX to "Xbox", ButtonBadge.PLAYSTATION to "PlayStation", ButtonBadge.NONE to stringResource(R.string.badge_none)),
                    vm.buttonBadge, null, vm::changeButtonBadge)
            }
            // The slider works in fractions from 0.1 to 1 and the label shows them as whole
            // percentages. For example, 0.347 gives 34.7, which rounds to "35%".
            SettingSlider(stringResource(R.string.settings_touch_opacity), vm.touchOpacity, 0.1f..1f, valueLabel = { "${(it * 100).roundToInt()}%" }, onValueChange = { vm.changeTouchOpacity(it) })
            SettingSwitch(stringResource(R.string.settings_touch_haptics), checked = vm.touchHaptics, onCheckedChange = vm::changeTouchHaptics)
            SettingSwitch(stringResource(R.string.settings_pause_menus), stringResource(R.string.settings_pause_menus_sub), vm.pauseOnMenus, onCheckedChange = vm::changePauseOnMenus)
            // Opens the layout editor; resetting the layout asks for confirmation first.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Starts the layout editor as a separate activity through an explicit Intent built
                // from the composition's context.
                FilledTonalButton(onClick = { ctx.startActivity(Intent(ctx, ControlsEditorActivity::class.java)) })
                { Text(stringResource(R.string.settings_touch_edit)) }
                // This button resets nothing by itself. It only sets the flag, so the dialog below
                // is drawn on the next composition.
                OutlinedButton(onClick = { confirmReset = true }, content = ControlsScreenComposables.resetLayoutButtonContent)
            }
            StatusLine(stringResource(R.string.settings_touch_helpers_note), Level.INFO)
        }
        SectionCard(stringResource(R.string.settings_physical_pad), Icons.Filled.SportsEsports) {
            // The config stores deadzone as a Double, while the slider works in Float, so the
            // value is converted each way. The range is 0 to 0.5, so 0.25 shows as "25%". Each
            // change copies the config with only deadzone replaced.
            SettingSlider(stringResource(R.string.settings_deadzone), c.deadzone.toFloat(), 0f..0.5f, valueLabel = { "${(it * 100).roundToInt()}%" }, onValueChange = { d -> vm.updateConfig { it.copy(deadzone = d.toDouble()) } })
            // Like deadzone, this changes only the vibration field, through a config copy.
            SettingSwitch(stringResource(R.string.settings_rumble), checked = c.vibration, onCheckedChange = { v -> vm.updateConfig { it.copy(vibration = v) } })
        }
    }
    // The dialog is drawn outside the Column, so it does not depend on the scroll position.
    if (confirmReset) {
        // Tapping outside the dialog or pressing cancel only clears the flag. Confirm resets the
        // stored layout first and then clears the flag.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = { TextButton(onClick = { ControlLayoutStore.reset(); confirmReset = false }, content = ControlsScreenComposables.resetConfirmButtonContent) },
            dismissButton = { TextButton(onClick = { confirmReset = false }, content = ControlsScreenComposables.cancelButtonContent) },
            title = ControlsScreenComposables.resetDialogTitle,
            text = ControlsScreenComposables.resetDialogText,
        )
    }
}
