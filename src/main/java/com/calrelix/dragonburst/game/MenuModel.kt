/*
 * Builds the in-game menu as plain data: `items(tab)` turns the current state into a fresh list of
 * `MenuItem` rows for one of seven tabs, and each row carries the handler that runs when it is
 * changed. The state lives in Compose snapshot holders: a loaded `GameConfig`, a map of a few live
 * engine cvars, mirrors of the launcher prefs, and the save list with its status flags. Handlers
 * write through one of three paths: `set` for persisted config plus cvars, `setLive` for
 * engine-only values, or a launcher pref followed by `applyAppearance`. `refresh()` reloads all of
 * it from disk, prefs and the engine, and clears the transient flags. Because rows are rebuilt
 * from state on each call, a change becomes visible only the next time `items` is called.
 */
package com.calrelix.dragonburst.game

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.ButtonBadge
import com.calrelix.dragonburst.data.ControlStyle
import com.calrelix.dragonburst.data.Directional
import com.calrelix.dragonburst.data.DisplayRates
import com.calrelix.dragonburst.data.FrameMode
import com.calrelix.dragonburst.data.GameConfig
import com.calrelix.dragonburst.data.InternalResolution
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.data.LogExporter
import com.calrelix.dragonburst.data.ScreenFit
import com.calrelix.dragonburst.data.TouchMode
import com.calrelix.dragonburst.data.cvars
import com.calrelix.dragonburst.data.frameMode
import com.calrelix.dragonburst.data.withFrameMode
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The in-game menu's tabs, built as rows of data. An option changed here
 * updates the config, the engine's cvars and, for controls, the launcher prefs.
 */
class MenuModel(
    private val context: Context,
    private val prefs: LauncherPrefs,
    private val actions: InGameActions,
) {
    // All human-readable text goes through these so every MenuItem label and
    // help paragraph resolves from string resources instead of hardcoded English.
    private fun string(id: Int): String = context.getString(id)
    /**
     * The `*args` spread passes each argument on to the resource's format placeholders; for
     * example, `res_screen` receives a height and `frames_n` an integer.
     */
    private fun formattedString(id: Int, vararg args: Any): String = context.getString(id, *args)

    /**
     * Every config change replaces this whole value with a `copy`, so readers of the state see one
     * reassignment per change.
     */
    private var cfg by mutableStateOf(GameConfig.load())
    // Live cvars exist nowhere but the engine, so remember them here for display.
    private val live = mutableStateMapOf<String, String>()

    /**
     * Mirrors of the launcher prefs. Each Controls handler writes both the mirror and the pref, so
     * the next rebuild shows the new value without reading prefs again.
     */
    private var touchMode by mutableStateOf(prefs.touchMode)
    private var directional by mutableStateOf(prefs.directional)
    private var style by mutableStateOf(prefs.controlStyle)
    private var badge by mutableStateOf(prefs.buttonBadge)
    private var opacity by mutableFloatStateOf(prefs.touchOpacity)
    private var haptics by mutableStateOf(prefs.touchHaptics)
    private var pauseMenus by mutableStateOf(prefs.pauseOnMenus)

    /**
     * File names from `savesDir`, newest first. `savePick` indexes into this list, and
     * `saveStatus` is the last export or import result shown at the bottom of the Saves tab.
     */
    private var saves by mutableStateOf(emptyList<String>())
    private var savePick by mutableIntStateOf(0)
    private var saveStatus by mutableStateOf<String?>(null)
    /**
     * Set by the first tap on an exit row and cleared only by `refresh`.
     */
    private var confirmExit by mutableStateOf(false)

    /**
     * Re-reads everything from its source, so values changed outside this model since the last
     * call show up. It also drops any armed exit, save message or self-test refusal left over from
     * earlier.
     */
    fun refresh() {
        cfg = GameConfig.load()
        // Only the keys in `LIVE_CVARS` are fetched from the engine; every other row reads `cfg`
        // or the pref mirrors.
        for (k in LIVE_CVARS) live[k] = NativeGameState.getCvar(k)
        touchMode = prefs.touchMode
        directional = prefs.directional
        style = prefs.controlStyle
        badge = prefs.buttonBadge
        opacity = prefs.touchOpacity
        haptics = prefs.touchHaptics
        pauseMenus = prefs.pauseOnMenus
        refreshSaves()
        saveStatus = null
        confirmExit = false
        selfTestRefused = false
    }

    // Newest save archives first.
    private fun refreshSaves() {
        // `listFiles` gives null when the directory is missing or cannot be read, which is treated
        // as no saves. Only regular files ending in `.zip`, in any letter case, are kept.
        saves = (AppPaths.savesDir.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".zip", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .map { it.name }
        // Keeps the pick inside the possibly shorter list. With 5 saves and pick 4, losing one
        // gives pick 3. With no saves the upper bound is raised to 0, because `coerceIn(0, -1)`
        // would throw.
        savePick = savePick.coerceIn(0, (saves.size - 1).coerceAtLeast(0))
    }

    /**
     * True after `startSelfTest` returned false; while true, the System tab shows a refusal note.
     */
    private var selfTestRefused by mutableStateOf(false)
    // Index of the Controls tab.
    val controlsTab = 4

    /**
     * Updates the state first, then persists, then pushes the cvar pairs to the engine. A call
     * with no pairs still sends an empty map.
     */
    private fun set(next: GameConfig, vararg cvars: Pair<String, String>) {
        cfg = next
        GameConfig.save(next)
        NativeGameState.setCvars(cvars.toMap())
    }

    /**
     * Engine-only values: recorded for display and sent to the engine, but never written to
     * `GameConfig`, so they last until the next `refresh` reads them back.
     */
    private fun setLive(name: String, value: String) {
        live[name] = value
        NativeGameState.setCvars(mapOf(name to value))
    }

    /**
     * Called after any change that `InGameActions` has to reflect on screen, such as touch-control
     * settings and the ki charge toggle.
     */
    private fun appearance() = actions.applyAppearance()

    /**
     * The order here has to match the branches in `items`; position 4 is the one that
     * `controlsTab` names.
     */
    val tabs: List<String> get() = listOf(
        string(R.string.menu_tab_pause), string(R.string.settings_image),
        string(R.string.perf_effects_title), string(R.string.tab_game),
        string(R.string.tab_controls), string(R.string.saves_title),
        string(R.string.menu_tab_system),
    )

    /**
     * Any other index, including negatives and anything past 6, lands on the System tab. Each call
     * builds new rows from the current state.
     */
    fun items(tab: Int): List<MenuItem> = when (tab) {
        0 -> pauseItems()
        1 -> imageItems()
        2 -> effectItems()
        3 -> gameItems()
        4 -> controlItems()
        5 -> saveItems()
        else -> systemItems()
    }

    // --- Pause: what you came here for -----------------------------------

    private fun <T> choice(
        label: String,
        help: String?,
        options: List<Pair<T, String>>,
        current: T,
        restart: Boolean = false,
        onSet: (T) -> Unit,
    ) = MChoice(
        label,
        help,
        options.map { it.second },
        options.indexOfFirst { it.first == current }.coerceAtLeast(0),
        restart,
    ) { onSet(options[it].first) }

    // Shared between Pause and System. Leaving takes two taps: the first one
    // only arms the confirmation.
    private fun exitItem(): MAction = MAction(
        string(R.string.ingame_exit),
        string(R.string.menu_exit_help),
        string(if (confirmExit) R.string.menu_exit_confirm_action else R.string.menu_exit_action),
        true,
    ) {
        // The first tap only sets the flag, which swaps the action label on the next rebuild; a
        // second tap while armed leaves the game.
        if (confirmExit) actions.exitToLauncher() else confirmExit = true
    }

    /**
     * The camera toggles read the live strings, so a missing or non-`"true"` value shows as off.
     */
    private fun pauseItems(): List<MenuItem> = listOf(
        MAction(string(R.string.ingame_resume), null, string(R.string.menu_go)) { actions.resume() },
        MHeader(string(R.string.menu_camera)),
        MToggle(
            string(R.string.menu_free_camera), string(R.string.menu_free_camera_help),
            live["free_camera"] == "true",
        ) { setLive("free_camera", it.toString()) },
        MToggle(
            string(R.string.menu_freeze), string(R.string.menu_freeze_help),
            live["freeze_game"] == "true",
        ) { setLive("freeze_game", it.toString()) },
        MHeader(string(R.string.menu_session)),
        exitItem(),
    )

    // --- Image: how the game is drawn ------------------------------------

    private fun pct(x: Double) = (x * 100).roundToInt().toString() + "%"

    // True only when Renut is the selected renderer and the first line of
    // renut_support.txt reads "ok".
    private val renutActive: Boolean get() =
        NativeGameState.getCvar("swordman_renderer") == "renut" &&
        try { File(AppPaths.appDir, "renut_support.txt").readLines().firstOrNull()?.trim() == "ok" } catch (_: Exception) { false }

    private fun imageItems(): List<MenuItem> {
        // A snapshot: every handler in this list builds its next config by copying the values
        // taken here when the list was built.
        val cfg = cfg
        // Evaluated once per build, because the getter queries a cvar and reads a file each time
        // it is used.
        val renut = renutActive
        return buildList {
            // Renderer is stored as `"auto"`, `"renut"` or `"xenos"`. Its help text reports which
            // renderer is actually running, not the stored choice.
            add(choice(
                string(R.string.perf_renderer),
                string(if (renut) R.string.perf_renderer_now_renut else R.string.perf_renderer_now_xenia),
                listOf("auto" to string(R.string.perf_renderer_auto), "renut" to "Renut", "xenos" to "Xenia"),
                cfg.renderer, restart = true,
            ) { value -> set(cfg.copy(renderer = value)) })

            // 1080p is only offered under Renut.
            add(choice(
                string(R.string.settings_resolution),
                string(R.string.perf_resolution_sub),
                InternalResolution.entries
                    .filter { renut || it != InternalResolution.P1080 }
                    .map { res ->
                        res to if (res == InternalResolution.SCREEN) formattedString(R.string.res_screen, if (cfg.useRenut) ScreenFit.renutHeight(cfg.fitLetterbox) else ScreenFit.height(cfg.fitLetterbox)) else res.label
                    },
                cfg.resolution,
                // Outside Renut a resolution change needs a restart.
                restart = !renut,
            ) { value ->
                val next = cfg.copy(resolution = value)
                set(
                next,
                "draw_resolution_scale_x" to value.scale.toString(),
                "draw_resolution_scale_y" to value.scale.toString(),
                "draw_resolution_percent" to next.drawPercent.toString(),
                "sa2_render_height_handheld" to next.renutHeight.toString(),
            ) })

            // Frame rate: 30 and 60 everywhere; the 120 modes only when the
            // display can present them.
            val supports120 = DisplayRates.supports120(context)
            // Offers four modes on a display that can present 120 Hz and two otherwise. If the
            // stored mode is a 120 mode that is not offered, `choice` finds no match and its index
            // falls back to 0, so the row shows 30 FPS.
            val modeOptions = buildList {
                add(FrameMode.FPS30 to "30 FPS")
                add(FrameMode.FPS60 to "60 FPS")
                if (supports120) {
                    add(FrameMode.FPS120_NATIVE to string(R.string.perf_fps_120_native))
                    add(FrameMode.FPS120_INTERP to string(R.string.perf_fps_120_interp))
                }
            }
            // The mode's own cvar pairs are spread into `set`; after that the display output rate
            // is switched to the mode's `outputHz`.
            add(choice(
                string(R.string.perf_frame_rate),
                string(R.string.perf_frame_rate_sub),
                modeOptions,
                cfg.frameMode,
            ) { value ->
                set(cfg.withFrameMode(value), *value.cvars().toList().toTypedArray())
                actions.setDisplayRate(value.outputHz)
            })
            // Adds at most one note. A 30 or 60 FPS mode on a display that supports 120 matches no
            // branch and adds nothing.
            when {
                // The reported maximum refresh rate is rounded to a whole number of hertz for the
                // message.
                !supports120 -> add(MInfo(formattedString(R.string.perf_fps_120_unavailable, DisplayRates.maxRefreshHz(context).roundToInt())))
                cfg.frameMode == FrameMode.FPS120_NATIVE -> add(MInfo(string(R.string.perf_fps_120_native_note)))
                cfg.frameMode == FrameMode.FPS120_INTERP -> add(MInfo(string(R.string.perf_fps_120_interp_note)))
            }

            // Sends `debug_overlay` together with the saved flag, so the overlay and the two rows
            // below change together.
            add(MToggle(string(R.string.settings_show_fps), null, cfg.showFps) { value ->
                set(cfg.copy(showFps = value), "debug_overlay" to value.toString())
            })
            // Position and detail rows exist only while the counter is on; they appear or
            // disappear on the next rebuild.
            if (cfg.showFps) {
                add(choice(
                    string(R.string.menu_fps_position), null,
                    listOf(
                        "top-left" to string(R.string.menu_pos_top_left),
                        "top-right" to string(R.string.menu_pos_top_right),
                        "bottom-left" to string(R.string.menu_pos_bottom_left),
                        "bottom-right" to string(R.string.menu_pos_bottom_right),
                    ),
                    cfg.fpsPosition,
                ) { value -> set(cfg.copy(fpsPosition = value), "debug_overlay_position" to value) })
                add(choice(
                    string(R.string.menu_fps_detail), string(R.string.menu_fps_detail_sub),
                    listOf("simple" to string(R.string.menu_fps_detail_simple), "full" to string(R.string.menu_fps_detail_full)),
                    cfg.fpsDetail,
                ) { value -> set(cfg.copy(fpsDetail = value), "debug_overlay_detail" to value) })
            }

            // --- Aspect ratio ---------------------------------------------------
            // Widescreen is only offered on a display wider than 16:9 and under Renut.
            val wideDisplay = DisplayRates.isWiderThan16x9(context)
            // `"wide"` is listed only when both conditions hold; otherwise the row offers just
            // original and stretch.
            val aspectOptions = buildList {
                add("original" to string(R.string.aspect_original))
                add("stretch" to string(R.string.aspect_stretch))
                if (wideDisplay && renut) {
                    add("wide" to string(R.string.aspect_widescreen))
                }
            }
            // The help text appears only when widescreen is offered. The current value comes from
            // the `when` below, not from a single stored field.
            add(choice(
                string(R.string.settings_aspect_mode),
                if (wideDisplay && renut) string(R.string.aspect_widescreen_sub) else null,
                aspectOptions,
                when {
                    // A stored widescreen only reads as "wide" under Renut; otherwise the choice falls
                    // back to the letterbox flag, while widescreen itself stays set in the config.
                    cfg.wideOn && renut -> "wide"
                    // Letterbox on shows as `"original"`, letterbox off as `"stretch"`.
                    cfg.letterbox -> "original"
                    else -> "stretch"
                },
            ) { value ->
                // Widescreen leaves the letterbox setting as it was.
                val next = if (value == "wide") {
                    // Only the widescreen flag changes, so a later switch away from `"wide"` sets
                    // letterbox explicitly.
                    cfg.copy(widescreen = true)
                } else {
                    // Picking `"original"` gives `letterbox = true`, `widescreen = false`; picking
                    // `"stretch"` gives both false. The cvars below send `swordman_aspect` as
                    // `"original"` if either letterbox or `wideOn` is true, and `aspect_ratio` as
                    // `"auto"` only when `wideOn` is true.
                    cfg.copy(
                        letterbox = value == "original",
                        widescreen = false,
                    )
                }
                set(
                    next,
                    "present_letterbox" to next.letterbox.toString(),
                    "swordman_aspect" to if (next.letterbox || next.wideOn) "original" else "stretch",
                    "aspect_ratio" to if (next.wideOn) "auto" else "16:9",
                    "sa2_render_height_handheld" to next.renutHeight.toString(),
                )
            })
            // Explains why widescreen is missing. When the display is wide, the renderer must be
            // the reason; otherwise the screen shape is given as the reason.
            if (!wideDisplay || !renut) {
                val whyNot = string(
                    if (wideDisplay) R.string.aspect_widescreen_why_renderer
                    else R.string.aspect_widescreen_why_screen,
                )
                // The chosen reason is inserted into the general "widescreen off" message.
                add(MInfo(formattedString(R.string.aspect_widescreen_off, whyNot)))
            }

            add(MHeader(string(R.string.settings_filter)))
            // The `"bilinear"` value is labelled Off. Only `"fsr"` and `"cas"` add extra rows
            // below.
            add(choice(
                string(R.string.settings_filter),
                string(R.string.settings_filter_sub),
                listOf("bilinear" to string(R.string.off), "cas" to "AMD CAS", "fsr" to "AMD FSR 1"),
                cfg.presentEffect,
            ) { value -> set(cfg.copy(presentEffect = value), "present_effect" to value) })

            // FSR mode and sharpness rows appear only while FSR is the selected effect.
            if (cfg.presentEffect == "fsr") {
                add(choice(
                    string(R.string.settings_fsr_mode),
                    string(R.string.settings_fsr_mode_sub),
                    listOf(
                        "auto" to string(R.string.fsr_native),
                        "quality" to string(R.string.fsr_quality),
                        "balanced" to string(R.string.fsr_balanced),
                        "performance" to string(R.string.fsr_performance),
                        "ultra_performance" to string(R.string.fsr_ultra),
                    ),
                    cfg.fsrQuality,
                ) { value ->
                    set(cfg.copy(fsrQuality = value), "present_fsr_quality_mode" to value)
                })
                // Sharpness is stored as a 0-2 reduction and shown as a percent:
                // 0% is reduction 2, 100% is reduction 0, each press steps 10%.
                val fsrPct = ((2.0 - cfg.fsrSharpness) / 2.0).coerceIn(0.0, 1.0)
                // Example: a stored reduction of 0.4 shows as (2 − 0.4) / 2 = 80%. One press up
                // gives 90%, which is stored as 2 − 0.9 × 2 = 0.2. Out-of-range stored values are
                // clamped before display.
                add(MStep(
                    string(R.string.settings_fsr_sharpness),
                    null,
                    pct(fsrPct),
                ) { dir ->
                    val next = (fsrPct + dir * 0.1).coerceIn(0.0, 1.0)
                    // Converts the percent back to the 0–2 reduction that the engine cvar takes.
                    val sharp = 2.0 - next * 2.0
                    set(cfg.copy(fsrSharpness = sharp), "present_fsr_sharpness_reduction" to num(sharp))
                })
            }
            // CAS sharpness is stored directly as 0–1. For example, 0.5 with one press down
            // becomes 0.4, and the result is clamped to 0–1.
            if (cfg.presentEffect == "cas") {
                add(MStep(
                    string(R.string.settings_cas_sharpness), null, pct(cfg.casSharpness),
                ) { dir ->
                    val next = (cfg.casSharpness + dir * 0.1).coerceIn(0.0, 1.0)
                    set(cfg.copy(casSharpness = next), "present_cas_additional_sharpness" to num(next))
                })
            }
            // The chosen string goes to `swap_post_effect` unchanged.
            add(choice(
                string(R.string.settings_aa), null,
                listOf("none" to string(R.string.off), "fxaa" to "FXAA", "fxaa_extreme" to "FXAA Extreme"),
                cfg.fxaa,
            ) { value -> set(cfg.copy(fxaa = value), "swap_post_effect" to value) })
            // The stored value is a level, not a multiplier: levels 1–5 are labelled 1x, 2x, 4x,
            // 8x and 16x, and −1 means the game's own setting. The level is what
            // `anisotropic_override` receives.
            add(choice(
                string(R.string.settings_aniso), null,
                listOf(
                    -1 to string(R.string.aniso_game),
                    1 to "1x",
                    2 to "2x",
                    3 to "4x",
                    4 to "8x",
                    5 to "16x",
                ),
                cfg.anisotropic,
            ) { value -> set(cfg.copy(anisotropic = value), "anisotropic_override" to value.toString()) })
            // Texture replacement pack.
            add(MToggle(
                string(R.string.textures_enabled),
                null,
                cfg.texturePack,
            ) { value ->
                set(cfg.copy(texturePack = value), "texture_replace_enabled" to value.toString())
            })
        }
    }

    // --- Effects ---------------------------------------------------------

    private fun num(x: Double) = String.format(Locale.ROOT, "%.4f", x)

    /**
     * Field of view lives only in the engine; the four effect toggles are saved to config as well.
     */
    private fun effectItems(): List<MenuItem> {
        val cfg = cfg
        // Falls back to 100 when the cvar was not read or does not parse as a number.
        val fov = (live["field_of_view"]?.toDoubleOrNull() ?: 100.0)
        // Each FOV press moves 5 within 50–200: from 195 one press up gives 200, and another press
        // stays at 200. The value is sent with four decimals.
        return listOf(
            MStep(
                string(R.string.menu_fov), string(R.string.menu_fov_help), fov.roundToInt().toString() + "%",
            ) { dir -> setLive("field_of_view", num((fov + 5.0 * dir).coerceIn(50.0, 200.0))) },
            MToggle(string(R.string.fx_dof), string(R.string.fx_dof_sub), cfg.depthOfField) { value ->
                set(cfg.copy(depthOfField = value), "depth_of_field" to value.toString())
            },
            MToggle(string(R.string.fx_glow), string(R.string.fx_glow_sub), cfg.glowBlur) { value ->
                set(cfg.copy(glowBlur = value), "glow_blur" to value.toString())
            },
            MToggle(string(R.string.fx_motion_blur), string(R.string.fx_motion_blur_sub), cfg.motionBlur) { value ->
                set(cfg.copy(motionBlur = value), "motion_blur" to value.toString())
            },
            MToggle(string(R.string.fx_soft_filter), string(R.string.fx_soft_filter_sub), cfg.softFilter) { value ->
                set(cfg.copy(softFilter = value), "soft_filter" to value.toString())
            },
        )
    }

    // --- Game ------------------------------------------------------------

    private fun gameItems(): List<MenuItem> {
        // A snapshot for the handlers, as in the Image tab.
        val cfg = cfg
        return buildList {
            // Besides the config and cvar, the ki charge toggle also runs the appearance update.
            add(MToggle(string(R.string.settings_ki_charge), string(R.string.settings_ki_charge_sub), cfg.kiCharge) { value ->
                set(cfg.copy(kiCharge = value), "ki_charge" to value.toString())
                appearance()
            })
            // The rate row is shown only while ki charge is on. A stored rate other than 10, 16 or
            // 25 matches no option, so the row shows Slow.
            if (cfg.kiCharge) add(choice(
                string(R.string.settings_ki_charge_rate), null,
                listOf(10 to string(R.string.speed_slow), 16 to string(R.string.speed_normal), 25 to string(R.string.speed_fast)),
                cfg.kiChargeRate,
            ) { value -> set(cfg.copy(kiChargeRate = value), "ki_charge_rate" to value.toString()) })
            // The rows from here down each map one config field to one cvar of the same meaning.
            add(MToggle(string(R.string.settings_vibration), null, cfg.vibration) { value ->
                set(cfg.copy(vibration = value), "vibration" to value.toString())
            })
            add(choice(
                string(R.string.settings_button_icons), string(R.string.settings_button_icons_sub),
                listOf(
                    "auto" to string(R.string.icons_auto),
                    "xbox" to "Xbox",
                    "playstation" to "PlayStation",
                    "switch" to "Nintendo Switch",
                ),
                cfg.buttonIcons,
            ) { value -> set(cfg.copy(buttonIcons = value), "button_icons" to value) })
            add(MToggle(
                string(R.string.settings_form_select),
                string(R.string.settings_form_select_sub),
                cfg.startForms,
            ) { value -> set(cfg.copy(startForms = value), "start_forms" to value.toString()) })
            add(MToggle(
                string(R.string.settings_menu_sounds),
                string(R.string.settings_menu_sounds_sub),
                cfg.menuSounds,
            ) { value -> set(cfg.copy(menuSounds = value), "menu_sounds" to value.toString()) })
            // Offline input delay is stored as `"reduced"` or `"original"`. It is separate from
            // the online delay on the System tab.
            add(choice(
                string(R.string.settings_offline_delay), string(R.string.settings_offline_delay_sub),
                listOf(
                    "reduced" to string(R.string.input_delay_reduced),
                    "original" to string(R.string.input_delay_original),
                ),
                cfg.inputDelay,
            ) { value -> set(cfg.copy(inputDelay = value), "input_delay" to value) })
            add(MToggle(
                string(R.string.settings_drama),
                string(R.string.settings_drama_sub),
                cfg.dramaPieces,
            ) { value -> set(cfg.copy(dramaPieces = value), "drama_pieces" to value.toString()) })

            // A closing note after the game options.
            add(MInfo(string(R.string.menu_game_more)))
        }
    }

    // --- Controls: how you press buttons ---------------------------------

    private fun controlItems(): List<MenuItem> = buildList {
        // Control rows never touch `GameConfig` or cvars. Each one writes its mirror, then the
        // pref, then asks for an appearance update.
        add(choice(string(R.string.settings_touch), string(R.string.settings_touch_mode_sub),
            listOf(
                TouchMode.AUTO to string(R.string.touch_mode_auto),
                TouchMode.ON to string(R.string.touch_mode_on),
                TouchMode.OFF to string(R.string.touch_mode_off),
            ), touchMode,
        ) { value -> touchMode = value; prefs.touchMode = value; appearance() })
        add(choice(string(R.string.ingame_directional), string(R.string.settings_directional_sub),
            listOf(
                Directional.DPAD to string(R.string.directional_dpad),
                Directional.STICK to string(R.string.directional_stick),
            ), directional,
        ) { value -> directional = value; prefs.directional = value; appearance() })
        add(choice(string(R.string.settings_touch_style), null,
            listOf(
                ControlStyle.DRAGON to "Dragon Burst",
                ControlStyle.XBOX to "Xbox",
                ControlStyle.PLAYSTATION to "PlayStation",
            ), style,
        ) { value -> style = value; prefs.controlStyle = value; appearance() })
        // The badge row is offered only for the Dragon Burst style. For other styles the stored
        // badge is kept but not shown.
        if (style == ControlStyle.DRAGON) {
            add(choice(string(R.string.ingame_badge), null,
                listOf(
                    ButtonBadge.XBOX to "Xbox",
                    ButtonBadge.PLAYSTATION to "PlayStation",
                    ButtonBadge.NONE to string(R.string.badge_none),
                ), badge,
            ) { value -> badge = value; prefs.buttonBadge = value; appearance() })
        }
        // Shown as a percent, stepped in tenths between 10% and 100%.
        add(MStep(string(R.string.settings_touch_opacity), null, (opacity * 100).roundToInt().toString() + "%") { dir ->
            val steps = (opacity * 10).roundToInt() + dir
            // Works in tenths. For example, 0.7 with one press up gives 8 / 10 = 0.8, while 1.0
            // pressed up gives 11, which is clamped to 10. The floor of 1 keeps opacity at 0.1 or
            // more.
            val next = steps.coerceIn(1, 10) / 10f
            // The mirror changes first so the label updates; then the pref is written and the
            // overlay is redrawn.
            opacity = next
            prefs.touchOpacity = next
            appearance()
        })
        add(MToggle(string(R.string.settings_touch_haptics), null, haptics) { value ->
            haptics = value; prefs.touchHaptics = value; appearance()
        })
        add(MToggle(string(R.string.settings_pause_menus), string(R.string.settings_pause_menus_sub), pauseMenus) { value ->
            pauseMenus = value; prefs.pauseOnMenus = value; appearance()
        })
        // Hands off to the editor through `InGameActions`; no state here changes.
        add(MAction(string(R.string.settings_touch_edit), string(R.string.menu_edit_help), string(R.string.menu_open)) {
            actions.openEditor()
        })
    }

    // --- Saves -----------------------------------------------------------

    private fun saveItems(): List<MenuItem> = buildList {
        // The Saves tab lists an export action, then a pick-and-import pair when archives exist,
        // and ends with the last result message.
        add(MInfo(string(R.string.menu_save_info)))
        add(MAction(string(R.string.menu_save_export), string(R.string.menu_save_export_help), string(R.string.menu_save_export_action)) {
            // `invokeCommand` reports success as a boolean. The list is re-read either way.
            val ok = NativeGameState.invokeCommand("save_export")
            refreshSaves()
            // Since the list is sorted newest first, index 0 is the most recently modified
            // archive.
            savePick = 0
            saveStatus = string(if (ok) R.string.menu_save_exported else R.string.menu_save_failed)
        })
        // Without archives there is nothing to import, so only a notice is shown.
        if (saves.isEmpty()) {
            add(MInfo(string(R.string.saves_empty)))
        } else {
            // The pick is clamped again here so that the index passed to `MChoice` is valid even
            // if `saves` changed after the last clamp.
            add(MChoice(string(R.string.menu_save_pick), null, saves, savePick.coerceIn(0, saves.size - 1)) { savePick = it })
            add(MAction(string(R.string.menu_save_import), string(R.string.menu_save_import_help), string(R.string.menu_save_import_action)) {
                // `getOrNull` makes the action do nothing when the pick is out of range.
                saves.getOrNull(savePick)?.let { name ->
                    val ok = NativeGameState.invokeCommand("save_import", name)
                    // `savePick` is not reset after an import; `refreshSaves` only clamps it to
                    // the new list.
                    refreshSaves()
                    // On success the message names the archive; on failure the generic failure
                    // text is used.
                    saveStatus = if (ok) formattedString(R.string.menu_save_imported, name) else string(R.string.menu_save_failed)
                }
            })
        }
        // The status from the last export or import stays at the bottom until `refresh` clears it.
        saveStatus?.let { add(MInfo(it)) }
    }

    // --- System: power-user tools ----------------------------------------

    private var exportStatus by mutableStateOf<String?>(null)

    /**
     * Rows that may be absent are built as null and removed by `filterNotNull`. The online input
     * delay offers 2, 3, 4, 5, 6 or 8 frames, or `"off"` for the game's own value, and is saved
     * like any other config field.
     */
    private fun systemItems(): List<MenuItem> = listOf(
        MAction(string(R.string.menu_selftest), string(R.string.menu_selftest_help), string(R.string.menu_go)) {
            // Stores the negated result, so the refusal note appears only when the self-test did
            // not start.
            selfTestRefused = !actions.startSelfTest()
        },
        if (selfTestRefused) MInfo(string(R.string.menu_selftest_refused)) else null,
        MAction(string(R.string.export_logs), string(R.string.menu_export_logs_help), string(R.string.menu_go)) {
            // Shown immediately and replaced when the background export finishes.
            exportStatus = string(R.string.menu_exporting)
            // The export runs off the calling thread and writes `exportStatus` when it is done.
            Thread {
                // Any exception is treated like a null result, so failure shows the save-failed
                // text.
                val name = try { LogExporter.export(context) } catch (_: Exception) { null }
                // The returned name is shown with the `Download/` prefix.
                exportStatus = name?.let { "Download/" + it } ?: string(R.string.menu_save_failed)
            }.start()
        },
        exportStatus?.let { MInfo(it) },
        MAction(string(R.string.ingame_capture), string(R.string.menu_capture_help), string(R.string.menu_go)) {
            // Capture is started first, and then the menu resumes the game.
            actions.captureFrames()
            actions.resume()
        },
        choice(
            string(R.string.settings_input_delay),
            string(R.string.settings_input_delay_sub),
            listOf("2", "3", "4", "5", "6", "8").map { it to formattedString(R.string.frames_n, it.toInt()) } +
                ("off" to string(R.string.input_delay_game)),
            cfg.onlineInputDelay,
        ) { value -> set(cfg.copy(onlineInputDelay = value), "online_input_delay" to value) },
        MInfo(string(R.string.port_menu_restart_note)),
        exitItem(),
    ).filterNotNull()

    /**
     * The engine-only values shown by the Pause and Effects tabs. `refresh` reads each of these
     * keys from the engine, and they are the same names that `setLive` writes.
     */
    private companion object {
        val LIVE_CVARS = listOf("free_camera", "freeze_game", "field_of_view")
    }
}
