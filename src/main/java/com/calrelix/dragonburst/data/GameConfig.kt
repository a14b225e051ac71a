/*
 * Holds the launcher's game settings as immutable values and converts them to and from the key map
 * of a user TOML file. load reads the file through TomlLite, checks or clamps the keys it knows
 * and rebuilds a GameConfig. save turns a config into an ordered map with toToml and passes it to
 * TomlLite.merge. Computed properties derive the renderer, widescreen, letterbox and resolution
 * values that toToml writes, and some keys also depend on the GPU driver and system locale at call
 * time. Extension functions switch frame modes, apply or recognise graphics presets built from a
 * fixed per-preset spec, and pick a recommended preset from the device's GPU model or SoC name.
 */
package com.calrelix.dragonburst.data

import android.os.Build
import com.calrelix.dragonburst.drivers.DriverRepository
import java.io.File
import java.util.Locale

/**
 * A user-facing view of the user TOML config.
 */
data class GameConfig(
    val resolution: InternalResolution = InternalResolution.P720,
    // Effect applied when presenting the 3D image.
    val presentEffect: String = "bilinear",
    val fsrQuality: String = "auto",
    val fsrSharpness: Double = 0.20,        // present_fsr_sharpness_reduction (0..2)
    val casSharpness: Double = 0.0,         // present_cas_additional_sharpness (0..1)
    val fxaa: String = "none",              // swap_post_effect
    val anisotropic: Int = -1,

    // Performance
    val frameRate: Int = 60,
    val frameInterpolation: Boolean = false,
    val frameskip: Boolean = false,         // dbz3_frameskip (only applies at 60 fps)
    val showFps: Boolean = false,           // debug_overlay
    val fpsDetail: String = "full",         // "full" or "simple"
    val fpsPosition: String = "top-right",  // debug_overlay_position

    // Display / visuals
    val letterbox: Boolean = true,             // present_letterbox
    // swordman_widescreen_choice; only takes effect with the renut renderer (see wideOn)
    val widescreen: Boolean = false,
    val depthOfField: Boolean = false,
    val glowBlur: Boolean = false,
    val motionBlur: Boolean = false,
    val softFilter: Boolean = false,
    val kiCharge: Boolean = false,
    val kiChargeRate: Int = 16,             // ki_charge_rate (1..100)

    // Controls extra
    val vibration: Boolean = true,          // vibration
    val deadzone: Double = 0.0,             // left/right_stick_deadzone_percentage
    val buttonIcons: String = "auto",       // auto / xbox / playstation / switch

    // In-game extras
    val startForms: Boolean = true,
    val storyCostumes: Boolean = true,
    val extraStages: Boolean = true,
    val extraCharacters: Boolean = true,

    val modsEnabled: Boolean = true,        // mods_enabled

    val onlineBranding: Boolean = true,  // online_branding

    val menuSounds: Boolean = true,      // menu_sounds

    val inputDelay: String = "reduced",  // "reduced" or "original"
    val dramaPieces: Boolean = true,     // drama_pieces

    // Texture replacement
    val texturePack: Boolean = false,        // texture_replace_enabled
    val texturePreload: Boolean = true,      // texture_replace_preload
    val textureDump: Boolean = false,        // texture_dump_enabled
    val texturePackName: String = "",        // selected pack name under textures/packs; empty = None

    // Online multiplayer
    val onlineName: String = "",             // exported as up to 15 printable ASCII chars
    val onlineInputDelay: String = "4",      // one of INPUT_DELAYS

    // Debug
    val verboseLog: Boolean = false,
    val perfLogging: Boolean = false,        // dbz3_perf_logging

    // Plugin rendering options
    val directResolve: Int = 1,              // dbz3_direct_resolve_texture (0..1)
    val directResolveFast: Boolean = true,   // dbz3_direct_resolve_skip_memory
    val rtDirect: Boolean = true,
    val specShaders: Boolean = true,
    val clearTo1x: Boolean = true,
    val nativePresent: Boolean = true,
    val nativeLinearDepth: Boolean = true,
    val nativeIntoTexture: Boolean = true,
    val nativePostLite: Boolean = true,

    // 3D renderer: "auto", "renut" or "xenos"; written to swordman_renderer_choice.
    val renderer: String = "auto",

    // Engine effects that every preset sets.
    val floatConstants: String = "auto",
    val bloom: Boolean = true,
    val shadows: Boolean = true,
    val particles: Boolean = true,
    val lensFlare: Boolean = true,
) {
    // Both "auto" and "renut" count as renut; only the exact string "xenos" turns it off, so an
    // unexpected renderer string also selects renut.
    val useRenut: Boolean get() = renderer != "xenos"

    // widescreen only applies when the renut renderer runs
    val wideOn: Boolean get() = widescreen && useRenut

    // letterbox bars are only drawn when widescreen is not active
    val fitLetterbox: Boolean get() = letterbox && !wideOn

    // For SCREEN the height comes from ScreenFit.renutHeight, which is given fitLetterbox, so
    // toggling letterbox or widescreen can change it; every other resolution uses its fixed
    // height.
    val renutHeight: Int get() =
        if (resolution == InternalResolution.SCREEN) ScreenFit.renutHeight(fitLetterbox) else resolution.height

    // Scaled resolutions always draw at 100 percent. For SCREEN the fitted height is expressed
    // against 720 and clamped: 540 gives 75, 300 gives 41 and is raised to 50, and 1080 gives 150
    // and is capped at 100. Any other resolution uses its own percent.
    val drawPercent: Int get() {
        if (resolution.scale > 1) return 100
        if (resolution == InternalResolution.SCREEN)
            return ((ScreenFit.height(fitLetterbox) * 100) / 720).coerceIn(50, 100)
        return resolution.percent
    }

    val resolutionScale: Int get() = resolution.scale

    /**
     * Serialize this UI state to the TOML merge map.
     */
    fun toToml(): Map<String, Any> {
        // Only printable ASCII (32..126) is kept for the online name.
        val onlineNameOut = onlineName.filter { it.code in 32..126 }
        // linkedMapOf keeps insertion order, so keys reach TomlLite.merge in the listed order.
        // DriverRepository, Locale and frameMode are queried on every call. load reads back
        // only some of these keys, so a new field needs an entry both here and in load.
        return linkedMapOf(
        "gpu_plugin"                       to "xenos",
        "swordman_renderer"                to if (useRenut) "renut" else "xenos",
        "swordman_renderer_choice"          to renderer,
        "sa2_render_height_handheld"        to renutHeight,
        "swordman_resolution_choice"        to (if (resolution == InternalResolution.SCREEN) "screen" else resolution.label),
        "swordman_aspect"                  to if (!letterbox && !wideOn) "stretch" else "original",
        "swordman_widescreen_choice"        to widescreen,
        "gpu_allow_invalid_fetch_constants" to true,
        "start_screen"                     to false,
        "log_file"                         to AppPaths.lastRunLog.absolutePath,
        "draw_resolution_scale_x"          to resolution.scale.coerceIn(1, MAX_RESOLUTION_SCALE),
        "draw_resolution_scale_y"          to resolution.scale.coerceIn(1, MAX_RESOLUTION_SCALE),
        "draw_resolution_percent"          to drawPercent,
        "present_effect"                   to presentEffect,
        "present_fsr_quality_mode"         to fsrQuality,
        "present_fsr_sharpness_reduction"  to fsrSharpness.coerceIn(0.0, 2.0),
        "present_cas_additional_sharpness" to casSharpness.coerceIn(0.0, 1.0),
        "swap_post_effect"                 to fxaa,
        "anisotropic_override"             to anisotropic.coerceIn(-1, 5),
        // Interpolation runs the game at 60 and enables dbz3_frame_interpolation.
        "frame_rate"                       to if (frameMode == FrameMode.FPS120_INTERP) "60" else frameRate.toString(),
        "dbz3_frame_interpolation"          to (frameMode == FrameMode.FPS120_INTERP),
        "dbz3_frame_interpolation_quality" to interpolationQuality,
        "dbz3_frameskip"                   to (if (frameskip && frameRate == 60) 1 else 0),
        "debug_overlay"                    to showFps,
        "debug_overlay_detail"            to fpsDetail,
        "debug_overlay_position"          to fpsPosition,
        "debug_overlay_language"          to run {
            // The overlay language follows the system locale at the time toToml runs: Portuguese
            // and Spanish pass through, and every other language, such as "fr" or "de", is written
            // as "en".
            val system = Locale.getDefault()
            when (system.language) { "pt" -> "pt"; "es" -> "es"; else -> "en" }
        },
        "aspect_ratio"                     to if (wideOn) "auto" else "16:9",
        "present_letterbox"                to letterbox,
        "depth_of_field"                   to depthOfField,
        "glow_blur"                        to glowBlur,
        "motion_blur"                      to motionBlur,
        "soft_filter"                      to softFilter,
        "ki_charge"                        to kiCharge,
        "ki_charge_rate"                   to kiChargeRate.coerceIn(1, 100),
        "vibration"                        to vibration,
        "left_stick_deadzone_percentage"   to deadzone.coerceIn(0.0, 1.0),
        "right_stick_deadzone_percentage"  to deadzone.coerceIn(0.0, 1.0),
        "button_icons"                     to buttonIcons,
        "start_forms"                      to startForms,
        "story_costumes"                   to storyCostumes,
        "extra_stages"                     to extraStages,
        "extra_characters"                 to extraCharacters,
        "mods_enabled"                     to modsEnabled,
        "online_branding"                  to onlineBranding,
        "menu_sounds"                      to menuSounds,
        "input_delay"                      to inputDelay,
        "drama_pieces"                     to dramaPieces,
        "texture_replace_enabled"          to texturePack,
        "texture_replace_preload"          to texturePreload,
        "texture_dump_enabled"             to textureDump,
        "texture_folder"                   to if (texturePackName.isEmpty()) ""
            else File(AppPaths.texturesDir, "packs/$texturePackName").absolutePath,
        "online_name"                      to onlineNameOut.take(15),
        "online_input_delay"               to onlineInputDelay,
        "log_level"                        to if (verboseLog) "debug" else "info",
        "dbz3_perf_logging"                 to perfLogging,
        "dbz3_direct_resolve_texture"       to directResolve.coerceIn(0, 1),
        "dbz3_direct_resolve_skip_memory"   to directResolveFast,
        "dbz3_rt_direct"                    to rtDirect,
        // Driver-dependent options: Adreno gets restore elision, other GPUs the resolve paths.
        "dbz3_rt_elide_restores"            to DriverRepository.isAdreno(),
        "dbz3_direct_resolve_draw"          to (!DriverRepository.isAdreno()),
        "dbz3_rit_serve_resolves"           to (!DriverRepository.isAdreno()),
        "dbz3_resolve_dedupe_unread_neutral" to (!DriverRepository.isAdreno()),
        "dbz3_spec_texture_signs"           to specShaders,
        "dbz3_tex_implicit_lod" to specShaders,
        "dbz3_rt_keep_dc"                   to true,
        "dbz3_clear_to_1x"                  to clearTo1x,
        "dbz3_bl_native_present"            to nativePresent,
        "dbz3_bl_native_linear_depth"       to nativeLinearDepth,
        // nativePostLite is the single toggle behind this group of keys.
        "dbz3_resolve_dedupe"               to nativePostLite,
        "dbz3_skip_null_draws"              to nativePostLite,
        "dbz3_bl_native_post_lite"          to nativePostLite,
        "dbz3_discard_full_overwrite"       to nativePostLite,
        "dbz3_bl_native_contour"            to nativePostLite,
        "dbz3_bl_native_downsample"         to nativePostLite,
        "dbz3_bl_native_blur"               to nativePostLite,
        "dbz3_bl_native_glow_composite"     to false,
        "dbz3_render_into_texture"          to nativeIntoTexture,
        "vulkan_sparse_shared_memory"       to false,
        "dbz3_ignore_fetch_lod_bias"        to false,
    )
    }

    // Holds the option lists that load uses to reject unknown strings, the typed read helpers, the
    // cached interpolation quality, and the load and save entry points.
    companion object {
        /**
         * load replaces a present_effect outside this list with "fsr", not with the "bilinear"
         * default.
         */
        val EFFECTS = listOf("bilinear", "cas", "fsr")
        /**
         * An unknown present_fsr_quality_mode is read back as "auto".
         */
        val FSR_QUALITY = listOf("auto", "quality", "balanced", "performance", "ultra_performance")
        /**
         * An unknown swap_post_effect is read back as "none".
         */
        val FXAA = listOf("none", "fxaa", "fxaa_extreme")
        /**
         * An unknown button_icons value is read back as "auto".
         */
        val BUTTON_ICONS = listOf("auto", "xbox", "playstation", "switch")
        /**
         * Values are kept as strings, including "off"; anything outside the list is read back as
         * "4".
         */
        val INPUT_DELAYS = listOf("2", "3", "4", "5", "6", "8", "off")
        /**
         * An unknown swordman_renderer_choice is read back as "auto".
         */
        val RENDERERS = listOf("auto", "renut", "xenos")

        /** Highest internal resolution scale. */
        const val MAX_RESOLUTION_SCALE = 3

        /** 2 when the device's recommended preset is at least HIGH, otherwise 1. */
        val interpolationQuality: Int by lazy {
            // The lazy block runs once per process on first access, so a later driver change does
            // not update it. The comparison uses GraphicsPreset's declaration order. Any Throwable
            // from detection, including errors, yields 1.
            try {
                if (recommendedPreset() >= GraphicsPreset.HIGH) 2 else 1
            } catch (_: Throwable) {
                1
            }
        }

        /**
         * Only a TOML string counts; a number or boolean stored under the key falls back to def.
         */
        private fun loadStr(d: Map<String, TomlLite.Value>, k: String, def: String) =
            (d[k] as? TomlLite.Value.Str)?.v ?: def

        /**
         * Only a real TOML boolean counts; the string "true" yields def.
         */
        private fun loadBool(d: Map<String, TomlLite.Value>, k: String, def: Boolean) =
            (d[k] as? TomlLite.Value.Bool)?.v ?: def

        /**
         * Accepts integers, doubles (truncated toward zero, so 2.9 becomes 2) and numeric strings
         * ("3" gives 3, "abc" gives def); booleans and missing keys give def.
         */
        private fun loadInt(d: Map<String, TomlLite.Value>, k: String, def: Int) = when (val v = d[k]) {
            is TomlLite.Value.Num -> v.v.toInt()
            is TomlLite.Value.Dbl -> v.v.toInt()
            is TomlLite.Value.Str -> v.v.toIntOrNull() ?: def
            else -> def
        }

        /**
         * Unlike loadInt, a string such as "0.5" is not parsed and yields def.
         */
        private fun loadDbl(d: Map<String, TomlLite.Value>, k: String, def: Double) = when (val v = d[k]) {
            is TomlLite.Value.Num -> v.v.toDouble()
            is TomlLite.Value.Dbl -> v.v
            else -> def
        }

        /** Reads an existing user TOML back into the UI state (missing keys keep
         * their defaults; an unparseable file yields the defaults). */
        fun load(file: File = AppPaths.userToml): GameConfig {
            // Only TomlLite.ParseError is caught; any other exception from read reaches the
            // caller. A parse failure leaves d empty, so every lookup below falls back.
            val d = try { TomlLite.read(file) } catch (_: TomlLite.ParseError) { emptyMap() }
            // A default instance supplies the fallback for each key, so changing a constructor
            // default also changes what load returns for a missing key.
            val def = GameConfig()
            // Order matters: a "screen" choice wins first, then a stored height of 1080, and only
            // then are the scale and percent passed to InternalResolution.from.
            val resolved: InternalResolution = when {
                loadStr(d, "swordman_resolution_choice", "") == "screen" -> InternalResolution.SCREEN
                // A file with scale 1, percent 100 and height 1080 therefore loads as P1080 rather
                // than whatever from(1, 100) returns.
                loadInt(d, "sa2_render_height_handheld", 0) == 1080 -> InternalResolution.P1080
                else -> InternalResolution.from(
                    loadInt(d, "draw_resolution_scale_x", 1),
                    loadInt(d, "draw_resolution_percent", 100)
                )
            }
            val effect = loadStr(d, "present_effect", def.presentEffect).let { if (it in EFFECTS) it else "fsr" }
            val q = loadStr(d, "present_fsr_quality_mode", def.fsrQuality).let { if (it in FSR_QUALITY) it else "auto" }
            // The two sharpness values are not clamped here; toToml clamps them to 0..2 and 0..1
            // when writing.
            val fsrSp = loadDbl(d, "present_fsr_sharpness_reduction", def.fsrSharpness)
            val casSp = loadDbl(d, "present_cas_additional_sharpness", def.casSharpness)
            val fx = loadStr(d, "swap_post_effect", def.fxaa).let { if (it in FXAA) it else "none" }
            // Read unclamped; toToml writes it clamped to -1..5.
            val anisotropic = loadInt(d, "anisotropic_override", def.anisotropic)
            // Collapses any stored rate to 30, 60 or 120: 25 becomes 30, 144 becomes 120, 0 or 45
            // becomes 60. Because toToml writes "60" for interpolated mode, the interpolation flag
            // must also map to 120 here.
            val fr = run {
                val n = loadInt(d, "frame_rate", def.frameRate)
                when {
                    n in 1..30 -> 30
                    n >= 100 || loadBool(d, "dbz3_frame_interpolation", false) -> 120
                    else -> 60
                }
            }
            // Example: frame_rate "60" with dbz3_frame_interpolation true loads as 120 with
            // interpolation on, which frameMode reports as FPS120_INTERP; frame_rate 120 with the
            // flag true gives 120 with interpolation off, which is native 120.
            val ip = loadInt(d, "frame_rate", def.frameRate) in 31..99 && loadBool(d, "dbz3_frame_interpolation", false)
            // Any positive integer enables frameskip; toToml only ever writes 1 or 0.
            val fsk = loadInt(d, "dbz3_frameskip", 0) > 0
            val fps = loadBool(d, "debug_overlay", def.showFps)
            // Anything other than "simple" is read as "full".
            val fpsDetail = loadStr(d, "debug_overlay_detail", def.fpsDetail).let { if (it == "simple") it else "full" }
            // The overlay position is taken as stored, with no list check.
            val fpsPos = loadStr(d, "debug_overlay_position", def.fpsPosition)
            val lb = loadBool(d, "present_letterbox", def.letterbox)
            // aspect_ratio "auto" is only written when widescreen was on under renut;
            // under xenos the stored widescreen choice is kept.
            val wide = loadStr(d, "aspect_ratio", "16:9") == "auto" ||
                (loadStr(d, "swordman_renderer_choice", def.renderer) == "xenos" &&
                    loadBool(d, "swordman_widescreen_choice", def.widescreen))
            val dof = loadBool(d, "depth_of_field", def.depthOfField)
            val gb = loadBool(d, "glow_blur", def.glowBlur)
            val mb = loadBool(d, "motion_blur", def.motionBlur)
            val soft = loadBool(d, "soft_filter", def.softFilter)
            val chg = loadBool(d, "ki_charge", def.kiCharge)
            // Read unclamped; toToml writes it clamped to 1..100.
            val chgRate = loadInt(d, "ki_charge_rate", def.kiChargeRate)
            val vib = loadBool(d, "vibration", def.vibration)
            // Only the left-stick key is read, and save writes the value to both sticks. Load
            // clamps to 0..0.5 while toToml allows 0..1, so a stored 0.8 comes back as 0.5.
            val dz = loadDbl(d, "left_stick_deadzone_percentage", def.deadzone).coerceIn(0.0, 0.5)
            val icon = loadStr(d, "button_icons", def.buttonIcons).let { if (it in BUTTON_ICONS) it else "auto" }
            val forms = loadBool(d, "start_forms", def.startForms)
            val sc = loadBool(d, "story_costumes", def.storyCostumes)
            val es = loadBool(d, "extra_stages", def.extraStages)
            val ec = loadBool(d, "extra_characters", def.extraCharacters)
            val mods = loadBool(d, "mods_enabled", def.modsEnabled)
            val ob = loadBool(d, "online_branding", def.onlineBranding)
            val ms = loadBool(d, "menu_sounds", def.menuSounds)
            // Only "original" and "reduced" survive; anything else becomes "reduced".
            val idly = loadStr(d, "input_delay", def.inputDelay).let {
                when (it) { "original", "reduced" -> it; else -> "reduced" }
            }
            val drama = loadBool(d, "drama_pieces", def.dramaPieces)
            val pack = loadBool(d, "texture_replace_enabled", def.texturePack)
            val preload = loadBool(d, "texture_replace_preload", def.texturePreload)
            val dump = loadBool(d, "texture_dump_enabled", def.textureDump)
            // recover the pack name from texture_folder (absolute path under textures/packs/<dir>);
            // any other folder yields no pack.
            val textureFolder = loadStr(d, "texture_folder", "")
            // Example: with a folder of "<texturesDir>/packs/MyPack/" the prefix is removed and
            // the trailing slash trimmed, giving "MyPack"; a nested "A/B" is kept as "A/B". An
            // empty folder or a path elsewhere gives no pack.
            val packsPrefix = File(AppPaths.texturesDir, "packs").absolutePath + "/"
            val packName = if (textureFolder.startsWith(packsPrefix))
                textureFolder.removePrefix(packsPrefix).trimEnd('/') else ""
            // Not filtered here; toToml keeps only printable ASCII and the first 15 characters
            // when writing.
            val oname = loadStr(d, "online_name", def.onlineName)
            val odl = loadStr(d, "online_input_delay", def.onlineInputDelay).let { if (it in INPUT_DELAYS) it else "4" }
            // Both "debug" and "trace" mean verbose, but save writes only "debug" or "info", so
            // "trace" becomes "debug" after the next save.
            val logLevel = loadStr(d, "log_level", "info")
            val vlog = logLevel == "debug" || logLevel == "trace"
            val perf = loadBool(d, "dbz3_perf_logging", def.perfLogging)
            // Values outside 0..1, such as 2 or -1, reset to 1.
            val drt = loadInt(d, "dbz3_direct_resolve_texture", def.directResolve).let { if (it in 0..1) it else 1 }
            val drsm = loadBool(d, "dbz3_direct_resolve_skip_memory", def.directResolveFast)
            val drtd = loadBool(d, "dbz3_rt_direct", def.rtDirect)
            val dssn = loadBool(d, "dbz3_spec_texture_signs", def.specShaders)
            val dclr = loadBool(d, "dbz3_clear_to_1x", def.clearTo1x)
            val npre = loadBool(d, "dbz3_bl_native_present", def.nativePresent)
            val nldp = loadBool(d, "dbz3_bl_native_linear_depth", def.nativeLinearDepth)
            // dbz3_resolve_dedupe stands for the whole nativePostLite group
            val nplt = loadBool(d, "dbz3_resolve_dedupe", def.nativePostLite)
            val nite = loadBool(d, "dbz3_render_into_texture", def.nativeIntoTexture)
            val rz = loadStr(d, "swordman_renderer_choice", def.renderer).let { if (it in RENDERERS) it else "auto" }
            // floatConstants, bloom, shadows, particles and lensFlare are not passed, so a loaded
            // config always carries their defaults.
            return GameConfig(
                resolution = resolved, presentEffect = effect, fsrQuality = q,
                fsrSharpness = fsrSp, casSharpness = casSp, fxaa = fx, anisotropic = anisotropic,
                frameRate = fr, frameInterpolation = ip, frameskip = fsk,
                showFps = fps, fpsDetail = fpsDetail, fpsPosition = fpsPos,
                letterbox = lb, widescreen = wide, depthOfField = dof, glowBlur = gb, motionBlur = mb, softFilter = soft,
                kiCharge = chg, kiChargeRate = chgRate,
                vibration = vib, deadzone = dz, buttonIcons = icon,
                startForms = forms, storyCostumes = sc, extraStages = es, extraCharacters = ec, modsEnabled = mods,
                onlineBranding = ob, menuSounds = ms, inputDelay = idly, dramaPieces = drama,
                texturePack = pack, texturePreload = preload, textureDump = dump, texturePackName = packName,
                onlineName = oname, onlineInputDelay = odl, verboseLog = vlog, perfLogging = perf,
                directResolve = drt, directResolveFast = drsm, rtDirect = drtd, specShaders = dssn,
                clearTo1x = dclr, nativePresent = npre, nativeLinearDepth = nldp,
                nativeIntoTexture = nite, nativePostLite = nplt, renderer = rz,
            )
        }

        /** Merges the config's keys into the TOML file. */
        fun save(config: GameConfig, file: File = AppPaths.userToml) {
            // toToml is evaluated here, so the driver check and system locale used are those at
            // the moment of saving.
            TomlLite.merge(file, config.toToml())
        }
    }
}

/** The frame mode that this config's frame rate and interpolation setting correspond to. */
val GameConfig.frameMode: FrameMode get() = when {
    // Checks run in order: exactly 30 is FPS30, 100 or more splits on the interpolation flag, and
    // every other value, such as 45 or 0, counts as FPS60.
    frameRate == 30 -> FrameMode.FPS30
    frameRate >= 100 && frameInterpolation -> FrameMode.FPS120_INTERP
    frameRate >= 100 -> FrameMode.FPS120_NATIVE
    else -> FrameMode.FPS60
}

/**
 * FPS120_NATIVE and FPS120_INTERP both store 120 and differ only in frameInterpolation. Each of
 * FPS30, FPS60, FPS120_NATIVE and FPS120_INTERP round-trips through frameMode.
 */
fun GameConfig.withFrameMode(m: FrameMode): GameConfig = copy(
    frameRate = when (m) {
        FrameMode.FPS30 -> 30
        FrameMode.FPS60 -> 60
        else -> 120
    },
    frameInterpolation = m == FrameMode.FPS120_INTERP,
)

/**
 * The CVars for this frame mode. [frame_rate] is the render cap; interpolated 120 FPS renders at
 * 60 FPS with [dbz3_frame_interpolation] switched on.
 */
fun FrameMode.cvars(): Map<String, String> = mapOf(
    "frame_rate" to (if (this == FrameMode.FPS120_INTERP) 60 else fps).toString(),
    "dbz3_frame_interpolation" to (this == FrameMode.FPS120_INTERP).toString(),
)

/**
 * Arguments are positional, so PresetSpec's parameter order decides which boolean is depthOfField,
 * glowBlur, motionBlur, softFilter or fps30. The values here are what withPreset applies and what
 * matchingPreset compares against.
 */
private fun GraphicsPreset.spec(): PresetSpec = when (this) {
    GraphicsPreset.MINIMUM  -> PresetSpec(InternalResolution.P480,  false, false, false, false, true, "bilinear", -1)
    GraphicsPreset.LIGHT    -> PresetSpec(InternalResolution.P540,  false, false, false, false, true, "fsr", -1)
    GraphicsPreset.BALANCED -> PresetSpec(InternalResolution.P720,  true,  true,  false, false, false, "bilinear", 3)
    GraphicsPreset.HIGH     -> PresetSpec(InternalResolution.P720,  true,  true,  true,  true,  false, "fsr", 5)
    GraphicsPreset.ULTRA    -> PresetSpec(InternalResolution.P1440, true,  false, true,  false, false, "bilinear", 5)
}

/** The internal resolution used by this preset. */
val GraphicsPreset.resolution: InternalResolution get() = spec().resolution

/** Apply a graphics preset: resolution, present effect, anisotropic filtering and the engine
 *  effects come from the preset, FXAA is switched off and frameskip is disabled. A 30 FPS cap is
 *  lifted to 60 FPS unless the preset itself asks for 30 FPS. */
fun GameConfig.withPreset(p: GraphicsPreset): GameConfig {
    // A 30 cap is first raised to 60, and then replaced by 30 only if the preset sets fps30.
    // Example: 30 with BALANCED gives 60, while 120 keeps 120 for any preset without fps30.
    // frameInterpolation is not touched.
    val s = p.spec()
    val fps = if (frameRate == 30) 60 else frameRate // start from a real 60-FPS baseline first
    // copy keeps every setting not listed, such as the renderer, letterbox and texture options.
    // floatConstants and the four engine effects are reset each time.
    return copy(
        resolution = s.resolution,
        presentEffect = s.presentEffect,
        floatConstants = "auto",
        fxaa = "none", // every auto-preset (Minimum..Ultra) force-sets FXAA off
        frameRate = if (s.fps30) 30 else fps,
        depthOfField = s.depthOfField,
        glowBlur = s.glowBlur,
        motionBlur = s.motionBlur,
        softFilter = s.softFilter,
        frameskip = false,
        anisotropic = s.anisotropic,
        bloom = true,
        shadows = true,
        particles = true,
        lensFlare = true,
    )
}

/** Which engine preset this live config corresponds to, or null when it's a Custom mix. FXAA is
 *  also checked, since Minimum..Ultra all force-set it. */
fun GameConfig.matchingPreset(): GraphicsPreset? = GraphicsPreset.entries.firstOrNull { p ->
    val s = p.spec()
    // Returns the first entry in declaration order whose spec matches. The frame rate counts only
    // as "is 30 or not", so 60 and 120 match the same presets, and the renderer, letterbox and
    // sharpness are ignored. withPreset(p) matches p, or an earlier entry with an identical spec.
    s.resolution == resolution &&
        s.depthOfField == depthOfField &&
        s.glowBlur == glowBlur &&
        s.motionBlur == motionBlur &&
        s.softFilter == softFilter &&
        fxaa == "none" && // every auto-preset forces FXAA off
        s.anisotropic == anisotropic &&
        s.presentEffect == presentEffect &&
        (frameRate == 30) == s.fps30 &&
        !frameskip
}

/** The best graphics preset for this device, picked from the Adreno GPU model when there is one,
 *  otherwise from the SoC model name. */
fun recommendedPreset(): GraphicsPreset {
    // SOC_MODEL exists only from Android 12 (S), and a null model becomes empty. It is joined with
    // HARDWARE and BOARD by spaces, so a token can match any of the three.
    val raw = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL ?: "" else "") +
        " " + Build.HARDWARE + " " + Build.BOARD
    // Upper-casing makes the token checks case-insensitive, since all tokens are upper case.
    val soc = raw.uppercase()
    // This is a substring test, so "SM8" matches "SM8550" and a short token matches anywhere in
    // the combined string.
    fun has(vararg t: String) = t.any { soc.contains(it) }

    // The Adreno branch is taken when the driver reports Adreno or the name contains a
    // Snapdragon-style prefix. That branch always returns, even if no GPU model can be read.
    if (DriverRepository.isAdreno() ||
        has("SM8", "SM7", "SM6", "SM4", "SDM")) {
        // TurnipSupport is referenced by its full package name, and only its adreno number is
        // used.
        val a = com.calrelix.dragonburst.drivers.TurnipSupport.detect().adreno
        // Numeric ranges are tried first. Example: 740 gives HIGH, 720 gives BALANCED and 620
        // gives LIGHT. A value of 0 or below, or one in a gap such as 760 or 815, falls through to
        // the name checks.
        return when {
            a == 750 -> GraphicsPreset.ULTRA
            a >= 825 -> GraphicsPreset.ULTRA
            a == 810 -> GraphicsPreset.BALANCED
            a in 730..749 -> GraphicsPreset.HIGH
            a == 710 -> GraphicsPreset.LIGHT
            a in 640..729 -> GraphicsPreset.BALANCED
            a in 618..639 -> GraphicsPreset.LIGHT
            a in 1..617 -> GraphicsPreset.MINIMUM
            // fallback: can't read Adreno — bucket by SoC model name.
            has("SM8750", "SM8650", "SM8735", "SM8845", "SM8850") -> GraphicsPreset.ULTRA
            has("SM8550", "SM8475", "SM8450", "SM8635", "SM7675") -> GraphicsPreset.HIGH
            has("SM8350", "SM8250", "SM8150", "KONA", "LAHAINA", "MSMNILE") -> GraphicsPreset.BALANCED
            else -> GraphicsPreset.LIGHT
        }
    }
    // Other GPUs — bucket by SoC model name.
    return when {
        // The first matching row wins, so row order decides ties between tokens. A device matching
        // none of them gets LIGHT.
        has("MT6989", "MT6991", "MT6985", "MT6983") -> GraphicsPreset.HIGH
        has("MT6897", "MT6896", "MT6895") -> GraphicsPreset.HIGH
        has("MT6893", "MT6891", "MT6886") -> GraphicsPreset.BALANCED
        has("MT6877", "MT6875", "MT6873", "MT6855", "MT6853", "MT6833", "MT6879") -> GraphicsPreset.LIGHT
        // "MT8" is a prefix token and matches any name containing it.
        has("MT6789", "MT6785", "MT6781", "MT6769", "MT6768", "MT6765", "MT6762", "MT8") -> GraphicsPreset.MINIMUM
        // Unisoc
        has("T820", "T770", "T760", "T750", "UMS9620") -> GraphicsPreset.LIGHT
        has("T606", "T610", "T612", "T616", "T618", "UMS512", "UMS9230") -> GraphicsPreset.MINIMUM
        // Samsung Exynos
        has("S5E9925", "S5E9945", "S5E9955") -> GraphicsPreset.HIGH
        // Tensor chips are matched by code names or by the word "TENSOR" anywhere in the combined
        // string.
        has("GS101", "GS201", "ZUMA", "TENSOR") -> GraphicsPreset.BALANCED
        else -> GraphicsPreset.LIGHT
    }
}
