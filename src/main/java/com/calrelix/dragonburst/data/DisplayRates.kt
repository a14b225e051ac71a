package com.calrelix.dragonburst.data

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import kotlin.math.abs

/**
 * Display refresh-rate helpers: panel capabilities and the mode to drive.
 */
object DisplayRates {
    // Panels whose max refresh reaches this count as 120Hz panels.
    const val MIN_120_HZ = 110f

    /**
     * Returns null when the service or the default display is unavailable; callers fall back to
     * defaults.
     */
    private fun display(context: Context): Display? =
        (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)

    /** Max refresh among modes matching the CURRENT panel resolution. Safe fallback: 60. */
    @JvmStatic
    fun maxRefreshHz(context: Context): Float =
        display(context)?.let { maxRefreshHz(it) } ?: 60f

    @JvmStatic
    fun maxRefreshHz(d: Display): Float = try {
        // Only modes at the current physical resolution count, so a faster rate at another
        // resolution is ignored.
        val cur = d.mode
        d.supportedModes
            .filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
            .maxOfOrNull { it.refreshRate } ?: d.refreshRate
    } catch (_: RuntimeException) { 60f }

    @JvmStatic fun supports120(context: Context): Boolean = maxRefreshHz(context) >= MIN_120_HZ

    /** True when the panel aspect ratio is wider than 1.8:1. */
    @JvmStatic
    fun isWiderThan16x9(context: Context): Boolean {
        val m = display(context)?.mode ?: return false
        // The check works in either orientation. 2400x1080 gives 2.22, which passes; 1920x1080
        // gives 1.78, which fails.
        val long = maxOf(m.physicalWidth, m.physicalHeight).toFloat()
        val short = minOf(m.physicalWidth, m.physicalHeight).toFloat()
        // The short > 0 check prevents a division by zero.
        return short > 0 && long / short > 1.8f
    }

    /** The panel mode to drive for a target Hz: same resolution + the rate
     *  within 1 Hz if listed; for targets of 100Hz and up, otherwise the
     *  fastest mode between 110 and 125 Hz. null → let the system negotiate. */
    @JvmStatic fun pickMode(d: Display, hz: Int): Display.Mode? {
        val cur = d.mode
        val same = d.supportedModes
            .filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
        // 119.88 matches hz=120. For hz=120 with only 60 and 144 modes, the result is null because
        // 144 exceeds 125.
        return same.firstOrNull { abs(it.refreshRate - hz) < 1f }
            ?: if (hz >= 100) same
                .filter { it.refreshRate >= MIN_120_HZ && it.refreshRate <= 125f }
                .maxByOrNull { it.refreshRate } else null
    }

    /** Output Hz of the configured frame mode; 60 on failure. */
    @JvmStatic
    fun wantedHz(context: Context): Int = try {
        // AppPaths is initialized here so the roots are set even if init has not run yet. Any
        // failure yields 60.
        AppPaths.init(context)
        GameConfig.load().frameMode.outputHz
    } catch (_: Exception) { 60 }

}
