/*
 * Builds the graphics and performance settings screen from a snapshot of `vm.config`. Every
 * control writes back through `vm.updateConfig` with a transform that copies the current config
 * with one field changed. Which options appear depends on `cfg.useRenut` and on what
 * `DisplayRates` reports about the physical display. Sections run from presets through renderer,
 * frame rate and resolution, post-processing, present filters and aspect. `PresetCard` draws one
 * clickable preset entry and holds no state of its own.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.PhotoSizeSelectLarge
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.DisplayRates
import com.calrelix.dragonburst.data.FrameMode
import com.calrelix.dragonburst.data.GraphicsPreset
import com.calrelix.dragonburst.data.InternalResolution
import com.calrelix.dragonburst.data.ScreenFit
import com.calrelix.dragonburst.data.frameMode
import com.calrelix.dragonburst.data.matchingPreset
import com.calrelix.dragonburst.data.recommendedPreset
import com.calrelix.dragonburst.data.withFrameMode
import com.calrelix.dragonburst.data.withPreset
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.components.Level
import com.calrelix.dragonburst.ui.components.Pill
import com.calrelix.dragonburst.ui.components.SectionCard
import com.calrelix.dragonburst.ui.components.SettingDropdown
import com.calrelix.dragonburst.ui.components.SettingSegmented
import com.calrelix.dragonburst.ui.components.SettingSlider
import com.calrelix.dragonburst.ui.components.SettingSwitch
import com.calrelix.dragonburst.ui.components.StatusLine
import com.calrelix.dragonburst.ui.components.color
import kotlin.math.roundToInt

@Composable
fun PerformanceScreen(vm: LauncherViewModel) {
    // Every control below reads this one snapshot. Changes go through `updateConfig` transforms
    // instead of mutating `cfg`, so the displayed values only change once the view model publishes
    // a new config.
    val cfg = vm.config
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StatusLine(stringResource(R.string.settings_saved_note), Level.INFO)

        // The recommendation is computed once, with no remember keys, so it stays fixed while this
        // screen remains in composition.
        val recommended = remember { recommendedPreset() }
        // A null result means the current settings match no preset. The status text further down
        // treats that as a custom setup.
        val activePreset = cfg.matchingPreset()
        // The three maps must each hold a key for every `GraphicsPreset` entry, because `getValue`
        // throws on a missing key. Adding a new preset constant therefore needs new entries in all
        // three maps.
        val presetNames = mapOf(
            GraphicsPreset.MINIMUM to stringResource(R.string.preset_minimum),
            GraphicsPreset.LIGHT to stringResource(R.string.preset_light),
            GraphicsPreset.BALANCED to stringResource(R.string.preset_balanced),
            GraphicsPreset.HIGH to stringResource(R.string.preset_high),
            GraphicsPreset.ULTRA to stringResource(R.string.preset_ultra),
        )
        // Short descriptions shown under each preset name, keyed the same way as `presetNames`.
        val presetDesc = mapOf(
            GraphicsPreset.MINIMUM to stringResource(R.string.preset_minimum_desc),
            GraphicsPreset.LIGHT to stringResource(R.string.preset_light_desc),
            GraphicsPreset.BALANCED to stringResource(R.string.preset_balanced_desc),
            GraphicsPreset.HIGH to stringResource(R.string.preset_high_desc),
            GraphicsPreset.ULTRA to stringResource(R.string.preset_ultra_desc),
        )
        // These texts are not shown raw; each one is passed into the `preset_for` format string
        // below.
        val presetSocs = mapOf(
            GraphicsPreset.MINIMUM to stringResource(R.string.preset_minimum_socs),
            GraphicsPreset.LIGHT to stringResource(R.string.preset_light_socs),
            GraphicsPreset.BALANCED to stringResource(R.string.preset_balanced_socs),
            GraphicsPreset.HIGH to stringResource(R.string.preset_high_socs),
            GraphicsPreset.ULTRA to stringResource(R.string.preset_ultra_socs),
        )
        SectionCard(
            stringResource(R.string.preset_title),
            Icons.Filled.Tune,
            subtitle = stringResource(R.string.preset_sub),
        ) {
            // Cards appear in enum declaration order. The click lambda is remembered per `vm` and
            // `preset`, so its identity stays stable across recompositions.
            GraphicsPreset.entries.forEach { preset ->
                PresetCard(
                    name = presetNames.getValue(preset),
                    desc = presetDesc.getValue(preset),
                    socs = stringResource(R.string.preset_for, presetSocs.getValue(preset)),
                    selected = activePreset == preset,
                    recommended = recommended == preset,
                    onClick = remember(vm, preset) {
                        { vm.updateConfig { it.withPreset(preset) } }
                    },
                )
            }
            // Both branches name the recommended preset. Only the surrounding text differs,
            // depending on whether the config matches any preset at all.
            val activeText = if (activePreset == null)
                stringResource(R.string.preset_custom, presetNames.getValue(recommended))
            else
                stringResource(R.string.preset_recommended, presetNames.getValue(recommended))
            // The line is shown at OK level only when the active preset is the recommended one; a
            // custom config (null) or another preset gets INFO.
            StatusLine(activeText, if (activePreset == recommended) Level.OK else Level.INFO)
            // The button also appears when `activePreset` is null, so a custom config can always
            // jump back to the recommendation.
            if (activePreset != recommended) {
                // The remember is keyed only on `vm`. The captured `recommended` is itself fixed
                // for the life of this composition.
                OutlinedButton(
                    onClick = remember(vm) {
                        { vm.updateConfig { it.withPreset(recommended) } }
                    },
                ) { Text(stringResource(R.string.preset_apply_recommended, presetNames.getValue(recommended))) }
            }
        }

        SectionCard(stringResource(R.string.settings_performance), Icons.Filled.Speed) {
            // Renderer API: always Vulkan, shown as a fixed, read-only label
            // so it is visually obvious this is not a choice.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `weight(1f)` takes the spare width, which pushes the engine label to the row's
                // end.
                Text(
                    stringResource(R.string.settings_api),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text("Vulkan", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            }
            Text(
                stringResource(R.string.settings_api_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The stored value is the key string (`auto`, `renut` or `xenos`), not the shown
            // label.
            HorizontalDivider()
            // Game renderer: which emulator runs the title, Renut or Xenia.
            SettingSegmented(
                stringResource(R.string.perf_renderer),
                listOf(
                    "auto" to stringResource(R.string.perf_renderer_auto),
                    "renut" to "Renut",
                    "xenos" to "Xenia",
                ),
                cfg.renderer, stringResource(R.string.perf_renderer_sub),
            ) { v -> vm.updateConfig { it.copy(renderer = v) } }
            // The message is chosen by `cfg.useRenut`, not `cfg.renderer`, so with `auto` selected
            // it reports the engine the config resolves to.
            StatusLine(
                stringResource(
                    if (cfg.useRenut) R.string.perf_renderer_uses_renut
                    else R.string.perf_renderer_uses_xenia,
                ),
                Level.INFO,
            )

            HorizontalDivider()
            // Frame rate. The two 120 modes are only offered when the device
            // reports a >=110 Hz panel.
            val context = LocalContext.current
            // The refresh rate is read once per composition and is not queried again while the
            // screen stays shown.
            val deviceHz = remember { DisplayRates.maxRefreshHz(context) }
            val supports120 = deviceHz >= DisplayRates.MIN_120_HZ
            // 30 and 60 FPS are always listed. On a 90 Hz panel, for example, the list stops at
            // two options.
            val fpsOptions = buildList {
                add(FrameMode.FPS30 to "30 FPS")
                add(FrameMode.FPS60 to "60 FPS")
                if (supports120) {
                    add(FrameMode.FPS120_NATIVE to stringResource(R.string.perf_fps_120_native))
                    add(FrameMode.FPS120_INTERP to stringResource(R.string.perf_fps_120_interp))
                }
            }
            // `frameMode` is derived from the config, and `withFrameMode` writes the choice back.
            // Together they keep any related fields in step instead of copying one field.
            SettingSegmented(
                stringResource(R.string.perf_frame_rate), fpsOptions, cfg.frameMode,
                stringResource(R.string.perf_frame_rate_sub),
            ) { v -> vm.updateConfig { it.withFrameMode(v) } }
            // The unavailable note shows the rounded panel rate; for example, 59.94 Hz is shown as
            // 60.
            if (!supports120) {
                StatusLine(stringResource(R.string.perf_fps_120_unavailable, deviceHz.roundToInt()), Level.INFO)
            } else if (cfg.frameMode == FrameMode.FPS120_NATIVE) {
                StatusLine(stringResource(R.string.perf_fps_120_native_note), Level.WARN)
            } else if (cfg.frameMode == FrameMode.FPS120_INTERP) {
                StatusLine(stringResource(R.string.perf_fps_120_interp_note), Level.INFO)
            }
            // Warns when a stored frame rate of 100 or more can't be used on this panel.
            if (!supports120 && cfg.frameRate >= 100) {
                // This warning can appear together with the unavailable note above, since both
                // require `supports120` to be false.
                StatusLine(stringResource(R.string.perf_fps_120_fallback), Level.WARN)
            }
            // Frameskip is only offered at 60 FPS.
            if (cfg.frameRate == 60) {
                SettingSwitch(
                    stringResource(R.string.perf_frameskip),
                    stringResource(R.string.perf_frameskip_sub),
                    cfg.frameskip,
                ) { fs -> vm.updateConfig { it.copy(frameskip = fs) } }
            }

            // Every resolution entry is listed on Renut; on the other engine only `P1080` is
            // filtered out.
            HorizontalDivider()
            // Internal rendering resolution; 1080p is only offered on the Renut engine.
            SettingSegmented(
                stringResource(R.string.settings_resolution),
                InternalResolution.entries
                    .filter { cfg.useRenut || it != InternalResolution.P1080 }
                    .map { res ->
                        val label = if (res == InternalResolution.SCREEN) {
                            // The SCREEN option's label shows a height from `ScreenFit`. It uses
                            // the engine-specific function and passes `fitLetterbox`, so the
                            // number tracks both settings.
                            stringResource(R.string.res_screen, if (cfg.useRenut) ScreenFit.renutHeight(cfg.fitLetterbox) else ScreenFit.height(cfg.fitLetterbox))
                        } else res.label
                        // The enum value is what gets stored; the label is only for display.
                        res to label
                    },
                cfg.resolution, stringResource(R.string.perf_resolution_sub),
            ) { res -> vm.updateConfig { it.copy(resolution = res) } }
            Text(
                stringResource(if (cfg.useRenut) R.string.perf_resolution_renut else R.string.perf_resolution_no_1080),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Below 100 percent, the note shows `pixelFactor` as a rounded percentage; for
            // example, 0.5625 is shown as 56.
            if (cfg.resolution.percent < 100) {
                StatusLine(
                    stringResource(R.string.perf_resolution_low, (cfg.resolution.pixelFactor * 100).roundToInt()),
                    Level.INFO,
                )
            } else if (cfg.resolution.scale >= 2) {
                // The multiplier shown is the scale squared, so scale 2 is shown as 4 and scale 3
                // as 9.
                StatusLine(stringResource(R.string.perf_resolution_high, cfg.resolution.scale * cfg.resolution.scale), Level.WARN)
                StatusLine(stringResource(R.string.perf_resolution_mem), Level.INFO)
            }
            // This check is separate from the branch above. At scale 3 all three status lines
            // appear together.
            if (cfg.resolution.scale >= 3) {
                StatusLine(stringResource(R.string.settings_resolution_warn), Level.WARN)
            }

            // A null subtitle gives the switch only its title.
            SettingSwitch(
                stringResource(R.string.settings_show_fps), null, cfg.showFps,
            ) { on -> vm.updateConfig { it.copy(showFps = on) } }
        }

        // Post-processing effects, shown regardless of engine selection.
        SectionCard(stringResource(R.string.perf_effects_title), Icons.Filled.BlurOn,
            subtitle = stringResource(R.string.perf_effects_sub)) {
            // Each effect switch toggles one boolean field and has no effect on the others.
            SettingSwitch(
                stringResource(R.string.fx_dof), stringResource(R.string.fx_dof_sub),
                cfg.depthOfField,
            ) { on -> vm.updateConfig { it.copy(depthOfField = on) } }
            SettingSwitch(
                stringResource(R.string.fx_glow), stringResource(R.string.fx_glow_sub),
                cfg.glowBlur,
            ) { on -> vm.updateConfig { it.copy(glowBlur = on) } }
            SettingSwitch(
                stringResource(R.string.fx_motion_blur), stringResource(R.string.fx_motion_blur_sub),
                cfg.motionBlur,
            ) { on -> vm.updateConfig { it.copy(motionBlur = on) } }
            SettingSwitch(
                stringResource(R.string.fx_soft_filter), stringResource(R.string.fx_soft_filter_sub),
                cfg.softFilter,
            ) { on -> vm.updateConfig { it.copy(softFilter = on) } }
        }

        SectionCard(stringResource(R.string.settings_image), Icons.Filled.Wallpaper) {
            // Present filter: plain bilinear, AMD CAS or AMD FSR 1.
            SettingSegmented(
                stringResource(R.string.settings_filter),
                listOf("bilinear" to "Bilinear",
                    "cas" to "AMD CAS",
                    "fsr" to "AMD FSR 1"),
                cfg.presentEffect, stringResource(R.string.settings_filter_sub),
            ) { v -> vm.updateConfig { it.copy(presentEffect = v) } }
            // FSR quality override, only shown while FSR 1 is the active filter.
            if (cfg.presentEffect == "fsr") {
                // The `auto` key is labelled with the native string; the other keys map to named
                // quality levels.
                SettingDropdown(
                    stringResource(R.string.settings_fsr_mode),
                    listOf("auto" to stringResource(R.string.fsr_native),
                        "quality" to stringResource(R.string.fsr_quality),
                        "balanced" to stringResource(R.string.fsr_balanced),
                        "performance" to stringResource(R.string.fsr_performance),
                        "ultra_performance" to stringResource(R.string.fsr_ultra)),
                    cfg.fsrQuality, stringResource(R.string.settings_fsr_mode_sub),
                ) { v -> vm.updateConfig { it.copy(fsrQuality = v) } }
                // A non-auto FSR mode has no effect below a resolution scale of 2.
                if (cfg.fsrQuality != "auto" && cfg.resolutionScale < 2) {
                    // This note is informational only: the chosen FSR mode stays stored as it is.
                    StatusLine(stringResource(R.string.settings_fsr_mode_no_effect), Level.INFO)
                }
                // The stored value is inverted: the slider shows 2 minus the stored sharpness.
                val sliderSharpness = 2.0 - cfg.fsrSharpness
                // Worked example: a stored value of 0.5 puts the slider at 1.5, which is labelled
                // 75%. Moving the slider to 0.4 stores 1.6. `coerceIn` keeps the stored value
                // within 0 to 2.
                SettingSlider(
                    stringResource(R.string.settings_fsr_sharpness),
                    sliderSharpness.toFloat(), 0f..2f,
                    valueLabel = { "${(it / 2f * 100f).roundToInt()}%" },
                ) { v -> vm.updateConfig { it.copy(fsrSharpness = (2.0 - v).coerceIn(0.0, 2.0)) } }
            }
            if (cfg.presentEffect == "cas") {
                // The CAS slider maps straight to the stored value with no inversion; for example,
                // 0.35 is labelled 35%.
                SettingSlider(
                    stringResource(R.string.settings_cas_sharpness), cfg.casSharpness.toFloat(),
                    0f..1f,
                    valueLabel = { "${(it * 100f).roundToInt()}%" },
                ) { v -> vm.updateConfig { it.copy(casSharpness = v.toDouble()) } }
            }

            HorizontalDivider()
            // The stored value is the key string, such as `fxaa_extreme`, not the label.
            SettingDropdown(
                stringResource(R.string.settings_aa),
                listOf("none" to stringResource(R.string.off),
                    "fxaa" to "FXAA",
                    "fxaa_extreme" to "FXAA Extreme"),
                cfg.fxaa, null,
            ) { v -> vm.updateConfig { it.copy(fxaa = v) } }
            // The stored integers are not multipliers: a stored 3 is labelled 4x and 5 is labelled
            // 16x, while -1 is labelled with the game-default string.
            SettingDropdown(
                stringResource(R.string.settings_aniso),
                listOf(-1 to stringResource(R.string.aniso_game),
                    1 to "1x", 2 to "2x", 3 to "4x", 4 to "8x", 5 to "16x"),
                cfg.anisotropic, null,
            ) { v -> vm.updateConfig { it.copy(anisotropic = v) } }
        }

        SectionCard(stringResource(R.string.settings_aspect), Icons.Filled.PhotoSizeSelectLarge) {
            // Widescreen is only offered on the Renut engine and a >16:9 physical screen.
            val screenOk = DisplayRates.isWiderThan16x9(LocalContext.current)
            // screenOk holds only the screen-shape check. The engine condition comes from
            // cfg.useRenut.
            val wideAllowed = screenOk && cfg.useRenut
            // Original and stretch are always offered; wide is appended only when allowed.
            val options = buildList {
                add("original" to stringResource(R.string.aspect_original))
                add("stretch" to stringResource(R.string.aspect_stretch))
                if (wideAllowed) add("wide" to stringResource(R.string.aspect_widescreen))
            }
            // Widescreen is shown as current only while it is allowed. For example, with
            // `useRenut` false, `widescreen` true and `letterbox` true, the control shows
            // `original`.
            val current = if (wideAllowed && cfg.widescreen) "wide"
                else if (cfg.letterbox) "original" else "stretch"
            // The widescreen subtitle appears only when the wide option is actually listed.
            SettingSegmented(
                stringResource(R.string.settings_aspect_mode),
                options,
                current,
                if (wideAllowed) stringResource(R.string.aspect_widescreen_sub) else null,
            ) { v ->
                vm.updateConfig {
                    // Choosing widescreen leaves the letterbox flag as it is.
                    if (v == "wide") it.copy(widescreen = true)
                    else it.copy(letterbox = v == "original", widescreen = false)
                }
            }
        }
    }
}

/**
 * Draws one preset as a full-width clickable card. The selected and recommended badges are
 * independent, so a card can show both, either or neither.
 */
@Composable
private fun PresetCard(
    name: String,
    desc: String,
    socs: String,
    selected: Boolean,
    recommended: Boolean,
    onClick: () -> Unit,
) {
    // Read once so that the container, border and text colours all come from the same theme
    // scheme.
    val scheme = MaterialTheme.colorScheme
    // Selection changes three things at once: a translucent primary tint, a border that goes from
    // 1 dp to 2 dp, and a border colour that switches to primary.
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) scheme.primaryContainer.copy(alpha = 0.45f)
            else scheme.surfaceContainerHigh,
        ),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) scheme.primary else scheme.outlineVariant,
        ),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The name's `weight(1f)` pushes the badges to the right edge of the row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    name,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (selected) scheme.primary else scheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                if (recommended) {
                    // The recommended badge uses the OK level colour, matching the status line
                    // shown when the recommended preset is active.
                    Pill(stringResource(R.string.preset_badge_recommended), Level.OK.color())
                }
                if (selected) {
                    // The active badge uses the primary colour, matching the selected border.
                    Pill(stringResource(R.string.preset_badge_active), scheme.primary)
                }
            }
            Text(desc, style = MaterialTheme.typography.bodyMedium)
            // The SoC text is already fully formatted by the caller; this card only styles it.
            Text(
                socs,
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
        }
    }
}
