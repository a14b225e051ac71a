/*
 * Hosts a full-screen editor for the touch layouts, together with the composables it is built
 * from. ControlsEditor keeps the current kind, the layout being edited, the selected id and a
 * dirty flag in Compose state. The embedded TouchControlsView receives that state on every
 * recomposition, and its selections and moves come back through ControlsEditorListener, which
 * holds the same state objects. The top bar switches kinds (saving first when there are unsaved
 * edits), adds elements through AddMenu, resets to defaults and saves through ControlLayoutStore.
 * A bottom panel edits the selected element's size and opacity, and for macro elements its combo
 * or sequence action through MacroEditor.
 */
package com.calrelix.dragonburst.controls

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.DarkMode
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.game.TouchControlsView
import com.calrelix.dragonburst.ui.theme.DragonBurstTheme
import kotlin.math.roundToInt

/**
 * Standalone host: shows ControlsEditor with its default arguments (gameplay kind, not over a
 * game) and finishes the activity when the editor closes.
 */
class ControlsEditorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before composition, because ControlsEditor loads a layout at once and
        // ControlLayoutStore resolves its files through AppPaths.
        AppPaths.init(this)
        // Hides the status bar so the editor uses the whole screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val prefs = LauncherPrefs(this)
        setContent {
            DragonBurstTheme(prefs.themeMode, DarkMode.DARK) {
                ControlsEditor(prefs = prefs, close = { finish() })
            }
        }
    }
}

// =============================================================================
// Full-screen touchscreen-controls editor.
//
// A TouchControlsView in edit mode shows the current layout (select elements
// to edit them).  The bar at the top switches between the three layouts
// (battle / menu / map), adds helpers, pad buttons and macros, resets the
// layout to its defaults and saves it.
//
// Macros: a Combo presses all chosen inputs together; a Sequence is a list of
// steps, each with its inputs and a frame count.
// =============================================================================

private val MACRO_INPUTS = listOf(
    PadInput.X,
    PadInput.Y,
    PadInput.A,
    PadInput.B,
    PadInput.LB,
    PadInput.RB,
    PadInput.LT,
    PadInput.RT,
    PadInput.UP,
    PadInput.DOWN,
    PadInput.FORWARD,
    PadInput.BACKWARD,
)

// =============================================================================
// Editor
// =============================================================================

@Composable
fun ControlsEditor(
    prefs: LauncherPrefs,
    overGame: Boolean = false,
    initialKind: LayoutKind = LayoutKind.GAMEPLAY,
    close: () -> Unit,
) {
    // initialKind only seeds this state on first composition; afterwards the kind chips change it.
    var kind by remember { mutableStateOf(initialKind) }
    // The MutableState objects themselves are kept, not just their values, so they can be handed
    // to ControlsEditorListener. The view can then update them from outside composition. The
    // initial load runs only once because of remember.
    val layoutState = remember { mutableStateOf(ControlLayoutStore.load(kind)) }
    var layout by layoutState
    // A null selectedId means no element panel is shown.
    val selectedState = remember { mutableStateOf<String?>(null) }
    var selectedId by selectedState
    // Set by every edit and cleared after a save or kind switch. It drives the dot on the Save
    // label and whether switching kinds saves first.
    val dirtyState = remember { mutableStateOf(false) }
    var dirty by dirtyState
    // Controls whether AddMenu is expanded.
    var addOpen by remember { mutableStateOf(false) }

    // Kleine Mutationshilfen
    fun update(id: String, f: (ControlElement) -> ControlElement) {
        // Rebuilds the element list, applying f only to the element with the given id, and marks
        // the layout dirty. Every panel edit goes through here.
        layout = layout.copy(elements = layout.elements.map { e -> if (e.id == id) f(e) else e })
        dirty = true
    }

    // Appends the element and selects it so its panel opens at once. onAdd checks for an existing
    // id before calling this.
    fun add(e: ControlElement) {
        layout = layout.copy(elements = layout.elements + e)
        selectedId = e.id
        dirty = true
    }

    // Semi-transparent black when drawn over a running game, an opaque dark colour otherwise.
    Box(
        Modifier
            .fillMaxSize()
            .background(if (overGame) Color.Black.copy(alpha = 0.35f) else Color(0xFF15102A))
    ) {
        // --- Canvas (TouchControlsView, edit mode) ------------------------
        Text(
            stringResource(R.string.editor_hint),
            modifier = Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = 0.35f),
            style = MaterialTheme.typography.titleMedium,
        )
        // factory runs once and wires the listener. update runs on each recomposition and pushes
        // the current layout, selection and style prefs into the view, so state changes anywhere
        // in this composable reach the canvas.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                TouchControlsView(ctx).apply {
                    editMode = true
                    style = prefs.controlStyle
                    directional = prefs.directional
                    badge = prefs.buttonBadge
                    // The listener gets the raw state objects, so taps and drags in the view write
                    // straight into this composable's state and trigger recomposition.
                    editListener = ControlsEditorListener(selectedState, layoutState, dirtyState)
                }
            },
            update = {
                it.layout = layout
                it.selectedId = selectedId
                it.style = prefs.controlStyle
                it.directional = prefs.directional
                it.badge = prefs.buttonBadge
            },
        )

        // --- Top bar (overlay) --------------------------------------------
        Surface(
            modifier = Modifier.align(Alignment.TopCenter),
            color = Color.Black.copy(alpha = 0.55f),
            shape = RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closes without saving: unsaved edits to the current kind are dropped. Kinds
                // switched away from were already saved if they had edits.
                IconButton(onClick = close) {
                    Icon(Icons.Filled.Save, contentDescription = null)
                }
                Text(
                    stringResource(R.string.editor_title),
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.width(8.dp))
                // One chip per layout kind, with the current kind shown as selected.
                listOf(
                    LayoutKind.GAMEPLAY to stringResource(R.string.settings_touch_layout_battle),
                    LayoutKind.MENU to stringResource(R.string.settings_touch_layout_menu),
                    LayoutKind.MAP to stringResource(R.string.settings_touch_layout_map),
                ).forEach { (k, t) ->
                    FilterChip(
                        selected = kind == k,
                        onClick = {
                            if (kind != k) {
                                // Saves pending edits before leaving this kind. Then it loads the
                                // other kind from disk and clears the selection, since the old
                                // selected id may not exist in the new layout.
                                if (dirty) ControlLayoutStore.save(layout)
                                kind = k
                                layout = ControlLayoutStore.load(k)
                                selectedId = null
                                dirty = false
                            }
                        },
                        label = { Text(t) },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
                Spacer(Modifier.width(4.dp))
                // Add
                Box {
                    // Opens AddMenu; onAdd below closes it again.
                    TextButton(onClick = { addOpen = true }) { Text("+") }
                    AddMenu(
                        open = addOpen,
                        layout = layout,
                        onDismiss = { addOpen = false },
                        onAdd = { el ->
                            addOpen = false
                            val existing = layout.elements.firstOrNull { it.id == el.id }
                            if (existing != null) {
                                // An element already in the layout (for example a hidden helper)
                                // is shown again in place, keeping its position and settings.
                                update(el.id) { it.copy(visible = true) }
                            } else {
                                // Unknown ids are appended and selected.
                                add(el)
                            }
                        },
                    )
                }
                // Replaces only the in-memory layout of the current kind with its defaults.
                // Nothing is written until Save or a kind switch.
                TextButton(onClick = {
                    layout = GameActions.defaultLayout(kind)
                    selectedId = null
                    dirty = true
                }) { Text("↺") }
                // Saves the current kind and closes; kinds edited earlier were saved when
                // switching away.
                TextButton(onClick = {
                    ControlLayoutStore.save(layout)
                    dirty = false
                    close()
                }) {
                    Icon(Icons.Filled.Save, contentDescription = null)
                    // The dot marks unsaved changes to the current kind.
                    Text(stringResource(R.string.save) + if (dirty) " •" else "")
                }
            }
        }

        // --- Bottom panel: selected element (overlay) ---------------------
        val selected = layout.elements.firstOrNull { it.id == selectedId }
        // The panel appears only while selectedId names an element of the current layout. Hide,
        // delete and kind switches clear the id, so the panel disappears.
        selected?.let { el ->
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
                    .widthIn(max = 560.dp)
                    .heightIn(max = 300.dp),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.95f),
            ) {
                // Hide keeps the element with visible = false so AddMenu can offer it again;
                // delete removes it from the layout.
                ElementPanel(
                    el = el,
                    onChange = { f -> update(el.id, f) },
                    onHide = { update(el.id) { it.copy(visible = false) }; selectedId = null },
                    onDelete = {
                        layout = layout.copy(
                            elements = layout.elements.filterNot { it.id == el.id },
                        ); selectedId = null; dirty = true
                    },
                )
            }
        }
    }
}

/**
 * Builds the add menu from the current layout: helpers not currently visible, hidden non-helper
 * elements, one entry per classic pad button, and a new macro. Each entry calls onAdd with a
 * ControlElement; ControlsEditor decides whether to show an existing element or append a new one.
 */
@Composable
private fun AddMenu(
    open: Boolean,
    layout: ControlLayout,
    onDismiss: () -> Unit,
    onAdd: (ControlElement) -> Unit,
) {
    // Ids of visible elements only. A hidden helper is therefore offered again, and picking it
    // re-shows the existing element because onAdd matches by id.
    val present = layout.elements.filter { it.visible }.map { it.id }.toSet()
    // Helper ids missing from this map are labelled with the generic macro string.
    val helperLabels = mapOf(
        "charge" to R.string.helper_charge,
        "aura" to R.string.helper_aura,
        "transform" to R.string.helper_transform,
        "blow" to R.string.helper_blow,
        "pursuit" to R.string.helper_pursuit,
        "menu" to R.string.helper_menu,
        "super1" to R.string.helper_super1,
        "super2" to R.string.helper_super2,
        "ultimate" to R.string.helper_ultimate,
        "dash" to R.string.helper_dash,
        "throw" to R.string.helper_throw,
        "heavy" to R.string.helper_heavy,
        "megacrush" to R.string.helper_megacrush,
    )
    DropdownMenu(expanded = open, onDismissRequest = onDismiss) {
        Text(
            stringResource(R.string.editor_helpers),
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.labelMedium,
        )
        // New helpers appear centred at 52 dp, labelled with the upper-cased id and using the
        // action and icon from HELPERS.
        GameActions.HELPERS
            .filter { it.first !in present }
            .forEach { (id, action, icon) ->
                DropdownMenuItem(
                    text = { Text(stringResource(helperLabels[id] ?: R.string.editor_macro)) },
                    onClick = {
                        onAdd(
                            ControlElement(
                                id = id,
                                kind = ElementKind.BUTTON,
                                action = action,
                                icon = icon,
                                label = id.uppercase(),
                                x = 0.5f, y = 0.5f, sizeDp = 52f,
                            )
                        )
                    },
                )
            }
        // Ausgeblendete Elemente, die keine Helfer sind, können wieder eingeblendet werden.
        layout.elements.filter { !it.visible && GameActions.HELPERS.none { h -> h.first == it.id } }
            .forEach { el ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.editor_show, el.label.ifBlank { el.id })) },
                    onClick = { onAdd(el.copy(visible = true)) },
                )
            }
        HorizontalDivider()

        // ----- Klassisches Gamepad -----------------------------------------------
        Text(
            stringResource(R.string.editor_pad_buttons),
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.labelMedium,
        )
        // Pad buttons can be added repeatedly, since each gets a fresh id: "pad_", the input name,
        // then the current time in ms modulo 100000. For example, LB at 1234567 ms gives
        // pad_lb_34567. The "pad_" prefix is what lets ElementPanel offer delete.
        listOf(
            PadInput.A, PadInput.B, PadInput.X, PadInput.Y,
            PadInput.LB, PadInput.RB, PadInput.LT, PadInput.RT,
            PadInput.BACK, PadInput.START, PadInput.L3, PadInput.R3,
        ).forEach { input ->
            DropdownMenuItem(
                text = { Text(GameActions.classicLabel(input, false)) },
                onClick = {
                    val id = "pad_${input.name.lowercase()}_${System.currentTimeMillis() % 100000}"
                    onAdd(
                        ControlElement(
                            id = id,
                            kind = ElementKind.BUTTON,
                            action = ControlAction.Press(setOf(input)),
                            icon = ControlIcon.MACRO,
                            label = GameActions.classicLabel(input, false),
                            x = 0.5f, y = 0.5f, sizeDp = 52f,
                        )
                    )
                },
            )
        }
        HorizontalDivider()
        // A new macro starts as a combo of X and Y labelled "M". Its "macro_" id prefix makes
        // ElementPanel show MacroEditor and the delete button.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.editor_macro)) },
            onClick = {
                val id = "macro_${System.currentTimeMillis() % 100000}"
                onAdd(
                    ControlElement(
                        id = id,
                        kind = ElementKind.BUTTON,
                        action = ControlAction.Press(setOf(PadInput.X, PadInput.Y)),
                        icon = ControlIcon.MACRO,
                        label = "M",
                        x = 0.5f, y = 0.5f, sizeDp = 52f,
                    )
                )
            },
        )
    }
}

/**
 * Edits the selected element only through onChange, whose transform ControlsEditor.update applies.
 * The panel keeps no copy of the element, so each recomposition shows the latest values.
 */
@Composable
private fun ElementPanel(
    el: ControlElement,
    onChange: ((ControlElement) -> ControlElement) -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                el.label.ifBlank { el.id },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            // Hide is offered for every element.
            IconButton(onClick = onHide) { Icon(Icons.Filled.Save, contentDescription = null) }
            // Delete is offered only for menu-added elements (macro_ and pad_ ids) and helpers;
            // any other element can only be hidden.
            if (el.id.startsWith("macro_") || el.id.startsWith("pad_") ||
                GameActions.HELPERS.any { it.first == el.id }
            ) {
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Save, contentDescription = null) }
            }
        }

        // Every slider movement calls onChange, so the layout is rebuilt and marked dirty
        // continuously while dragging.
        LabeledSlider(
            title = stringResource(R.string.editor_size),
            value = el.sizeDp, range = 28f..220f,
            label = "${el.sizeDp.roundToInt()} dp",
            onChange = { v: Float -> onChange { it.copy(sizeDp = v) } },
        )
        // Shown as a percentage; for example, 0.35 reads "35%".
        LabeledSlider(
            title = stringResource(R.string.editor_opacity),
            value = el.opacity, range = 0.1f..1f,
            label = "${(el.opacity * 100).roundToInt()}%",
            onChange = { v: Float -> onChange { it.copy(opacity = v) } },
        )
        // Only macro_ elements get the action editor; helpers and pad buttons keep their action as
        // created.
        if (el.id.startsWith("macro_")) {
            MacroEditor(el, onChange)
        }
    }
}

/**
 * A fixed 90 dp title, a slider taking the remaining width, and a 56 dp value label; the caller
 * formats the label text.
 */
@Composable
private fun LabeledSlider(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    label: String,
    onChange: (Float) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.width(90.dp), style = MaterialTheme.typography.bodyMedium)
        Slider(value = value, onValueChange = onChange, valueRange = range, modifier = Modifier.weight(1f))
        Text(label, modifier = Modifier.width(56.dp).padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * One toggle chip per MACRO_INPUTS entry, wrapping onto further rows as needed. Inputs in selected
 * that are not in MACRO_INPUTS get no chip. The caller builds the new set in onToggle.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InputChips(
    selected: Set<PadInput>,
    onToggle: (PadInput) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MACRO_INPUTS.forEach { inp ->
            FilterChip(
                selected = inp in selected,
                onClick = { onToggle(inp) },
                label = { Text(inputName(inp)) },
            )
        }
    }
}

/**
 * Face buttons and forward/backward get names from string resources; every other input uses the
 * classic pad label.
 */
@Composable
private fun inputName(i: PadInput): String = when (i) {
    PadInput.X -> stringResource(R.string.input_rush)
    PadInput.Y -> stringResource(R.string.input_smash)
    PadInput.A -> stringResource(R.string.input_guard)
    PadInput.B -> stringResource(R.string.input_blast)
    PadInput.FORWARD -> stringResource(R.string.input_forward)
    PadInput.BACKWARD -> stringResource(R.string.input_back)
    else -> GameActions.classicLabel(i, false)
}

/** Editor für die Makro/Kombo-Einstellungen einer Schaltfläche. */
@Composable
private fun MacroEditor(
    el: ControlElement,
    onChange: ((ControlElement) -> ControlElement) -> Unit
) {
    // action is read from el on each recomposition. Every handler below builds a new action from
    // this value and passes it through onChange.
    val action = el.action
    val isSeq = action is ControlAction.Sequence

    // Schaltflächenbeschriftung
    var label by remember(el.id) { mutableStateOf(el.label) }
    // The label is also held locally, keyed by element id so it resets when another macro is
    // selected; the chips reflect a tap immediately.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.editor_label),
            modifier = Modifier.width(90.dp))
        listOf("M", "M1", "M2", "SP", "EX", "Z").forEach { t ->
            FilterChip(
                selected = label == t,
                onClick = { label = t; onChange { it.copy(label = t) } },
                label = { Text(t) },
                modifier = Modifier.padding(end = 4.dp),
            )
        }
    }

    // Combo / Sequence switch
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Switching to Combo merges all step inputs into one set, dropping frame counts and
        // holdLast. For example, steps {X} and {Y, UP} become a press of {X, Y, UP}.
        SegmentedButton(
            selected = !isSeq,
            onClick = {
                if (isSeq) {
                    val steps = (action as ControlAction.Sequence).steps
                    val allInputs = steps.flatMap { it.inputs }.toSet()
                    onChange { it.copy(action = ControlAction.Press(allInputs)) }
                }
            },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            label = { Text("Combo") },
        )
        // Switching to Sequence turns the current combo into a single 3-frame step with holdLast
        // off.
        SegmentedButton(
            selected = isSeq,
            onClick = {
                if (!isSeq) {
                    val inputs = (action as ControlAction.Press).inputs
                    onChange { it.copy(action = ControlAction.Sequence(listOf(MacroStep(inputs, 3)), false)) }
                }
            },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            label = { Text("Sequence") },
        )
    }

    when (action) {
        // Combo-Editor (gleichzeitig mehrere Eingänge)
        is ControlAction.Press -> {
            Text(
                stringResource(R.string.editor_combo_help),
                style = MaterialTheme.typography.bodySmall,
            )
            // Tapping a chip toggles that input: with {X, Y}, tapping Y gives {X}. An empty set is
            // accepted.
            InputChips(action.inputs) { inp ->
                val cur = action.inputs
                val newSet = if (inp in cur) cur - inp else cur + inp
                onChange { it.copy(action = ControlAction.Press(newSet)) }
            }
        }
        is ControlAction.Sequence -> {
            Text(
                stringResource(R.string.editor_sequence_help),
                style = MaterialTheme.typography.bodySmall,
            )
            val seq = action
            // One card per step, numbered from 1 in its title.
            seq.steps.forEachIndexed { idx, step ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Column(Modifier.padding(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stringResource(R.string.editor_step, idx + 1),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // Removing the only step leaves one empty 3-frame step instead, so
                            // this button never leaves the sequence without steps.
                            IconButton(onClick = {
                                val steps = seq.steps.filterIndexed { i, _ -> i != idx }.ifEmpty { listOf(MacroStep(emptySet(), 3)) }
                                onChange { it.copy(action = seq.copy(steps = steps)) }
                            }) { Icon(Icons.Filled.Save, contentDescription = null) }
                        }
                        // Toggles the input in this step only, rebuilding the step list by index.
                        InputChips(step.inputs) { inp ->
                            val cur = step.inputs
                            val ns = if (inp in cur) cur - inp else cur + inp
                            val steps = seq.steps.mapIndexed { i, s -> if (i == idx) s.copy(inputs = ns) else s }
                            onChange { it.copy(action = seq.copy(steps = steps)) }
                        }
                        // Frames are rounded to whole numbers; for example, 7.6 becomes 8.
                        LabeledSlider(
                            title = stringResource(R.string.editor_frames),
                            value = step.frames.toFloat(), range = 1f..60f,
                            label = "${step.frames}f",
                            onChange = { v: Float ->
                                val steps = seq.steps.mapIndexed { i, s -> if (i == idx) s.copy(frames = v.roundToInt()) else s }
                                onChange { it.copy(action = seq.copy(steps = steps)) }
                            },
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Adding is disabled at 16 steps; each new step is empty with 3 frames.
                OutlinedButton(
                    enabled = seq.steps.size < 16,
                    onClick = {
                        onChange {
                            it.copy(action = seq.copy(steps = seq.steps + MacroStep(emptySet(), 3)))
                        }
                    },
                ) { Text("+") }
                Spacer(Modifier.weight(1f))
                Text(
                    stringResource(R.string.editor_hold_last),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only holdLast changes; the steps are kept as they are.
                Switch(
                    checked = seq.holdLast,
                    onCheckedChange = { v -> onChange { it.copy(action = seq.copy(holdLast = v)) } },
                )
            }
        }
    }
    Text(
        stringResource(R.string.editor_macro_note),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
