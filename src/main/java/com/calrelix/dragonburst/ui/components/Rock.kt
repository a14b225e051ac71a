/*
 * Holds one rock's unit outline together with its placement and motion numbers, filled in once by
 * StageCache.
 */
package com.calrelix.dragonburst.ui.components

internal class Rock(
    val verts: FloatArray,
    val depth: Float,
    val x: Float,
    val top: Float,
    val size: Float,
    val rises: Int,
    val ph: Float,
    val spin: Float,
    val a0: Float,
    val sway: Float,
)
