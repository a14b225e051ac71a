/*
 * Passes TouchControlsView edit events into the state held by ControlsEditor: a selection sets the
 * selected id, and a move replaces the whole layout and marks it dirty.
 */
package com.calrelix.dragonburst.controls

import androidx.compose.runtime.MutableState
import com.calrelix.dragonburst.game.TouchControlsView

class ControlsEditorListener(
    private val selectedState: MutableState<String?>,
    private val layoutState: MutableState<ControlLayout>,
    private val dirtyState: MutableState<Boolean>
) : TouchControlsView.EditListener {
    override fun onSelected(id: String?) {
        selectedState.value = id
    }

    override fun onMoved(moved: ControlLayout) {
        layoutState.value = moved
        dirtyState.value = true
    }
}
