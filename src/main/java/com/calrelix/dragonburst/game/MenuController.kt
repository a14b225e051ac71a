package com.calrelix.dragonburst.game

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

/**
 * Drives the quick menu from key and game-pad input (hat + stick via [onMotion]).
 * Tracks the focused row and the held direction so analog motion auto-repeats
 * while held, then fires the item's setter or action. Logic only.
 */
class MenuController {
  /** Active tab index. */
  var tab by mutableIntStateOf(0)
  /** Focused row in the current tab's [items]; -1 = nothing focused. */
  var row by mutableIntStateOf(-1)

  var tabCount = 1
  var items: List<MenuItem> = emptyList()

  /** Called when the menu should close itself (Start / B). */
  var onClose: () -> Unit = {}

  /**
   * Repeats run on the main thread, where the Compose state in tab and row is also written.
   */
  private val main = Handler(Looper.getMainLooper())
  private var heldDir = 0
  private val repeat = object : Runnable {
    override fun run() {
      // stopRepeat zeroes heldDir, so a run that was already queued ends here instead of
      // rescheduling.
      if (heldDir == 0) return
      direction(heldDir)
      // The first repeat comes 380 ms after the press, then one every 120 ms.
      main.postDelayed(this, REPEAT_MS)
    }
  }

  /**
   * UI feedback sound, played natively. [id]: 0 move, 1 confirm, 2 back,
   * 3 denied, 5 open, 6 close.
   */
  fun sound(id: Int) = NativeGameState.menuSound(id)

  /** Open the menu on tab [tabIndex] with no row focused. */
  fun open(tabIndex: Int) {
    // coerceAtLeast(0) keeps the range valid when tabCount is 0; coerceIn(0, -1) would throw.
    tab = tabIndex.coerceIn(0, (tabCount - 1).coerceAtLeast(0))
    row = -1
    sound(NativeGameState.SOUND_OPEN)
  }

  /** Ensure [row] rests on a selectable row, or -1 if there is none. */
  fun ensureRow() {
    // getOrNull covers row -1 and a row left past the end after items shrank. indexOfFirst yields
    // -1 when no row is selectable.
    val ok = items.getOrNull(row)?.selectable == true
    if (!ok) row = items.indexOfFirst { it.selectable }
  }

  /** Select a tab (touch tap / deliberate left-right navigation). */
  fun selectTab(t: Int) {
    if (t == tab) return
    tab = t
    row = -1
    sound(NativeGameState.SOUND_MOVE)
  }

  /**
   * Adding tabCount keeps the sum non-negative before %, so tab 0 with delta -1 and 3 tabs gives
   * (0 - 1 + 3) % 3 = 2. tabCount must be at least 1, or % divides by zero.
   */
  private fun changeTab(delta: Int) = selectTab((tab + delta + tabCount) % tabCount)

  /** Move the row focus by [delta], skipping unselectable rows, only if it lands on one. */
  private fun move(delta: Int) {
    // From row -1, down lands on the first selectable row and up finds nothing. With no selectable
    // row ahead, row keeps its value and no sound plays.
    var i = row + delta
    while (i in items.indices) {
      if (items[i].selectable) { row = i; sound(NativeGameState.SOUND_MOVE); return }
      i += delta
    }
  }

  /**
   * Left/right on the focused row: toggles, cycles or steps the setting. Rows with
   * nothing to adjust stay silent.
   */
  fun adjust(delta: Int) {
    when (val it = items.getOrNull(row)) {
      is MToggle -> it.onSet(!it.value)
      is MChoice -> {
        val n = it.options.size
        // Wraps both ways: index 0, delta -1, 3 options gives 2. The n > 0 guard avoids a modulo
        // by zero.
        if (n > 0) it.onSet((it.index + delta + n) % n)
      }
      is MStep -> it.onStep(delta)
      // MHeader, MInfo, MAction and a null row have nothing to adjust.
      else -> return
    }
    // Reached only for the adjustable kinds, because the else branch returns first.
    sound(NativeGameState.SOUND_CONFIRM)
  }

  /** Confirm: fire an action or toggle the focused setting. Silent when the row is unadjustable. */
  fun activate() {
    when (val it = items.getOrNull(row)) {
      is MAction -> { sound(NativeGameState.SOUND_CONFIRM); it.run() }
      is MToggle, is MChoice -> adjust(1)
      // MHeader / MInfo / MStep / null -- nothing to activate.
      else -> {}
    }
  }

  /** Apply one direction immediately (no auto-repeat); the held repeat loop calls this. */
  private fun direction(dir: Int) {
    when (dir) {
      DIR_UP -> move(-1)
      DIR_DOWN -> move(1)
      // Left/right ALWAYS adjust the focused row -- the user only moves with up/down,
      // and a row with nothing to adjust is ignored (see [adjust]).
      DIR_LEFT -> adjust(-1)
      DIR_RIGHT -> adjust(1)
    }
  }

  /** D-pad / shoulder buttons while the menu is open. Returns true if consumed. */
  fun onKeyDown(code: Int): Boolean = when (code) {
    KeyEvent.KEYCODE_DPAD_UP -> { direction(DIR_UP); true }
    KeyEvent.KEYCODE_DPAD_DOWN -> { direction(DIR_DOWN); true }
    KeyEvent.KEYCODE_DPAD_LEFT -> { direction(DIR_LEFT); true }
    KeyEvent.KEYCODE_DPAD_RIGHT -> { direction(DIR_RIGHT); true }
    KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 -> { changeTab(-1); true }
    KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 -> { changeTab(1); true }
    KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_B -> { close(); true }
    KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> { activate(); true }
    else -> KeyEvent.isGamepadButton(code)
  }

  fun close() {
    // Stopping the repeat first keeps a held direction from acting on the menu after it closes.
    stopRepeat()
    sound(NativeGameState.SOUND_CLOSE)
    onClose()
  }

  /**
   * Game-pad D-pad (hat) + left stick navigation, auto-repeating while held.
   * The hat wins when pressed past 0.5; otherwise the stick is used. A direction
   * needs a firm push (0.6 deadzone) so stick drift doesn't move the cursor.
   */
  fun onMotion(ev: MotionEvent) {
    val hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X)
    val hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y)
    val axX = ev.getAxisValue(MotionEvent.AXIS_X)
    val axY = ev.getAxisValue(MotionEvent.AXIS_Y)
    val x = if (abs(hatX) > 0.5f) hatX else axX
    val y = if (abs(hatY) > 0.5f) hatY else axY
    val dir = when {
      // Up/down win a tie: |x| = |y| = 0.7 moves vertically.
      abs(y) >= 0.6f && abs(y) >= abs(x) -> if (y < 0) DIR_UP else DIR_DOWN
      abs(x) >= 0.6f -> if (x < 0) DIR_LEFT else DIR_RIGHT
      else -> 0
    }
    // Only a change of direction fires. Identical motion events leave the repeat loop alone, and
    // returning inside the deadzone (dir 0) stops it.
    if (dir != heldDir) {
      stopRepeat()
      heldDir = dir
      if (dir != 0) {
        direction(dir)
        main.postDelayed(repeat, FIRST_REPEAT_MS)
      }
    }
  }

  fun stopRepeat() {
    heldDir = 0
    main.removeCallbacks(repeat)
  }

  private companion object {
    const val DIR_UP = 1
    const val DIR_DOWN = 2
    const val DIR_LEFT = 3
    const val DIR_RIGHT = 4
    const val FIRST_REPEAT_MS = 380L
    const val REPEAT_MS = 120L
  }
}
