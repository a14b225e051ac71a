package com.calrelix.dragonburst.data

import android.os.Build

/** The frame mode that this config's frame rate and interpolation setting correspond to. */
val GameConfig.frameMode: FrameMode get() = when {
    // Order matters: 30 is tested first, any rate of 100 or more counts as 120, and every other
    // rate (45, 90) reads as 60 FPS.
    frameRate == 30 -> FrameMode.FPS30
    frameRate >= 100 && frameInterpolation -> FrameMode.FPS120_INTERP
    frameRate >= 100 -> FrameMode.FPS120_NATIVE
    else -> FrameMode.FPS60
}

/**
 * Both 120 FPS modes store 120, so only the interpolation flag tells them apart when frameMode
 * reads it back.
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
    val s = p.spec()
    // A 30 FPS cap becomes 60 unless the preset sets fps30, so 30 plus BALANCED gives 60, while
    // 120 is kept.
    val fps = if (frameRate == 30) 60 else frameRate // start from a real 60-FPS baseline first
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
    // The first preset in entries order whose spec matches wins. Bloom, shadows, particles, lens
    // flare and floatConstants are not compared, and the frame rate is only checked for being 30
    // or not.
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
    // SOC_MODEL only exists from API 31, so older devices match on HARDWARE and BOARD alone.
    val raw = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL ?: "" else "") +
        " " + Build.HARDWARE + " " + Build.BOARD
    val soc = raw.uppercase()
    // Substring match on the uppercased text, so a short token like "SM8" or "MT8" covers every
    // name that contains it.
    fun has(vararg t: String) = t.any { soc.contains(it) }

    if (com.calrelix.dragonburst.drivers.DriverRepository.isAdreno() ||
        has("SM8", "SM7", "SM6", "SM4", "SDM")) {
        val a = com.calrelix.dragonburst.drivers.TurnipSupport.detect().adreno
        // Adreno values with no branch here, such as 0, 760 or 820, fall through to the SoC name
        // checks below.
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
        has("MT6989", "MT6991", "MT6985", "MT6983") -> GraphicsPreset.HIGH
        has("MT6897", "MT6896", "MT6895") -> GraphicsPreset.HIGH
        has("MT6893", "MT6891", "MT6886") -> GraphicsPreset.BALANCED
        has("MT6877", "MT6875", "MT6873", "MT6855", "MT6853", "MT6833", "MT6879") -> GraphicsPreset.LIGHT
        has("MT6789", "MT6785", "MT6781", "MT6769", "MT6768", "MT6765", "MT6762", "MT8") -> GraphicsPreset.MINIMUM
        // Unisoc
        has("T820", "T770", "T760", "T750", "UMS9620") -> GraphicsPreset.LIGHT
        has("T606", "T610", "T612", "T616", "T618", "UMS512", "UMS9230") -> GraphicsPreset.MINIMUM
        // Samsung Exynos
        has("S5E9925", "S5E9945", "S5E9955") -> GraphicsPreset.HIGH
        // "TENSOR" is a substring, so any SoC text containing it matches.
        has("GS101", "GS201", "ZUMA", "TENSOR") -> GraphicsPreset.BALANCED
        else -> GraphicsPreset.LIGHT
    }
}
