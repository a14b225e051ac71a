/*
 * Lists the resolution presets with their render height and their draw scale and percent.
 * pixelFactor squares the linear factor, so P480 gives 0.66 × 0.66 ≈ 0.436 and P2160 gives 9.
 */
package com.calrelix.dragonburst.data

/**
 * Internal rendering resolution, in the order it is offered. [height] is the Renut render height,
 * [scale] the integer draw resolution scale and [percent] the draw percent of the original
 * 720-line image (truncated). SCREEN follows the screen through [ScreenFit].
 */
enum class InternalResolution(val label: String, val height: Int, val scale: Int, val percent: Int) {
    P480("480p", 480, 1, 66),
    P540("540p", 540, 1, 75),
    P720("720p", 720, 1, 100),
    P1080("1080p", 1080, 1, 100),   // Renut only: drawn at 1080 lines, scale 1
    P1440("1440p", 1440, 2, 100),
    P2160("2160p", 2160, 3, 100),
    SCREEN("Screen", 720, 1, 100);

    /** Pixels drawn relative to the original: 0.5625 at 75 percent, 4 at scale 2. */
    val pixelFactor: Double get() = (scale * percent / 100.0).let { it * it }

    /**
     * P720, P1080 and SCREEN all carry scale 1 and percent 100, so from(1, 100) always returns
     * P720, which comes first of the three in entries order.
     */
    companion object {
        /** The preset with this draw scale and percent (as GameConfig.toToml writes them), or P720. */
        fun from(scale: Int, percent: Int): InternalResolution =
            entries.firstOrNull { it.scale == scale && it.percent == percent } ?: P720
    }
}
