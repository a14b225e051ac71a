/*
 * Builds fixed stage geometry for a w-by-h canvas in its initialisers: seven branching cracks
 * below the ground line gy, a mesa skyline with a rim, and sixteen rocks. Lengths are multiplied
 * by dp, the height divided by 300, so shapes keep their proportions at any size. Variation comes
 * from hsh, keyed by an index and a separate constant for each property.
 */
package com.calrelix.dragonburst.ui.components

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

internal class StageCache(val w: Float, val h: Float) {
    /**
     * With h = 600, dp = 2, so a 70-dp crack base is 140 pixels.
     */
    val dp = h / 300f
    val gy = h * 0.71f
    val crackX = w * 0.585f
    val crackY = gy + h * 0.085f

    // Cracks radiating from (crackX, crackY), each with one side branch.
    val cracks = Path().also { p ->
        for (i in 0 until 7) {
            val ang = i / 6f * (PI.toFloat() - 0.5f) + 0.25f + (hsh(i, 40) - 0.5f) * 0.35f
            var len = (70f + hsh(i, 41) * 170f) * dp
            // A negative sine points upward because y grows downward, so those cracks are cut to
            // 55%.
            if (sin(ang) < 0f) len *= 0.55f
            val seed = i * 37
            // The 0.40 factor on y flattens the fan into an ellipse.
            val main = jag(crackX + cos(ang) * 6f * dp, crackY + sin(ang) * 6f * dp * 0.40f,
                crackX + cos(ang) * len, crackY + sin(ang) * len * 0.40f,
                4, 0.13f, seed + 400)
            p.addPoly(main)
            val from = 6 + (hsh(i, 43) * 5).toInt()
            // main holds interleaved x,y pairs, so vertex from sits at index from * 2.
            val fx = main[from * 2]; val fy = main[from * 2 + 1]
            val brAng = ang + (if (hsh(i, 44) > 0.5f) 0.55f else -0.55f)
            val brLen = len * (0.25f + hsh(i, 46) * 0.2f)
            val br = jag(fx, fy, fx + cos(brAng) * brLen, fy + sin(brAng) * brLen * 0.40f,
                3, 0.15f, seed + 900)
            p.addPoly(br)
        }
    }

    val mesas = Path()
    val mesaRim = Path()

    // Mesa skyline along the ground line; the rim is drawn from the same points.
    init {
        // Corners one pixel below gy at both edges let close() seal the filled skyline.
        val n = buildList {
            add(0f); add(gy + 1f)
            var x = 0f; var i = 0
            while (x < w) {
                i++
                x += (14f + hsh(i, 30) * 40f) * dp
                val ph = (4f + hsh(i, 31).pow(2f) * 22f) * dp
                // Either a flat-topped mesa of width plat or a single peak at 60% of ph.
                if (hsh(i, 32) > 0.55f) {
                    val plat = (20f + hsh(i, 33) * 30f) * dp
                    add(x); add(gy - ph)
                    add(x + plat); add(gy - ph * (0.9f + hsh(i, 34) * 0.1f))
                    x += plat
                } else {
                    add(x); add(gy - ph * 0.6f)
                }
            }
            add(w); add(gy + 1f)
        }.toFloatArray()
        mesas.addPoly(n); mesas.close()
        mesaRim.addPoly(n, 1, n.size / 2 - 1)
    }

    val pA = Path(); val pB = Path(); val pC = Path()
    val arcLav = Path(); val arcGold = Path(); val arcCore = Path()
    val rocks: List<Rock> = List(16) { i ->
        val k = 4 + (hsh(i, 50) * 3).toInt()
        val squ = 0.6f + hsh(i, 59) * 0.4f
        val pts = FloatArray(k * 2)
        for (j in 0 until k) {
            val ang = (j + (hsh(i * 9 + j, 51) - 0.5f) * 0.15f * 2f) / k * PI.toFloat() * 2f
            val rr = 0.45f + hsh(i * 9 + j, 52) * 0.55f
            pts[j * 2] = cos(ang) * rr; pts[j * 2 + 1] = sin(ang) * rr * squ
        }
        val depth = hsh(i, 53); val x0 = 0.10f + hsh(i, 54) * 0.87f
        // Rocks right of 0.42 of the width get top 0.06, and the rest get 0.42.
        Rock(pts, depth, x0, top = if (x0 > 0.42f) 0.06f else 0.42f,
            size = (5f + 19f * depth * depth) * dp, rises = if (depth > 0.45f) 1 else 2,
            ph = hsh(i, 55), spin = (hsh(i, 56) - 0.5f) * 2.2f,
            a0 = hsh(i, 57) * PI.toFloat() * 2f, sway = hsh(i, 58) * PI.toFloat() * 2f)
    }
}
