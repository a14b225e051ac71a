/*
 * Drives ControlsEditorActivity under Robolectric on a landscape screen and checks what reaches
 * the layout files after Save. The first test drags an element on the TouchControlsView with raw
 * touch events. The second resets each layout kind while switching tabs. The third adds a macro
 * and turns it into a sequence through the Compose controls. saved reads a written file back with
 * ControlLayoutStore.fromJson, and touchView finds the editor's view by a depth-first search of
 * the view tree.
 */
package com.calrelix.dragonburst.controls

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.game.TouchControlsView
import com.calrelix.dragonburst.hostDevice
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land")
class ControlsEditorActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = hostDevice(ApplicationProvider.getApplicationContext())

    /**
     * The file is read directly rather than through load, so the check sees what Save wrote; a
     * missing file throws here instead of falling back to defaults.
     */
    private fun saved(file: File) = ControlLayoutStore.fromJson(JSONObject(file.readText()))

    /**
     * Returns the first TouchControlsView in child order, or null when the tree has none.
     */
    private fun touchView(v: View): TouchControlsView? =
        v as? TouchControlsView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { touchView(g.getChildAt(it)) }
        }

    @Test
    fun movedElementIsSavedAtItsNewPlace() {
        ActivityScenario.launch(ControlsEditorActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val view = touchView(activity.window.decorView)!!
                val rush = view.layout.elements.first { it.id == "rush" }
                // The view's offset in the window is added to each point, because
                // dispatchTouchEvent takes window coordinates.
                val at = IntArray(2).also(view::getLocationInWindow)
                // An element's x and y are fractions of the view's width and height, and dx and dy
                // shift them in the same fractions. For example, dx -0.2 moves the point left by a
                // fifth of the view's width.
                fun drag(action: Int, dx: Float, dy: Float) = activity.dispatchTouchEvent(MotionEvent.obtain(
                    0, 0, action, at[0] + (rush.x + dx) * view.width, at[1] + (rush.y + dy) * view.height, 0))
                // The finger goes down on rush's own place, moves in two steps, and lifts 0.2 to
                // the left of where it started and 0.25 above it.
                drag(MotionEvent.ACTION_DOWN, 0f, 0f)
                drag(MotionEvent.ACTION_MOVE, -0.1f, -0.1f)
                drag(MotionEvent.ACTION_MOVE, -0.2f, -0.25f)
                drag(MotionEvent.ACTION_UP, -0.2f, -0.25f)
            }
            compose.onNodeWithText("Save", substring = true).performClick()
        }
        val rush = saved(AppPaths.controlsFile).elements.first { it.id == "rush" }
        // The place is checked within 0.01 on each axis.
        assertEquals(0.60f, rush.x, 0.01f)
        assertEquals(0.43f, rush.y, 0.01f)
    }

    @Test
    fun resetRestoresEachKindsDefaultsToItsOwnFile() {
        // Each kind is paired with the file that Save writes it to.
        val files = mapOf(
            LayoutKind.GAMEPLAY to AppPaths.controlsFile,
            LayoutKind.MENU to AppPaths.controlsMenuFile,
            LayoutKind.MAP to AppPaths.controlsMapFile,
        )
        // Each kind starts from the player's own single-button layout.
        val mine = ControlElement("pad_a_1", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.A)),
            ControlIcon.MACRO, "A", 0.5f, 0.5f, 52f)
        for (kind in files.keys) {
            // The flags pick the kind: gameplay has neither, menu has only menu, and map has both
            // menu and map.
            ControlLayoutStore.save(ControlLayout(listOf(mine), menu = kind != LayoutKind.GAMEPLAY, map = kind == LayoutKind.MAP))
        }
        ActivityScenario.launch(ControlsEditorActivity::class.java).use {
            // Reset the battle layout, switch to Menu (which stores the battle one), and so on.
            compose.onNodeWithText("↺").performClick()
            compose.onNodeWithText("Menu").performClick()
            compose.onNodeWithText("↺").performClick()
            compose.onNodeWithText("Map").performClick()
            compose.onNodeWithText("↺").performClick()
            // A single Save writes all three kinds, each to its own file.
            compose.onNodeWithText("Save", substring = true).performClick()
        }
        for ((kind, file) in files) {
            // The kind's name is the assertion message, so a failure names its layout.
            assertEquals(kind.name, GameActions.defaultLayout(kind).elements.map { it.id }, saved(file).elements.map { it.id })
        }
    }

    @Test
    fun macroAddedInTheEditorIsSaved() {
        ActivityScenario.launch(ControlsEditorActivity::class.java).use {
            // The plus button opens the list of elements that can be added.
            compose.onNodeWithText("+").performClick()
            // The option is scrolled into view before it is clicked.
            compose.onNodeWithText("Macro").performScrollTo().performClick()
            // The new macro is selected; make it a sequence (its X + Y as one 3-frame step).
            compose.onNodeWithText("Sequence").performScrollTo().performClick()
            compose.onNodeWithText("Save", substring = true).performClick()
        }
        // single requires exactly one element whose id starts with macro_, so the add made exactly
        // one.
        val macro = saved(AppPaths.controlsFile).elements.single { it.id.startsWith("macro_") }
        // Expected: X and Y held together for one 3-frame step, with holdLast off.
        assertEquals(
            ControlAction.Sequence(listOf(MacroStep(setOf(PadInput.X, PadInput.Y), 3)), false),
            macro.action,
        )
    }
}
