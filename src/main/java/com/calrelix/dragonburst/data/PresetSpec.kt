package com.calrelix.dragonburst.data

/**
 * Um preset de qualidade: uma configuração inteira do motor.
 */
internal data class PresetSpec(
    val resolution: InternalResolution,
    val depthOfField: Boolean,
    val glowBlur: Boolean,
    val motionBlur: Boolean,
    val softFilter: Boolean,
    val fps30: Boolean,
    val presentEffect: String,
    val anisotropic: Int,
)
