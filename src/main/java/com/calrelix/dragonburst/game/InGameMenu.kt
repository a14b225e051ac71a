/*
 * Picks the overlay drawn over the running game from the current screen: nothing, the menu built
 * from model and controller, or the controls editor.
 */
package com.calrelix.dragonburst.game

import androidx.compose.runtime.Composable
import com.calrelix.dragonburst.controls.ControlsEditor
import com.calrelix.dragonburst.data.LauncherPrefs

/**
 * Shows the in-game overlay for the current [screen].
 */
@Composable
fun InGameOverlay(
    screen: InGameScreen,
    prefs: LauncherPrefs,
    actions: InGameActions,
    model: MenuModel,
    controller: MenuController,
) {
    when (screen) {
        InGameScreen.CLOSED -> Unit
        InGameScreen.MENU -> AndroidGameMenu(model, controller)
        // The editor gets the gameplay layout during a fight and the menu layout otherwise, and
        // its close callback calls closeEditor.
        InGameScreen.EDITOR -> ControlsEditor(
            prefs,
            true,
            actions.currentLayoutKind(),
            { actions.closeEditor() },
        )
    }
}
