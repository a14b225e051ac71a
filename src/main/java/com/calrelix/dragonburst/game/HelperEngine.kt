package com.calrelix.dragonburst.game

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.calrelix.dragonburst.controls.ControlAction
import com.calrelix.dragonburst.controls.MacroStep
import com.calrelix.dragonburst.controls.PadInput
import org.libsdl.app.DragonBurstPad

/**
 * Feeds the virtual pad from the on-screen controls on its own thread at
 * ~60 Hz, and tracks the game's battle, map and pause state.
 */
class HelperEngine {
    /**
     * The thread starts at construction. step and flush run only on it, so sent, sentLx and sentLy
     * need no lock.
     */
    private val thread = HandlerThread("DragonBurstInput").apply { start() }
    private val handler = Handler(thread.looper)
    private val lock = Any()

    // Element id -> inputs it currently holds.
    private val held = HashMap<String, Set<PadInput>>()
    // Element id -> macro sequence it is playing.
    private val sequences = HashMap<String, Running>()
    // Element id -> uptime of its press, to enforce a minimum press length.
    private val pressedAt = HashMap<String, Long>()
    // Inputs last written to the pad.
    private val sent = HashSet<PadInput>()
    private var sentLx = 0f
    private var sentLy = 0f

    private var running = false
    private var stickX = 0f
    private var stickY = 0f

    // Whether the game is in a fight.
    @Volatile var inBattle: Boolean = false
        private set
    private var zeroTicks = 0  // consecutive non-fight samples, to tolerate transient flicker

    /** Callback for the battle state; fired only when it changes. */
    var onBattleChanged: ((Boolean) -> Unit)? = null

    // Whether the game shows the map.
    @Volatile var onMap: Boolean = false
        private set
    private var offMapTicks = 0
    /** Callback for the map state; fired only when it changes. */
    var onMapChanged: ((Boolean) -> Unit)? = null

    // Whether the in-game menu is open; handed to the native pause sync.
    @Volatile var menuOpen: Boolean = false
        set(value) {
            field = value
            handler.post { step() }
        }

    // Fired once when the native side reports the GPU as lost.
    var onGpuLost: (() -> Unit)? = null
    private var gpuLostReported = false
    private var gpuLostTicks = 0
    // Whether the game is currently paused.
    @Volatile var paused: Boolean = false
        private set
    // Passed to the native pause sync together with `menuOpen`.
    @Volatile var pauseQuickMenu: Boolean = true

    // Player 1's side of the screen (2 = right), used to resolve FORWARD/BACKWARD.
    @Volatile private var side = NativeGameState.SIDE_UNKNOWN

    @Volatile var diag: ((String) -> Unit)? = null
    @Volatile var fightDumpPath: String? = null
    private var diagTicks = 0
    private var diagLast = ""
    private val mainHandler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            step(tick = true)
            // The next tick is timed from this tick's start, so the time step takes does not
            // stretch the period. 16 ms gives about 62 ticks a second. Under the lock, a stop
            // keeps it from being posted and a start's tick replaces it.
            synchronized(lock) {
                if (running) { handler.removeCallbacks(this); handler.postAtTime(this, now + 16) }  // ~60 Hz
            }
        }
    }

    fun start() {
        synchronized(lock) {
            if (running) return
            running = true
            handler.post(tick)
        }
    }

    fun stop() {
        synchronized(lock) {
            running = false
            held.clear()
            pressedAt.clear()
            sequences.clear()
            stickX = 0f
            stickY = 0f
        }
        handler.removeCallbacks(tick)
        // Runs on the input thread after the tick is removed, and releases everything last written
        // to the pad.
        handler.post { flush(emptySet(), 0f, 0f) }
    }

    fun release() {
        stop()
        // quitSafely still runs the release flush that stop has just posted.
        thread.quitSafely()
    }

    fun press(id: String, action: ControlAction) {
        synchronized(lock) {
            pressedAt[id] = SystemClock.uptimeMillis()
            when (action) {
                is ControlAction.Press -> held[id] = action.inputs
                is ControlAction.Sequence -> if (action.steps.isNotEmpty()) {
                    sequences[id] = Running(action.steps, action.holdLast)
                }
            }
        }
        // A press posts a step so it reaches the pad before the next tick. A sequence starts on
        // the next tick.
        if (action is ControlAction.Press) handler.post { step() }
    }

    fun releaseElement(id: String) {
        var since = 0L
        val wait: Long
        synchronized(lock) {
            since = pressedAt[id] ?: 0L
            // A press at 1000 ms released at 1030 ms waits 80 - 30 = 50 ms more. An id with no
            // recorded press is released at once.
            wait = if (since == 0L) 0L else MIN_PRESS_MS - (SystemClock.uptimeMillis() - since)
        }
        if (wait > 0L) {
            // Keep short taps down long enough for the game to see them,
            // unless the element was pressed again in the meantime.
            handler.postDelayed({
                val current = synchronized(lock) { pressedAt[id] }
                // A new press stores a new time, so this delayed release is dropped and the new
                // press stays down.
                if (current == since) releaseNow(id)
            }, wait)
            return
        }
        releaseNow(id)
    }

    private fun releaseNow(id: String) {
        synchronized(lock) {
            pressedAt.remove(id)
            held.remove(id)
            sequences[id]?.let { seq ->
                seq.released = true
                // A held last step drops now. Any other sequence plays to its end, and released
                // keeps its last step from holding.
                if (seq.holdLast && seq.index >= seq.steps.size - 1) sequences.remove(id)
            }
        }
        handler.post { step() }
    }

    fun setStick(x: Float, y: Float) {
        synchronized(lock) {
            stickX = x.coerceIn(-1f, 1f)
            stickY = y.coerceIn(-1f, 1f)
        }
    }

    fun setDpad(id: String, inputs: Set<PadInput>) {
        if (inputs.isEmpty()) {
            releaseElement(id)
            return
        }
        synchronized(lock) {
            // Changing direction while held keeps the first press time, so the minimum press
            // counts from the first touch.
            if (held[id] == null) pressedAt[id] = SystemClock.uptimeMillis()
            held[id] = inputs
        }
        handler.post { step() }
    }

    /** Only a [tick] moves sequences on; steps posted by presses just write the pad sooner. */
    private fun step(tick: Boolean = false) {
        // Checked every 30 ticks, and never again after one report.
        if (!gpuLostReported && ++gpuLostTicks >= GPU_LOST_CHECK_TICKS) {
            gpuLostTicks = 0
            if (NativeGameState.gpuLost()) {
                gpuLostReported = true
                mainHandler.post { onGpuLost?.invoke() }
            }
        }
        paused = NativeGameState.syncPause(menuOpen, pauseQuickMenu)
        side = NativeGameState.p1Side()
        // While paused, the battle and map states stay as they were.
        if (!paused) {
            trackBattle(NativeGameState.fightFlag())
            trackMap(NativeGameState.mapFlag())
        }
        val diag = this.diag
        // diag runs on the input thread, about twice a second, and only when the text changes.
        if (diag != null && ++diagTicks >= 30) {
            diagTicks = 0
            val dump = fightDumpPath
            if (dump != null) NativeGameState.dumpFight(dump, 0)
            val s = NativeGameState.battleDebug() ?: ""
            if (s != diagLast) {
                diagLast = s
                diag("$s layout=${
                    if (onMap) "mapa" else if (inBattle) "luta" else "menus"
                }${if (paused) " (pausa)" else ""}")
            }
        }
        val wanted = HashSet<PadInput>()
        val x: Float
        val y: Float
        synchronized(lock) {
            // An input stays down while any element holds it.
            for (inputs in held.values) wanted.addAll(inputs)
            val iterator = sequences.entries.iterator()
            while (iterator.hasNext()) {
                val seq = iterator.next().value
                // Each step's inputs stay down for its frame count. With steps of 3 and 2 frames,
                // the first is sent on ticks 1–3 and the second on ticks 4–5, and the sequence is
                // removed on tick 6. A step with 0 frames is still sent for one tick.
                if (seq.done) {
                    iterator.remove()
                } else {
                    wanted.addAll(seq.steps[seq.index].inputs)
                    // A held last step stays down until the element is released.
                    val holding = seq.index == seq.steps.size - 1 && seq.holdLast && !seq.released
                    if (tick && !holding) {
                        seq.framesLeft--
                        if (seq.framesLeft <= 0) {
                            seq.index++
                            seq.framesLeft = seq.steps.getOrNull(seq.index)?.frames ?: 0
                        }
                    }
                }
            }
            x = stickX
            y = stickY
        }
        // The pad is written outside the lock, so callers never wait on pad writes.
        flush(resolveRelative(wanted), x, y)
    }

    private fun trackBattle(flag: Int) {
        // A negative flag means no reading, so the state stays as it is.
        if (flag < 0) return
        // Hysteresis: hold "on" for a short streak of zeros before flipping off.
        val now = when {
            flag == 1 -> { zeroTicks = 0; true }
            // Turning off needs 90 zeros in a row, about 1.5 s. A single 1 restarts the count.
            inBattle && ++zeroTicks < MENU_DELAY_TICKS -> true
            else -> false
        }
        if (now != inBattle) {
            inBattle = now
            Log.i("DragonBurst", "controles: ${if (now) "luta" else "menus"}")
            diag?.invoke("troca -> ${if (now) "luta" else "menus"} (bandeira=$flag)")
            // Change callbacks run on the main thread.
            mainHandler.post { onBattleChanged?.invoke(now) }
        }
    }

    private fun trackMap(flag: Int) {
        if (flag < 0) return
        // Same hysteresis as for battle.
        val now = when {
            flag == 1 -> { offMapTicks = 0; true }
            onMap && ++offMapTicks < MAP_DELAY_TICKS -> true
            else -> false
        }
        if (now != onMap) {
            onMap = now
            Log.i("DragonBurst", "controles: mapa ${if (now) "sim" else "nao"}")
            diag?.invoke("troca -> ${if (now) "mapa" else "fora do mapa"}")
            mainHandler.post { onMapChanged?.invoke(now) }
        }
    }

    // Turns FORWARD/BACKWARD into LEFT/RIGHT for the side player 1 stands on.
    private fun resolveRelative(inputs: Set<PadInput>): Set<PadInput> {
        if (!inputs.contains(PadInput.FORWARD) && !inputs.contains(PadInput.BACKWARD)) return inputs
        // On the right side (2), forward points left.
        val flipped = side == NativeGameState.SIDE_RIGHT
        val resolved = inputs.toMutableSet()
        if (resolved.remove(PadInput.BACKWARD)) resolved.add(if (flipped) PadInput.RIGHT else PadInput.LEFT)
        if (resolved.remove(PadInput.FORWARD)) resolved.add(if (flipped) PadInput.LEFT else PadInput.RIGHT)
        return resolved
    }

    // Writes only what changed since the last flush to the virtual pad.
    private fun flush(wanted: Set<PadInput>, lx: Float, ly: Float) {
        if (!DragonBurstPad.isAttached()) {
            // Clearing makes every wanted input be sent again once the pad is attached.
            sent.clear()
            return
        }
        for (input in PadInput.entries) {
            val down = wanted.contains(input)
            if (down != sent.contains(input)) {
                when (input) {
                    // Triggers are sent as axes, with -1 for released and 1 for fully pressed.
                    PadInput.LT -> DragonBurstPad.axis(4, if (down) 1f else -1f)
                    PadInput.RT -> DragonBurstPad.axis(5, if (down) 1f else -1f)
                    else -> keyFor(input)?.let { DragonBurstPad.button(it, down) }
                }
                if (down) sent.add(input) else sent.remove(input)
            }
        }
        if (lx != sentLx) {
            DragonBurstPad.axis(0, lx)
            sentLx = lx
        }
        if (ly != sentLy) {
            DragonBurstPad.axis(1, ly)
            sentLy = ly
        }
    }

    // Android key codes for the pad buttons.
    private fun keyFor(input: PadInput): Int? = when (input) {
        PadInput.A -> DragonBurstPad.KEY_A
        PadInput.B -> DragonBurstPad.KEY_B
        PadInput.X -> DragonBurstPad.KEY_X
        PadInput.Y -> DragonBurstPad.KEY_Y
        PadInput.LB -> DragonBurstPad.KEY_LB
        PadInput.RB -> DragonBurstPad.KEY_RB
        PadInput.BACK -> DragonBurstPad.KEY_BACK
        PadInput.START -> DragonBurstPad.KEY_START
        PadInput.L3 -> DragonBurstPad.KEY_L3
        PadInput.R3 -> DragonBurstPad.KEY_R3
        PadInput.UP -> DragonBurstPad.KEY_UP
        PadInput.DOWN -> DragonBurstPad.KEY_DOWN
        PadInput.LEFT -> DragonBurstPad.KEY_LEFT
        PadInput.RIGHT -> DragonBurstPad.KEY_RIGHT
        else -> null
    }

    private class Running(val steps: List<MacroStep>, val holdLast: Boolean) {
        var index = 0
        var framesLeft = steps.firstOrNull()?.frames ?: 0
        var released = false
        val done: Boolean get() = index >= steps.size
    }

    companion object {
        const val GPU_LOST_CHECK_TICKS = 30
        const val MAP_DELAY_TICKS = 90
        const val MENU_DELAY_TICKS = 90
        const val MIN_PRESS_MS = 80L
    }
}
