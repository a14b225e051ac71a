/*
 * Runs the native game inside SDL's activity and adds touch controls, a menu button and a Compose
 * overlay over SDL's layout. Before the parent's onCreate, recordStart exports the driver
 * environment and writes launch markers; the pause and resume hooks clear or set those markers for
 * the launcher. A HelperEngine reports battle and map changes, which reload the touch layout. The
 * screen state (CLOSED, MENU, EDITOR) goes through show() and decides whether the overlay, the
 * touch controls and the menu button are visible. It also decides where keys and joystick motion
 * go.
 */
package com.calrelix.dragonburst.game

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.input.InputManager
import android.os.Bundle
import android.system.Os
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.isVisible
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.calrelix.dragonburst.LauncherActivity
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.controls.ControlElement
import com.calrelix.dragonburst.controls.ControlLayoutStore
import com.calrelix.dragonburst.controls.LayoutKind
import com.calrelix.dragonburst.controls.PadInput
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.DarkMode
import com.calrelix.dragonburst.data.DisplayRates
import com.calrelix.dragonburst.data.GameConfig
import com.calrelix.dragonburst.data.GameOrientation
import com.calrelix.dragonburst.data.LanMode
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.data.TouchMode
import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.drivers.TurnipSupport
import com.calrelix.dragonburst.ui.theme.DragonBurstTheme
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Date
import org.libsdl.app.DragonBurstPad
import org.libsdl.app.SDLActivity

/**
 * Runs the game on SDL's surface with the touch controls, the input engine and the in-game
 * overlay on top of it.
 */
class GameActivity : SDLActivity(), InGameActions {
    /**
     * This is set first thing in onCreate, because the orientation and recordStart both read it
     * before the parent's onCreate runs.
     */
    private lateinit var prefs: LauncherPrefs
    private lateinit var engine: HelperEngine
    private lateinit var touch: TouchControlsView
    private lateinit var menuButton: ImageView
    private lateinit var overlay: ComposeView
    private lateinit var model: MenuModel
    private val controller = MenuController()
    private val overlayOwner = OverlayOwner()
    /**
     * Compose state, so the overlay content given to setContent recomposes whenever the screen
     * changes.
     */
    private var screen by mutableStateOf(InGameScreen.CLOSED)
    /**
     * Not null while a self-test runs; the test's completion callback sets it back to null.
     */
    private var selfTest: RenderSelfTest? = null
    /**
     * Read from the game config in onCreate. It decides whether the ReNut marker files are touched
     * in onResume and onPause.
     */
    private var renut = false
    private var gpuStats: GpuStatsSampler? = null

    /**
     * A getter, so AppPaths.appDir is read each time the file is used.
     */
    private val renutRun get() = File(AppPaths.appDir, "renut_run.pending")

    // A pad connected or removed mid-game can change whether the touch controls show.
    private val devices = object : InputManager.InputDeviceListener {
        // The device id is ignored, because showTouch checks every connected device again.
        override fun onInputDeviceAdded(deviceId: Int) = showTouch()
        override fun onInputDeviceRemoved(deviceId: Int) = showTouch()
        override fun onInputDeviceChanged(deviceId: Int) = showTouch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = LauncherPrefs(this)
        requestedOrientation = when (prefs.gameOrientation) {
            GameOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            GameOrientation.REVERSE -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            GameOrientation.AUTO -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // Before super loads the native core, so the driver starts with the bisect step's env.
        recordStart()
        super.onCreate(savedInstanceState)
        val config = GameConfig.load()
        renut = config.useRenut
        // The Debug tab's performance log also samples the GPU into the logs that export takes.
        if (config.perfLogging) gpuStats = GpuStatsSampler(File(AppPaths.logsDir, "gpu_stats.txt"))
        // Requests the refresh rate from DisplayRates; setDisplayRate also tells the native side
        // which rate it got.
        setDisplayRate(DisplayRates.wantedHz(this))

        engine = HelperEngine()
        engine.onBattleChanged = { loadLayout() }
        engine.onMapChanged = { loadLayout() }
        engine.onGpuLost = { prefs.gpuLostAt = System.currentTimeMillis() }
        // Paired with detach in onDestroy.
        DragonBurstPad.attach()

        touch = TouchControlsView(this)
        touch.listener = object : TouchControlsView.Listener {
            override fun onPress(element: ControlElement) = engine.press(element.id, element.action)
            override fun onRelease(element: ControlElement) = engine.releaseElement(element.id)
            override fun onDpad(element: ControlElement, inputs: Set<PadInput>) = engine.setDpad(element.id, inputs)
            override fun onStick(x: Float, y: Float) = engine.setStick(x, y)
        }
        // Views added later draw above earlier ones. The touch controls sit over SDL's surface,
        // the menu button over them, and the overlay, added last, over everything.
        mLayout.addView(touch)

        // 40 dp in pixels: at density 2.75 that is 110 px, with margins of 110 / 3 = 36 px.
        val size = (40 * resources.displayMetrics.density).toInt()
        menuButton = ImageView(this).apply {
            setImageResource(R.drawable.ic_btn_menu)
            contentDescription = getString(R.string.ingame_title)
            setOnClickListener { openMenu(0) }
        }
        mLayout.addView(menuButton, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.START)
            .apply { setMargins(size / 3, size / 3, 0, 0) })

        model = MenuModel(this, prefs, this)
        // Closing through the controller always returns to CLOSED, which makes the touch controls
        // visible again where allowed.
        controller.onClose = { show(InGameScreen.CLOSED) }
        // A plain Activity has no owners; Compose looks them up from the window's root.
        window.decorView.setViewTreeLifecycleOwner(overlayOwner)
        window.decorView.setViewTreeSavedStateRegistryOwner(overlayOwner)
        // Gone while closed, so touches and keys reach the game.
        overlay = ComposeView(this).apply {
            isVisible = false
            setContent {
                DragonBurstTheme(prefs.themeMode, DarkMode.DARK) {
                    InGameOverlay(screen, prefs, this@GameActivity, model, controller)
                }
            }
        }
        mLayout.addView(overlay)

        // With a null handler, the callbacks come on the calling thread's looper, here the main
        // thread, where the views may be changed.
        getSystemService(InputManager::class.java)?.registerInputDeviceListener(devices, null)
        loadLayout()
        // applyAppearance ends with showTouch, which sets the first visibility of the touch
        // controls and the menu button.
        applyAppearance()
    }

    override fun onResume() {
        super.onResume()
        // Mirrors onPause: the native side is told it is in front again before the engine
        // restarts.
        NativeGameState.setBackground(false)
        engine.start()
        gpuStats?.start()
        // Left in place only if the session dies under ReNut; RenutCrash counts it.
        if (renut) renutRun.writeText("")
    }

    override fun onPause() {
        NativeGameState.setBackground(true)
        engine.stop()
        gpuStats?.stop()
        // The game came up, so the driver booted.
        getSharedPreferences(LauncherPrefs.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
            .remove("driver_boot_pending").apply()
        if (renut) {
            // A session that got this far under ReNut also clears the saved crash list.
            renutRun.delete()
            File(AppPaths.appDir, "renut_crashes.txt").delete()
        }
        // Called last, after the game state has been marked as background and the engine stopped.
        super.onPause()
    }

    override fun onDestroy() {
        // Released roughly in reverse of setup: device listener, overlay owner, engine, then the
        // pad hook, with the parent's cleanup last.
        getSystemService(InputManager::class.java)?.unregisterInputDeviceListener(devices)
        overlayOwner.destroy()
        engine.release()
        DragonBurstPad.detach()
        super.onDestroy()
    }

    /** The bisect step, the driver boot and the ReNut run are read back by the launcher. */
    private fun recordStart() {
        val env = HashMap<String, String>()
        // A bisect row's settings; the flags of a list variable join those another row set.
        fun add(row: Array<String>) {
            // row[1] holds "NAME=value" pairs separated by ';'. A name in FLAG_LISTS collects its
            // values: "TU_DEBUG=a" from one row and "TU_DEBUG=b" from another give "a,b". For any
            // other name, the last row wins.
            for (pair in row[1].split(';').filter { it.isNotEmpty() }) {
                val name = pair.substringBefore('=')
                val value = pair.substringAfter('=')
                env[name] = env[name]?.takeIf { name in FLAG_LISTS }?.let { "$it,$value" } ?: value
            }
        }
        if (prefs.turnipBisect) {
            val step = prefs.turnipBisectStep
            // mod keeps the index in range even for a negative step. With n rows, step n picks row
            // 0 again.
            val row = TurnipSupport.BISECT[step.mod(TurnipSupport.BISECT.size)]
            add(row)
            AppPaths.logsDir.mkdirs()
            File(AppPaths.logsDir, "turnip_bisect.txt").appendText("${Date()} ${row[0]}\n")
            // The step moves forward on every launch, so each start tries the next row.
            prefs.turnipBisectStep = step + 1
        }
        // A Turnip driver also gets the Drivers tab's compatibility switches (bit i of the flags is
        // the bisect row COMPAT_ROWS[i]) and this GPU's own settings, added to the bisect step's.
        if (DriverRepository.activeDir() != null) {
            // With flags 0b101, bits 0 and 2 are set, so the rows BISECT[8] and BISECT[6] are
            // added.
            COMPAT_ROWS.forEachIndexed { bit, row ->
                if ((prefs.turnipCompatFlags and (1 shl bit)) != 0) add(TurnipSupport.BISECT[row])
            }
            // Runs after the bisect and compat rows, so the GPU's own settings are added on top of
            // the entries already in env.
            TurnipSupport.applyAutoEnv(TurnipSupport.detect(), env)
        }
        // The Game tab's LAN choice, which the game config does not hold.
        if (prefs.lanMode != LanMode.OFF) env["DRAGONBURST_LAN_MODE"] = prefs.lanMode.key
        if (prefs.lanMode == LanMode.JOIN) env["DRAGONBURST_LAN_HOST"] = prefs.lanHostIp
        // overwrite is true, so these values replace any variable of the same name already set in
        // the process.
        env.forEach { (name, value) -> Os.setenv(name, value, true) }
        val store = getSharedPreferences(LauncherPrefs.PREFS_NAME, Context.MODE_MULTI_PROCESS)
        // Still pending: the last start with that driver never came up.
        store.getString("driver_boot_pending", null)?.let {
            store.edit().putString("driver_boot_failed", it).apply()
        }
        // Putting a null value removes the key, so a start without an active driver leaves nothing
        // pending.
        store.edit().putString("driver_boot_pending", DriverRepository.activeDir()).apply()
    }

    // The map layout wins over the battle one, as in HelperEngine.
    private fun loadLayout() {
        // Held elements are let go before the layout is swapped, so none stays pressed under the
        // new layout.
        touch.releaseAll()
        touch.layout = ControlLayoutStore.load(
            if (engine.onMap) LayoutKind.MAP else if (engine.inBattle) LayoutKind.GAMEPLAY else LayoutKind.MENU,
        )
    }

    /**
     * Only physical gamepads count, not virtual devices.
     */
    private fun padConnected(): Boolean = InputDevice.getDeviceIds().any { id ->
        InputDevice.getDevice(id)?.let { !it.isVirtual && it.supportsSource(InputDevice.SOURCE_GAMEPAD) } == true
    }

    // The touch controls and the menu button show only over the running game.
    private fun showTouch() {
        // For example: menu closed, AUTO, hide-with-pad on and a pad connected gives hidden. Any
        // open screen hides both the controls and the menu button, whatever the mode.
        val shown = screen == InGameScreen.CLOSED && when (prefs.touchMode) {
            TouchMode.ON -> true
            TouchMode.OFF -> false
            TouchMode.AUTO -> !(prefs.touchHideWithPad && padConnected())
        }
        // Held elements are let go before hiding, so nothing stays pressed while the controls are
        // invisible.
        if (!shown) touch.releaseAll()
        touch.isVisible = shown
        menuButton.isVisible = shown
    }

    private fun show(next: InGameScreen) {
        screen = next
        overlay.isVisible = next != InGameScreen.CLOSED
        // Tells the engine that a menu screen is up whenever the overlay is showing.
        engine.menuOpen = next != InGameScreen.CLOSED
        showTouch()
    }

    private fun openMenu(tab: Int) {
        // Refreshes the model before the controller opens, so the menu shows current values.
        model.refresh()
        controller.open(tab)
        show(InGameScreen.MENU)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN
        when (screen) {
            // While the menu is open every key drives it and none reaches the game.
            InGameScreen.MENU -> {
                // The key-up and every other key are also consumed here. BACK closes the menu only
                // when the controller did not use it itself.
                if (down && !controller.onKeyDown(code) && code == KeyEvent.KEYCODE_BACK) controller.close()
                return true
            }
            // In the editor, only BACK is caught; every other key falls through to the game.
            InGameScreen.EDITOR -> if (code == KeyEvent.KEYCODE_BACK) {
                if (down) closeEditor()
                return true
            }
            // BACK is one of the menu keys, so over the running game it opens the menu instead of
            // leaving the activity. The matching key-up is consumed as well.
            InGameScreen.CLOSED -> if (code in MENU_KEYS) {
                if (down) openMenu(0)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // While the menu is open, stick and hat motion go to the controller instead of the game.
        if (screen == InGameScreen.MENU && ev.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            controller.onMotion(ev)
            return true
        }
        return super.dispatchGenericMotionEvent(ev)
    }

    /**
     * Closing the controller triggers onClose, which leads to show(CLOSED).
     */
    override fun resume() = controller.close()

    override fun openEditor() = show(InGameScreen.EDITOR)

    // The editor may have saved a layout; back to the menu's Controls tab it was opened from.
    override fun closeEditor() {
        loadLayout()
        openMenu(model.controlsTab)
    }

    override fun exitToLauncher() {
        startActivity(Intent(this, LauncherActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    override fun startSelfTest(): Boolean {
        // The test freezes a fight and compares its frames, so it needs one, and runs once at a time.
        if (selfTest != null || !engine.inBattle) return false
        // Closes the menu first, so the test runs on the visible game.
        resume()
        selfTest = RenderSelfTest(this, mSurface) { selfTest = null }.apply { start() }
        return true
    }

    override fun applyAppearance() {
        touch.style = prefs.controlStyle
        touch.directional = prefs.directional
        touch.badge = prefs.buttonBadge
        touch.globalOpacity = prefs.touchOpacity
        touch.haptics = prefs.touchHaptics
        menuButton.alpha = prefs.touchOpacity
        // Passes the pause-on-menus choice to the engine along with the visual settings.
        engine.pauseQuickMenu = prefs.pauseOnMenus
        showTouch()
    }

    override fun captureFrames() {
        NativeGameState.invokeCommand("capture_frames")
    }

    // null from pickMode lets the system choose the mode.
    @Suppress("DEPRECATION")
    override fun setDisplayRate(hz: Int) {
        val display = windowManager.defaultDisplay
        val mode = DisplayRates.pickMode(display, hz)
        // A modeId of 0 means no preferred mode. The native side gets the chosen mode's rate, or
        // the display's current rate when no mode was chosen.
        window.attributes = window.attributes.apply { preferredDisplayModeId = mode?.modeId ?: 0 }
        NativeGameState.setDisplayHz(mode?.refreshRate ?: display.refreshRate)
    }

    override fun isInBattle(): Boolean = engine.inBattle

    companion object {
        // Keys that open the menu over the game.
        private val MENU_KEYS = setOf(KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK)

        // DriversScreen's switches, bit 0 to 9: single 512 MB buffer, sysmem, no UBWC/LRZ, no BC,
        // classic render paths, float32 depth, full sync, ir3 nopreamble, nouboopt, nofp16.
        private val COMPAT_ROWS = intArrayOf(8, 5, 6, 7, 1, 11, 10, 2, 3, 4)

        // Variables that hold comma-separated flags rather than one value.
        private val FLAG_LISTS = setOf("TU_DEBUG", "IR3_SHADER_DEBUG", "REX_VULKAN_MASK_FEATURES", "REX_DBZ3_VK_DISABLE_EXTENSIONS")

        /** The device's LAN IPv4 address, or null when it has none. */
        fun localIpv4(): String? = try {
            // Takes the first IPv4 address of the first interface that is up and not loopback, in
            // enumeration order. Any exception gives null.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        } catch (_: Exception) {
            null
        }
    }
}
