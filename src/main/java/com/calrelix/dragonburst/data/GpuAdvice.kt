package com.calrelix.dragonburst.data

import android.content.Context
import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.drivers.TurnipSupport

/**
 * Facts about the device's GPU and Vulkan driver, used to advise which
 * driver to use.
 */
object GpuAdvice {
    /** Vulkan 1.1 packed as major << 22 | minor << 12. */
    private const val VULKAN_1_1 = 0x401000

    /** Vulkan version the device advertises through the
     *  android.hardware.vulkan.version feature, 0 without the feature. */
    fun systemVulkanVersion(context: Context): Int =
        context.packageManager.systemAvailableFeatures
            .firstOrNull { it.name == "android.hardware.vulkan.version" }
            ?.version ?: 0

    /** "1.3" etc. — the packed feature version unpacked. */
    fun vulkanLabel(version: Int): String =
        if (version == 0) "?"
        else "${(version ushr 22)}.${(version ushr 12) and 0x3FF}"

    enum class Driver { SYSTEM, TURNIP_NEEDED, NOT_ADRENO }

    fun driver(context: Context): Driver = when {
        // This is checked first, so non-Adreno devices never get TURNIP_NEEDED, even when their
        // Vulkan is old.
        !DriverRepository.isAdreno() -> Driver.NOT_ADRENO
        // Packed versions compare numerically. For example, 1.0 is 0x400000, which is below
        // 0x401000, and so is a missing feature (0).
        systemVulkanVersion(context) < VULKAN_1_1 -> Driver.TURNIP_NEEDED
        else -> Driver.SYSTEM
    }

    /** Device name: "Adreno <n> (<soc>)" when the Adreno model is known,
     *  otherwise the SoC name alone. */
    fun deviceLabel(): String {
        var label = DriverRepository.socName().trim()
        if (DriverRepository.isAdreno()) {
            val adreno = TurnipSupport.detect().adreno
            // When the Adreno model is unknown (0 or less), the label stays as the bare SoC name.
            if (adreno > 0) label = "Adreno $adreno ($label)"
        }
        return label
    }
}
