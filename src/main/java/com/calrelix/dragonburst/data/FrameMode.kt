/*
 * Pairs each frame mode's game frame rate with the panel refresh rate, in Hz, that outputHz
 * requests for display.
 */
package com.calrelix.dragonburst.data

enum class FrameMode(val fps: Int, val outputHz: Int) {
    FPS30(fps = 30, outputHz = 60),
    FPS60(fps = 60, outputHz = 60),
    FPS120_NATIVE(fps = 120, outputHz = 120),    // 120 nativo
    FPS120_INTERP(fps = 60, outputHz = 120);     // base 60, saída a 120 Hz
}
