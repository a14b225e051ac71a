/*
 * Checks how TouchControlsView sends touches to its Listener. The listener attached in the
 * initializer records every callback as a string in events, and send builds MotionEvents with one
 * or more pointers at y 250 px and dispatches them through the view. Each test sets a
 * ControlLayout, sends a series of touches and then compares the whole recorded list, so the order
 * of the callbacks is part of what is asserted.
 */
package com.calrelix.dragonburst.game

import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.controls.ControlAction
import com.calrelix.dragonburst.controls.ControlElement
import com.calrelix.dragonburst.controls.ControlIcon
import com.calrelix.dragonburst.controls.ControlLayout
import com.calrelix.dragonburst.controls.ElementKind
import com.calrelix.dragonburst.controls.PadInput
import com.calrelix.dragonburst.data.Directional
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchControlsViewTest {
    /**
     * Callback log in arrival order; a scenario that reuses the view must clear it before its own
     * assertions.
     */
    private val events = mutableListOf<String>()

    // 1000 x 500 px at density 1: an element's size in dp is its diameter in px.
    private val view = TouchControlsView(ApplicationProvider.getApplicationContext()).apply {
        layout(0, 0, 1000, 500)
        listener = object : TouchControlsView.Listener {
            override fun onPress(element: ControlElement) { events += "press ${element.id}" }
            override fun onRelease(element: ControlElement) { events += "release ${element.id}" }
            override fun onDpad(element: ControlElement, inputs: Set<PadInput>) { events += "dpad $inputs" }
            override fun onStick(x: Float, y: Float) { events += "stick" }
        }
    }

    /**
     * Every element sits at y fraction 0.5, which is 250 px on the 500 px view and matches the y
     * used by send, so only x decides what a touch hits; x is a fraction of the 1000 px width.
     */
    private fun element(id: String, kind: ElementKind, x: Float, size: Float) =
        ControlElement(id, kind, ControlAction.Press(setOf(PadInput.A)), ControlIcon.MACRO, id, x, 0.5f, size)

    /**
     * For pointer index n it builds n + 1 pointers with ids 0..n, all at the same x. For n > 0 the
     * index is packed into the action, so ACTION_POINTER_DOWN (5) with pointer 1 becomes 5 or (1
     * shl 8) = 261.
     */
    private fun send(action: Int, x: Float, pointer: Int = 0) {
        val props = Array(pointer + 1) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(pointer + 1) { MotionEvent.PointerCoords().apply { this.x = x; y = 250f } }
        val masked = if (pointer > 0) action or (pointer shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) else action
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, masked, pointer + 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun touchGoesToTheNearestElementForItsSizeAndOnlyToShownOnes() {
        // A big button (r 100 px at x 500) and a small one (r 20 px at x 580) overlap.
        view.layout = ControlLayout(listOf(element("big", ElementKind.BUTTON, 0.5f, 200f), element("small", ElementKind.BUTTON, 0.58f, 40f)))
        // 560 px is nearer the small one's centre, but on its rim and well inside the big one.
        send(MotionEvent.ACTION_DOWN, 560f)
        send(MotionEvent.ACTION_UP, 560f)
        // The big button spans x 400..600 and 560 is 60 px from its centre, which is 0.6 of its
        // radius. The small button is 20 px away, which is 1.0 of its radius, so measured against
        // size the big one is nearer and takes both the press and the release.
        assertEquals(listOf("press big", "release big"), events)

        // The stick is off while the D-pad is the chosen directional; a map layout shows both.
        events.clear()
        // The stick's centre is 0.3 × 1000 = 300 px, so the touch below lands squarely on it and
        // still produces no callback.
        view.directional = Directional.DPAD
        view.layout = ControlLayout(listOf(element("stick", ElementKind.STICK, 0.3f, 150f)))
        send(MotionEvent.ACTION_DOWN, 300f)
        assertEquals(emptyList<String>(), events)
        // Only the layout's map flag changes, and the same touch now reaches onStick.
        view.layout = view.layout.copy(map = true)
        send(MotionEvent.ACTION_DOWN, 300f)
        assertEquals(listOf("stick"), events)
    }

    @Test
    fun slidingMovesThePressOnlyOntoAnotherButton() {
        // Both buttons are 60 px across, so A covers 170..230 and B covers 370..430 px.
        view.layout = ControlLayout(listOf(element("a", ElementKind.BUTTON, 0.2f, 60f), element("b", ElementKind.BUTTON, 0.4f, 60f)))
        send(MotionEvent.ACTION_DOWN, 200f)
        // Empty space keeps A held; B takes the press over.
        send(MotionEvent.ACTION_MOVE, 300f)
        // 300 px lies outside both buttons, so A stays held; at 400 px the press moves to B, which
        // shows up as release a then press b.
        send(MotionEvent.ACTION_MOVE, 400f)
        // A second finger on the button already held presses nothing more.
        send(MotionEvent.ACTION_POINTER_DOWN, 400f, pointer = 1)
        // The second finger added no event, so lifting the last finger releases B only once.
        send(MotionEvent.ACTION_UP, 400f)
        assertEquals(listOf("press a", "release a", "press b", "release b"), events)
    }
}
