/*
 * Paints an animated, layered scene behind any content: sky, rays, mesas, cracked ground, two
 * noisy beams meeting a pulsing sun, lightning, cinders, embers and rising rocks. BurstStage
 * supplies a 0..1 time value that loops every twelve seconds, or stays fixed when animations are
 * off, together with a StageCache built once per size. drawStage reads both each frame and paints
 * back to front, calling beam twice and drawRocks twice. Randomness comes from hsh, a pure hash,
 * so every frame at the same t draws the same picture, and many motions use whole-number cycles
 * per loop so t = 1 matches t = 0. gradientText is a separate modifier that fills drawn content
 * with a brush.
 */
package com.calrelix.dragonburst.ui.components

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import com.calrelix.dragonburst.ui.theme.DfColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

private const val LOOP_MS = 12000
/**
 * Must equal LOOP_MS / 1000. drawStage multiplies t by it to get elapsed seconds, which the
 * god-ray and lightning step clocks count in.
 */
private const val LOOP_S = 12f
// Frame drawn when system animations are turned off.
private const val STILL_T = 0.3f
/**
 * One full turn in radians. Multiplying the 0..1 loop time by it gives a phase, so sin(k * t *
 * TAU) with a whole k repeats exactly k times per loop.
 */
private const val TAU = 6.2831855f
/**
 * Additive blending, the default for glow and most strokes here, so overlapping light adds up
 * instead of covering what lies beneath.
 */
private val Plus = BlendMode.Plus

// Stage palette.
private val VioletHot = Color(0xFFC9B6FF)
private val GoldHot = Color(0xFFFFF1B8)
private val GoldBeam = Color(0xFFFFB02E)
private val White = Color.White
private val Dust = Color(0xFFB0704A)
private val Flare = Color(0xFFFFE9C0)
private val CoreCream = Color(0xFFFFF2CC)
private val HaloCream = Color(0xFFFFF4DA)
/**
 * Stops of the rock gradient in drawRocks, running from the sun-facing side (RockLit) to the far
 * side (RockDark).
 */
private val RockLit = Color(0xFF6A3E30)
private val RockMid = Color(0xFF2A1820)
private val RockDark = Color(0xFF07050A)
private val ScrimInk = Color(0xFF05020A)

/**
 * Animated background stage; [content] is drawn on top of it inside a [Box].
 *
 * A single looping clock (InfiniteTransition, 0..1 over LOOP_MS) drives every
 * moving feature. When system animations are turned off, the same scene is
 * drawn frozen at STILL_T.
 */
@Composable
fun BurstStage(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit = {}) {
    val context = LocalContext.current
    // An animator duration scale of 0 means animations are off; read once.
    val animated = remember {
        // With a default, getFloat returns 1f when the setting is absent, which counts as
        // animated. Only a scale of 0 or below freezes the scene.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    }
    // Both branches yield a State so the draw callback reads the value at draw time. Because
    // animated is remembered and never changes, the same branch runs on each recomposition, which
    // keeps the conditional remember calls in a stable order.
    val time: State<Float> = if (animated) {
        val transition = rememberInfiniteTransition(label = "stage")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(LOOP_MS, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "time",
        )
    } else {
        // This state is never written, so every draw uses STILL_T.
        remember { mutableFloatStateOf(STILL_T) }
    }

    Box(modifier) {
        // The StageCache is rebuilt only when the size changes.
        Spacer(
            Modifier
                .fillMaxSize()
                .drawWithCache {
                    val cache = StageCache(size.width, size.height)
                    // time.value is read inside the draw callback rather than in composition or in
                    // the cache block. Each animation tick therefore only invalidates drawing:
                    // there is no recomposition and no new StageCache per frame.
                    onDrawBehind { drawStage(time.value, cache) }
                },
        )
        // Called after the Spacer, so content sits over the full-size scene.
        content()
    }
}

/**
 * Clamps so that scaled alphas, such as 0.55f * pulse with pulse up to 1.27, always end up in
 * 0..1.
 */
private fun withAlpha(color: Color, alpha: Float): Color = color.copy(alpha = alpha.coerceIn(0f, 1f))

/**
 * Returns the same value in 0..1 for the same (i, k), so any layout picked from it stays stable
 * across frames until the caller changes i or k. floor keeps the fraction non-negative: v = -2.3
 * gives -2.3 - (-3) = 0.7.
 */
internal fun hsh(i: Int, k: Int): Float {
    val v = sin(i * 12.9898 + k * 78.233) * 43758.5453
    return (v - floor(v)).toFloat()
}

/**
 * Fractional part, in 0..1 even for negative input: fract(2.75) = 0.75 and fract(-0.25) = 0.75.
 * Callers use it to wrap phases so motions restart.
 */
private fun fract(x: Float) = x - floor(x)
/**
 * Smoothstep: 0 at or below e0, 1 at or above e1, and an S-curve between them. Halfway, t = 0.5
 * gives 0.25 * 2 = 0.5.
 */
private fun smooth(e0: Float, e1: Float, x: Float): Float {
    val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}
/**
 * Three sine waves along xd that travel over time. Their weights, 0.5 + 0.3 + 0.2, keep the result
 * in -1..1. Time enters as whole multiples (22, 37, 61) of t * TAU, so t = 1 matches t = 0. ph
 * shifts every wave, so different seeds give different edges.
 */
private fun noise1(xd: Float, t: Float, ph: Float): Float {
    val f = t * TAU
    return sin(0.055f * xd - 22f * f + ph) * 0.5f +
        sin(0.13f * xd - 37f * f + 1.7f + 2f * ph) * 0.3f +
        sin(0.29f * xd - 61f * f + 0.5f + 3f * ph) * 0.2f
}

// Midpoint displacement.
internal fun jag(ax: Float, ay: Float, bx: Float, by: Float, levels: Int, rough: Float, seed: Int): FloatArray {
    // Starts as one segment. Each level splits every segment at its midpoint, so n points become
    // 2n - 1. With levels = 4 that runs 2 → 3 → 5 → 9 → 17 points (34 floats). The endpoints never
    // move.
    var pts = floatArrayOf(ax, ay, bx, by)
    for (l in 0 until levels) {
        val n = pts.size / 2
        val next = FloatArray((n * 2 - 1) * 2)
        next[0] = pts[0]; next[1] = pts[1]
        var wi = 2
        for (i in 0 until n - 1) {
            val ix = pts[i * 2]; val iy = pts[i * 2 + 1]
            val jx = pts[i * 2 + 2]; val jy = pts[i * 2 + 3]
            val mx = (ix + jx) / 2f; val my = (iy + jy) / 2f
            // The offset lies in [-rough, rough) and is seeded by level and segment, so one seed
            // always gives the same bolt.
            val off = (hsh(seed + l * 17 + i, 60) - 0.5f) * 2f * rough
            // Pushes the midpoint along the perpendicular (-(jy - iy), jx - ix). That vector is as
            // long as the segment, so the push shrinks as segments halve: a 40 px segment with off
            // = 0.1 moves 4 px.
            next[wi++] = mx - (jy - iy) * off
            next[wi++] = my + (jx - ix) * off
            next[wi++] = jx; next[wi++] = jy
        }
        pts = next
    }
    return pts
}

/**
 * from and to count points, not floats, and to is exclusive. Each call starts with moveTo, so
 * polylines added to one Path stay separate subpaths.
 */
internal fun Path.addPoly(pts: FloatArray, from: Int = 0, to: Int = pts.size / 2) {
    moveTo(pts[from * 2], pts[from * 2 + 1])
    for (i in (from + 1) until to) lineTo(pts[i * 2], pts[i * 2 + 1])
}

// ─── Drawing ──────────────────────────────────────────────────────────────

private fun DrawScope.glow(
    cx: Float, cy: Float, r: Float,
    vararg stops: Pair<Float, Color>,
    sy: Float = 1f, blend: BlendMode = Plus,
) {
    // Fills a circle of radius r with a radial gradient built from stops. Because stops is a
    // vararg, sy and blend must be passed by name.
    val center = Offset(cx, cy)
    val shader = Brush.radialGradient(*stops, center = center, radius = r)
    if (sy == 1f) {
        drawCircle(shader, radius = r, center = center, blendMode = blend)
    } else {
        // Scales y around the circle's own center, making an ellipse: sy = 0.17 gives a glow 2r
        // wide and 0.34r tall.
        withTransform({ scale(1f, sy, center) }) {
            drawCircle(shader, radius = r, center = center, blendMode = blend)
        }
    }
}

/**
 * Layers are painted in order, so later ones sit on top. Far rocks come before the halo, beams and
 * sun, near rocks after the cinders and embers, and the vignette and veil darken everything last.
 */
private fun DrawScope.drawStage(t: Float, c: StageCache) {
    val w = c.w; val h = c.h; val dp = c.dp; val groundY = c.gy

    val phase = t * TAU
    // The weights sum to 1, so wobble stays in -1..1. With w = 1000 the sun drifts between x = 555
    // and 615.
    val wobble = sin(3f * phase) * 0.55f + sin(7f * phase + 1.3f) * 0.3f + sin(13f * phase + 0.4f) * 0.15f
    val sunX = w * (0.585f + 0.03f * wobble)
    val sunY = h * (0.455f + 0.012f * sin(5f * phase))
    val sun = Offset(sunX, sunY)
    // Four bursts per loop, one every 3 s, with cycle ramping 0..1 during each. flash is 1 at the
    // start of a burst and about 0.011 halfway through (exp(-4.5)).
    val cycle = fract(4f * t)
    val flash = exp(-cycle * 9f)
    // breath completes 24 cycles per loop, one every 0.5 s. pulse ranges from 0.8 to 1.27.
    val breath = 0.5f + 0.5f * sin(24f * phase)
    val pulse = 0.8f + 0.12f * breath + 0.35f * flash

    // Sky + low lava glow.
    drawRect(Brush.verticalGradient(
        0f to Color(0xFF06030C), 0.45f to Color(0xFF110820),
        0.71f to Color(0xFF1E0F22), 1f to Color(0xFF06030A),
        startY = 0f, endY = h,
    ))
    glow(sunX - w * 0.28f, sunY, w * 0.62f, 0f to withAlpha(DfColors.Royal, 0.45f), 1f to withAlpha(DfColors.Royal, 0f))
    glow(sunX + w * 0.25f, sunY, w * 0.5f, 0f to withAlpha(DfColors.OrangeDeep, 0.30f), 1f to withAlpha(DfColors.OrangeDeep, 0f))

    // God rays.
    val tw = t * LOOP_S
    // Steps 8 times per second, 96 per loop, and rays re-roll at each step. Every one of the 30
    // rays is jittered inside its 1/30 slot, and roughly 30% are skipped. Each ray starts 0.28h to
    // 0.48h from the sun and ends w away.
    val tick = (8f * tw).toInt()
    // Cleared first because the same Path is filled again later this frame by beam and by the core
    // rim.
    c.pA.reset()
    for (i in 0 until 30) {
        val a = (i + hsh(i, tick % 97 + 3)) / 30f * TAU
        val deg = (a * 180f / PI.toFloat()) % 360f
        if (deg > 190f && deg < 250f) continue // no rays between 190° and 250°
        if (hsh(i, tick % 89 + 5) < 0.30f) continue
        val r0 = h * (0.28f + hsh(i, tick % 83 + 7) * 0.20f)
        c.pA.moveTo(sunX + cos(a) * r0, sunY + sin(a) * r0)
        c.pA.lineTo(sunX + cos(a) * w, sunY + sin(a) * w)
    }
    drawPath(
        c.pA,
        Brush.radialGradient(
            0f to withAlpha(White, 0f), 0.3f to withAlpha(Flare, 0.16f), 1f to withAlpha(Flare, 0f),
            center = sun, radius = w * 0.8f,
        ),
        style = Stroke(1.2f * dp), blendMode = Plus,
    )

    // Distant mesas + rim light toward the sun.
    drawPath(
        c.mesas,
        Brush.verticalGradient(0f to Color(0xFF2A1424), 1f to Color(0xFF120A14), startY = groundY - 30f * dp, endY = groundY),
    )
    // The gradient is centered on the sun, so rim light is brightest on the mesa edges nearest it.
    drawPath(
        c.mesaRim,
        Brush.radialGradient(
            0f to withAlpha(DfColors.Ember, 0.55f * pulse),
            1f to withAlpha(DfColors.Ember, 0.05f),
            center = sun, radius = w * 0.45f,
        ),
        style = Stroke(1.2f * dp, join = StrokeJoin.Round), blendMode = Plus,
    )

    // Ground.
    drawRect(
        Brush.verticalGradient(
            0f to Color(0xFF1C0E18), 0.25f to Color(0xFF0C0710), 1f to Color(0xFF040306),
            startY = groundY, endY = h,
        ),
        topLeft = Offset(0f, groundY), size = Size(w, h - groundY),
    )

    // Lava light on the ground.
    drawRect(
        Brush.verticalGradient(
            0f to withAlpha(DfColors.Ember, 0f),
            0.45f to withAlpha(DfColors.Ember, 0.22f * pulse),
            1f to withAlpha(DfColors.Ember, 0f),
            startY = groundY - 5f * dp, endY = groundY + 7f * dp,
        ),
        topLeft = Offset(0f, groundY - 5f * dp), size = Size(w, 12f * dp), blendMode = Plus,
    )

    // Breach mouth glow.
    val mouthX = c.crackX + (sunX - w * 0.585f) * 0.6f
    val mouthY = c.crackY
    // The crack gradients stay centered on the unshifted crack point. mouthX follows 60% of the
    // sun's sideways drift (sunX - 0.585w).
    val mouth = Offset(c.crackX, mouthY)
    glow(mouthX, mouthY, w * 0.5f,
        0f to withAlpha(DfColors.Gold, 0.35f * pulse),
        0.3f to withAlpha(DfColors.Ember, 0.16f * pulse),
        1f to withAlpha(DfColors.Ember, 0f), sy = 0.17f)

    // The same crack path is stroked twice: a 4 dp ember stroke as soft glow, then a 1.2 dp stroke
    // that is near-white at the mouth.
    drawPath(
        c.cracks,
        Brush.radialGradient(
            0f to withAlpha(DfColors.Ember, 0.45f * pulse),
            0.45f to withAlpha(DfColors.OrangeDeep, 0.18f * pulse),
            1f to withAlpha(DfColors.OrangeDeep, 0f), center = mouth, radius = w * 0.30f,
        ),
        style = Stroke(4f * dp, join = StrokeJoin.Round), blendMode = Plus,
    )
    drawPath(
        c.cracks,
        Brush.radialGradient(
            0f to withAlpha(White, 0.90f), 0.25f to withAlpha(DfColors.Gold, 0.50f * pulse),
            0.65f to withAlpha(DfColors.Ember, 0.15f), 1f to withAlpha(DfColors.Ember, 0f),
            center = mouth, radius = w * 0.28f,
        ),
        style = Stroke(1.2f * dp, join = StrokeJoin.Round), blendMode = Plus,
    )

    // Shockwaves (toward the viewer).
    val f = 1f - cycle
    // f runs from 1 to 0 over each burst. 1 - f^2.4 front-loads the growth: at f = 0.5 the ring
    // has covered about 81% of its 0.75w travel. Alpha 0.13 * f^1.5 fades to 0.
    val rr = 30f * dp + w * 0.75f * (1f - f.pow(2.4f))
    val mouthCenter = Offset(mouthX, mouthY)
    withTransform({ scale(1f, 0.15f, mouthCenter) }) {
        drawCircle(withAlpha(DfColors.Ember, 0.13f * f.pow(1.5f)), radius = rr, center = mouthCenter, style = Stroke(14f * dp), blendMode = Plus)
    }

    // Dust puffs.
    for (i in 0 until 6) {
        // Puffs make 1 or 2 passes per loop depending on parity, with odd puffs drifting left of
        // the sun. Alpha sin(π·ph) is 0 at both ends of a pass, so the wrap from ph = 1 to 0 does
        // not pop.
        val sd = hsh(i, 70); val ph = fract(sd + (i % 2 + 1) * t); val side = if (i % 2 == 1) -1f else 1f
        val dx = sunX + side * (0.06f + ph * 0.42f) * w; val dy = groundY - 2f * dp
        val rad = (40f + ph * 70f) * dp
        val dAlpha = 0.16f * sin(PI.toFloat() * ph)
        glow(dx, dy, rad, 0f to withAlpha(Dust, dAlpha), 1f to withAlpha(Dust, 0f), sy = 0.35f)
    }

    // near = false draws only rocks with depth ≤ 0.7, behind the halo, beams and sun.
    drawRocks(t, c, sunX, sunY, false)

    // Halo around the sun (additive).
    glow(sunX, sunY, h * (0.62f + 0.04f * breath + 0.18f * flash),
        0f to withAlpha(HaloCream, 0.50f), 0.22f to withAlpha(DfColors.Gold, 0.22f),
        0.50f to withAlpha(DfColors.Ember, 0.08f), 1f to withAlpha(DfColors.Ember, 0f))

    // Two streams merging at the sun.
    beam(cache = c, sx = dp * -30f, sy = h * 0.585f, ex = sunX, ey = sunY, t = t,
        hot = VioletHot, glowCol = DfColors.Lavender, deep = DfColors.Royal,
        strength = 1f + wobble * 0.08f, pulse = breath, seed = 1)
    // Enters 30 dp past the right edge. Its strength and pulse mirror the first beam's (-wobble, 1
    // - breath), so as one swells the other thins.
    beam(cache = c, sx = w + dp * 30f, sy = h * 0.335f, ex = sunX, ey = sunY, t = t,
        hot = GoldHot, glowCol = GoldBeam, deep = DfColors.OrangeDeep,
        strength = 1f - wobble * 0.08f, pulse = 1f - breath, seed = 2)

    // Expanding shock ring.
    f.let { ff ->
        val r2 = 30f * dp + w * 0.62f * (1f - ff.pow(2.5f))
        val a = ff.pow(1.6f) * 0.30f
        // Stops stay clear up to an inner radius, peak at r2, then fade within 2 dp. The band
        // thickens from 10 dp to 50 dp over a burst. At cycle 0, r2 = 30 dp, so the inner stop is
        // 20/32 = 0.625 and the peak is 30/32 ≈ 0.94. max keeps the inner stop above the 0 stop.
        glow(sunX, sunY, r2 + 2f * dp,
            0f to withAlpha(GoldHot, 0f),
            max(0.001f, (r2 - (cycle * 40f + 10f) * dp) / (r2 + 2f * dp)) to withAlpha(GoldHot, 0f),
            r2 / (r2 + 2f * dp) to withAlpha(GoldHot, a), 1f to withAlpha(GoldHot, 0f))
    }

    // Sun itself: lavender and gold lobes + cream core (breathing).
    val core = 30f * dp * (1f + 0.08f * breath + 0.35f * flash)
    // A flash widens the core by up to 43% (1 + 0.08 + 0.35). The lobes sit 0.55 core to each
    // side, lavender toward the beam entering from the left and gold toward the one from the
    // right.
    val off = core * 0.55f
    glow(sunX - off, sunY, core * 2.3f, 0f to withAlpha(DfColors.Lavender, 0.55f), 0.45f to withAlpha(DfColors.Lavender, 0.18f), 1f to withAlpha(DfColors.Lavender, 0f))
    glow(sunX + off, sunY, core * 2.3f, 0f to withAlpha(DfColors.Gold, 0.55f), 0.45f to withAlpha(DfColors.Gold, 0.18f), 1f to withAlpha(DfColors.Gold, 0f))
    // Solid white out to 55% of the radius, then cream and gold fade out, giving a hard disc over
    // the lobes.
    glow(sunX, sunY, core * 1.15f,
        0f to White, 0.55f to White, 0.78f to withAlpha(CoreCream, 0.85f),
        0.92f to withAlpha(DfColors.Gold, 0.35f), 1f to withAlpha(DfColors.Gold, 0f))

    // Wobbling rim around the core.
    val mp = c.pA; mp.reset()
    // A closed 36-point outline whose radius varies by 5- and 9-lobed waves, at most ±12%. The
    // whole time multiples 19 and 31 keep it looping.
    for (i in 0 until 36) {
        val ang = i / 36f * TAU
        val rim = core * (1f + sin(5f * ang + 19f * phase) * 0.07f + sin(9f * ang - 31f * phase) * 0.05f)
        if (i == 0) mp.moveTo(sunX + cos(ang) * rim, sunY + sin(ang) * rim) else mp.lineTo(sunX + cos(ang) * rim, sunY + sin(ang) * rim)
    }
    mp.close()
    // A wide faint gold stroke, then a thin white one, over the same outline.
    drawPath(mp, withAlpha(DfColors.Gold, 0.22f), style = Stroke(7f * dp, join = StrokeJoin.Round), blendMode = Plus)
    drawPath(mp, withAlpha(White, 0.75f), style = Stroke(1.6f * dp, join = StrokeJoin.Round), blendMode = Plus)

    // Lightning arcs; their layout changes on a stepped clock.
    val slot = (tw * 9f).toInt()
    // slot steps 9 times per second, 108 per loop, and slot % 108 makes the seeds repeat with the
    // loop. Each of the 6 arcs is skipped when its first hash is below 0.30.
    c.arcLav.reset(); c.arcGold.reset(); c.arcCore.reset()
    for (a in 0 until 6) {
        val seed = slot % 108 * 7 + a * 101
        if (hsh(seed, 1) < 0.30f) continue
        val ang0 = hsh(seed, 2) * TAU
        val len = (22f + hsh(seed, 3) * 48f) * dp
        val ang1 = ang0 + (hsh(seed, 4) - 0.5f) * 0.9f
        // An arc starts inside the disc at 0.85 core and ends 22 to 70 dp past its edge, bent up
        // to ±0.45 rad.
        val p0x = sunX + cos(ang0) * core * 0.85f; val p0y = sunY + sin(ang0) * core * 0.85f
        val p3x = sunX + cos(ang1) * (core + len); val p3y = sunY + sin(ang1) * (core + len)
        val prim = jag(p0x, p0y, p3x, p3y, 4, 0.22f, seed)
        // prim has 17 points. Point 6 (floats 12 and 13) is where a 9-point branch forks off at
        // ±0.7 rad with 40% of the length.
        val p2x = prim[12]; val p2y = prim[13]
        val ang2 = ang1 + (if (hsh(seed, 5) > 0.5f) 0.7f else -0.7f)
        val br = jag(p2x, p2y, p2x + cos(ang2) * len * 0.4f, p2y + sin(ang2) * len * 0.4f, 3, 0.25f, seed + 50)
        // Arcs ending left of the sun (cos < 0) glow lavender and those on the right glow gold.
        // Every arc also goes into arcCore for the white stroke drawn over both.
        val target = if (cos(ang1) < 0f) c.arcLav else c.arcGold
        target.addPoly(prim)
        target.addPoly(br)
        c.arcCore.addPoly(prim); c.arcCore.addPoly(br)
    }
    drawPath(c.arcLav, withAlpha(DfColors.Lavender, 0.30f), style = Stroke(4f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round), blendMode = Plus)
    drawPath(c.arcGold, withAlpha(DfColors.Gold, 0.30f), style = Stroke(4f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round), blendMode = Plus)
    drawPath(c.arcCore, withAlpha(White, 0.90f), style = Stroke(1.0f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round), blendMode = Plus)

    // Cross light (additive lines).
    drawLine(
        Brush.linearGradient(0f to withAlpha(White,0f), 0.5f to withAlpha(White,0.7f), 1f to withAlpha(White,0f), start = Offset(sunX-w*0.48f, sunY), end = Offset(sunX+w*0.48f, sunY)),
        Offset(sunX-w*0.48f, sunY), Offset(sunX+w*0.48f, sunY), 2f*dp, blendMode = Plus)
    // The horizontal pair spans ±0.48w: a thin white line, then this wide faint gold one. A thin
    // white vertical spans ±0.22h. Every gradient is clear at both ends.
    drawLine(
        Brush.linearGradient(0f to withAlpha(DfColors.Gold,0f), 0.5f to withAlpha(DfColors.Gold,0.20f), 1f to withAlpha(DfColors.Gold,0f), start = Offset(sunX-w*0.48f, sunY), end = Offset(sunX+w*0.48f, sunY)),
        Offset(sunX-w*0.48f, sunY), Offset(sunX+w*0.48f, sunY), 9f*dp, blendMode = Plus)
    drawLine(
        Brush.linearGradient(0f to withAlpha(White,0f), 0.5f to withAlpha(White,0.5f), 1f to withAlpha(White,0f), start = Offset(sunX, sunY-h*0.22f), end = Offset(sunX, sunY+h*0.22f)),
        Offset(sunX, sunY-h*0.22f), Offset(sunX, sunY+h*0.22f), 1.5f*dp, blendMode = Plus)

    // Cinder rain.
    val drop = 160f * dp
    for (i in 0 until 40) {
        // Each cinder flies ri = 10..17 times per loop, and tn is its progress through the current
        // flight.
        val ri = (hsh(i, 80) * 8f).toInt() + 10
        // % binds before +, so te = i * 13 + (flight count % ri). The count reaches ri at t = 1
        // and wraps to 0, so the sequence loops. Each flight draws its angle and length from
        // hsh(te, …).
        val te = i * 13 + floor(hsh(i, 81) + ri * t).toInt() % ri
        val tn = fract(hsh(i, 81) + ri * t)
        val ang = hsh(te, 82) * TAU; val L = (90f + hsh(te, 83) * 230f) * dp
        // Moves outward from the core edge by L·tn and falls by drop·tn², tracing a parabola.
        val sx0 = sunX + cos(ang) * (core + L * tn); val sy0 = sunY + sin(ang) * (core + L * tn) + drop * tn * tn
        // The trail points back along the current velocity (L·cos, L·sin + 2·drop·tn) scaled by
        // asp, so streaks tilt down as cinders fall. A 200 dp flight at tn = 0 leaves a straight 9
        // dp trail.
        val asp = 0.045f; val dx = L * cos(ang); val dy = L * sin(ang)
        // White for the first quarter of a flight, then gold right of the sun and violet left of
        // it. Alpha fades by (1 - tn)^1.3, and the width shrinks from 2.2 to 0.6 dp.
        val cc = if (tn < 0.25f) White else if (cos(ang) > 0f) DfColors.Gold else VioletHot
        drawLine(
            withAlpha(cc, (1f - tn).pow(1.3f)),
            Offset(sx0 - dx * asp, sy0 - (dy + drop * 2f * tn) * asp),
            Offset(sx0, sy0),
            strokeWidth = (0.6f + 1.6f * (1f - tn)) * dp, cap = StrokeCap.Round, blendMode = Plus,
        )
    }

    // Embers.
    for (i in 0 until 24) {
        // Embers rise 1 to 3 times per loop, from 10 dp below the ground line to 0.75h above it.
        // They sway ±10 dp twice per rise and fade in and out with sin(π·tn).
        val te = (hsh(i, 90) * 3f).toInt() + 1
        val tn = fract(hsh(i, 91) + te * t)
        val ex = (0.25f + hsh(i, 92) * 0.72f) * w + sin(tn * TAU * 2f + hsh(i, 93) * TAU) * 10f * dp
        val ey = groundY + 10f * dp - tn * h * 0.75f
        val ea = sin(PI.toFloat() * tn) * 0.85f
        val eSize = (0.8f + hsh(i, 94) * 1.4f) * dp
        val ec = if (hsh(i, 95) > 0.4f) DfColors.Ember else DfColors.Gold
        glow(ex, ey, eSize * 3f, 0f to withAlpha(ec, ea), 0.3f to withAlpha(ec, ea * 0.55f), 1f to withAlpha(ec, 0f))
    }

    // near = true draws rocks with depth > 0.7, in front of the sun, beams and particles.
    drawRocks(t, c, sunX, sunY, true)

    // Vignette, squashed vertically around its center.
    val vignetteCenter = Offset(w * 0.55f, h * 0.45f)
    // The rect is drawn taller in unscaled space so the 0.62 scale maps it onto 0..h. Its top, cy
    // - cy/0.62, lands at y = 0, and its bottom, top + h/0.62, lands at h.
    withTransform({ scale(1f, 0.62f, vignetteCenter) }) {
        drawRect(
            Brush.radialGradient(
                0f to withAlpha(Color.Black, 0f), 0.6f to withAlpha(Color.Black, 0f),
                1f to withAlpha(Color.Black, 0.55f), center = vignetteCenter, radius = w * 0.62f,
            ),
            topLeft = Offset(0f, vignetteCenter.y - vignetteCenter.y / 0.62f), size = Size(w, h / 0.62f),
        )
    }
    // Dark veil over the top-left corner, drawn with SrcOver so it darkens.
    glow(w * 0.12f, h * 0.10f, w * 0.42f,
        0f to withAlpha(ScrimInk, 0.55f), 1f to withAlpha(ScrimInk, 0f),
        sy = 0.55f, blend = BlendMode.SrcOver)
}

// ─── Beams ────────────────────────────────────────────────────────────────

private fun DrawScope.beam(
    cache: StageCache, sx: Float, sy: Float, ex: Float, ey: Float, t: Float,
    hot: Color, glowCol: Color, deep: Color, strength: Float, pulse: Float, seed: Int,
) {
    // Draws one beam from (sx, sy) to (ex, ey) as additive layers: a wide body, a bright sheet,
    // drifting seams and streaks, and a white core ribbon. Every layer is offset along the unit
    // normal (nx, ny).
    val dp = cache.dp
    var dx = ex - sx; var dy = ey - sy
    val len = hypot(dx, dy)
    dx /= len; dy /= len
    val nx = -dy; val ny = dx // perpendicular
    // pulse adds up to 7% to the width.
    val amp = strength * (1f + pulse * 0.07f)
    val step = 10f * dp
    val midX = sx + dx * len * 0.5f; val midY = sy + dy * len * 0.5f

    // Body: a broad noisy band with deep-colored edges.
    val n = (len / step).toInt() + 2
    // There are n = len / step + 2 samples, and xAt clamps to len, so the last sample lands
    // exactly on the end point. For example, len = 305 and step = 10 give n = 32, with xAt(30) =
    // 300 and xAt(31) = 305.
    fun xAt(i: Int) = min(len, i * step)
    // Widens the beam by up to 55% over its final 70 dp, where it meets the sun.
    fun flare(x: Float): Float {
        val region = smooth(len - 70f * dp, len, x)
        return 1f + 0.55f * region
    }
    val amp1 = 46f * dp * amp
    // Noisy band around the beam axis: top edge forward, bottom edge back.
    fun band(amp1p: Float, amp2: Float, noiseSeedA: Float, noiseSeedB: Float, into: Path) {
        // Traces the upper edge forward and the lower edge back, each with its own noise seed so
        // they wobble independently, then closes them into one fillable shape.
        into.reset()
        for (i in 0 until n) {
            val x = xAt(i)
            val yv = -(flare(x) * amp1p + noise1(x / dp, t, noiseSeedA) * amp2)
            val px = sx + dx * x + nx * yv; val py = sy + dy * x + ny * yv
            if (i == 0) into.moveTo(px, py) else into.lineTo(px, py)
        }
        for (i in n - 1 downTo 0) {
            val x = xAt(i)
            val yv = flare(x) * amp1p + noise1(x / dp, t, noiseSeedB) * amp2
            into.lineTo(sx + dx * x + nx * yv, sy + dy * x + ny * yv)
        }
        into.close()
    }
    // cache.pA holds the body and is refilled for the sheet below, so each drawPath must come
    // before the next band call into that path.
    band(amp1, 9f * dp, seed.toFloat(), seed + 2.1f, cache.pA)
    // A gradient across the beam, centered on its midpoint. half is the distance from the center
    // to each end stop.
    fun perpStops(half: Float, vararg colors: Pair<Float, Color>) = Brush.linearGradient(
        *colors, start = Offset(midX - nx * half, midY - ny * half),
        end = Offset(midX + nx * half, midY + ny * half),
    )
    drawPath(cache.pA, perpStops(amp1 * 1.35f,
        0f to withAlpha(deep, 0f), 0.18f to withAlpha(deep, 0.22f), 0.38f to withAlpha(glowCol, 0.30f),
        0.5f to withAlpha(glowCol, 0.38f), 0.62f to withAlpha(glowCol, 0.30f),
        0.82f to withAlpha(deep, 0.22f), 1f to withAlpha(deep, 0f),
    ), blendMode = Plus)

    // Inner bright sheet.
    val sheetAmp = 20f * dp * amp
    band(sheetAmp, 3.5f * dp, seed + 1f, seed + 3.1f, cache.pA)
    drawPath(cache.pA, perpStops(1.15f * sheetAmp,
        0f to withAlpha(glowCol, 0.15f), 0.10f to withAlpha(glowCol, 0.65f),
        0.30f to withAlpha(glowCol, 0.55f), 0.50f to withAlpha(hot, 0.65f),
        0.70f to withAlpha(glowCol, 0.55f), 0.90f to withAlpha(glowCol, 0.65f),
        1f to withAlpha(glowCol, 0.15f),
    ), blendMode = Plus)

    // Drifting light seams.
    val waveK = TAU / (150f * dp)
    // Two sine lines shifted by π (k = 0, 1) weave across the sheet with a 150 dp wavelength and
    // move 18 cycles per loop. i == 0 starts each line as its own subpath.
    val seamStep = dp * 5f
    cache.pB.reset()
    for (k in 0..1) for (i in 0..(len / seamStep).toInt() + 1) {
        val x = min(len, i * seamStep)
        val yv = 1.25f * sheetAmp * flare(x) * sin(x * waveK - t * TAU * 18f + k * PI.toFloat())
        val px = sx + dx * x + nx * yv; val py = sy + dy * x + ny * yv
        if (i == 0) cache.pB.moveTo(px, py) else cache.pB.lineTo(px, py)
    }
    drawPath(cache.pB, withAlpha(hot, 0.12f), style = Stroke(seamStep, join = StrokeJoin.Round), blendMode = Plus)

    // Wake: fast streaks riding the flow.
    for (k in 0 until 12) {
        // kid depends on the beam's seed, so the two beams get different streaks. Each streak
        // keeps a fixed offset within ±0.8 sheetAmp, is 24 to 74 dp long and passes 5 to 9 times
        // per loop.
        val kid = seed * 31 + k
        val yOff = (hsh(kid, 1) - 0.5f) * 1.6f * sheetAmp
        val lk = (24f + hsh(kid, 2) * 50f) * dp
        // along runs from -lk to len, so a streak slides in at the start and out through the end.
        // a0 and a1 clip it to the beam.
        val along = fract(hsh(kid, 4) + ((hsh(kid, 3) * 5f).toInt() + 5) * t) * (len + lk) - lk
        if (along + lk <= 0f) continue
        val a0 = max(0f, along); val a1 = min(len, along + lk)
        val x0 = sx + dx * a0 + nx * yOff; val y0 = sy + dy * a0 + ny * yOff
        val x1 = sx + dx * a1 + nx * yOff; val y1 = sy + dy * a1 + ny * yOff
        // Clear at the tail and bright at the head, which faces the end point.
        drawLine(
            Brush.linearGradient(0f to withAlpha(White, 0f), 1f to withAlpha(White, 0.85f),
                start = Offset(x0, y0), end = Offset(x1, y1)),
            Offset(x0, y0), Offset(x1, y1), 1.6f * dp, blendMode = Plus,
        )
    }

    // Near-white core ribbon.
    val coreAmp = dp * 6f * amp
    // The thinnest band, drawn last so its white center lies over every other beam layer.
    band(coreAmp, 1.2f * dp, seed + 4f, seed + 6f, cache.pC)
    drawPath(cache.pC, perpStops(1.3f * coreAmp,
        0f to withAlpha(hot, 0f), 0.3f to withAlpha(White, 0.80f), 0.5f to White,
        0.7f to withAlpha(White, 0.80f), 1f to withAlpha(hot, 0f),
    ), blendMode = Plus)
}

// ─── Rocks ────────────────────────────────────────────────────────────────

private fun DrawScope.drawRocks(t: Float, c: StageCache, sunX: Float, sunY: Float, near: Boolean) {
    // Each rock rises from below the ground line to its top height during a flight, swaying and
    // turning. Its sun-facing side is lit from the sun's current position.
    val w = c.w; val h = c.h; val dp = c.dp; val groundY = c.gy
    val path = c.pB
    for (r in c.rocks) {
        // Across the two calls in drawStage, each rock is drawn exactly once per frame.
        if ((r.depth > 0.7f) != near) continue
        val tt = fract(r.ph + r.rises * t)
        // Fades in over the first 10% of a flight and out over the last 28%: tt = 0.05 gives e =
        // 0.5.
        val e = smooth(0f, 0.10f, tt) * (1f - smooth(0.72f, 1f, tt))
        if (e <= 0.01f) continue
        // Starts 0.01h to 0.11h below the ground line, deeper for greater depth, and rises
        // linearly to top * h.
        val riseTo = r.top * h; val sinkFrom = groundY + (0.01f + r.depth * 0.10f) * h
        val cy = sinkFrom - (sinkFrom - riseTo) * tt
        val cx = r.x * w + sin(TAU * tt + r.sway) * 6f * dp
        // Turns by spin quarter turns per flight.
        val a = r.a0 + r.spin * tt * TAU * 0.25f
        val cosA = cos(a); val sinA = sin(a)
        val S = r.size
        val cvx = sunX - cx; val cvy = sunY - cy
        // The 1e-6 keeps the division finite when a rock center lies on the sun.
        val cd = hypot(cvx, cvy) + 1e-6f
        val ux = cvx / cd; val uy = cvy / cd
        // Equals 0.12·S + 1.2 dp, so an S of 20 dp gives 3.6 dp.
        val lift = (0.12f * S / dp + 1.2f) * dp
        path.reset()
        val count = r.verts.size / 2
        for (i in 0 until count) {
            val vx = r.verts[i * 2]; val vy = r.verts[i * 2 + 1]
            val wx = cx + (vx * cosA - vy * sinA) * S + ux * lift
            val wy = cy + (vx * sinA + vy * cosA) * S + uy * lift
            if (i == 0) path.moveTo(wx, wy) else path.lineTo(wx, wy)
        }
        path.close()
        // Tinted silhouette shifted toward the sun, then the lit stone over it.
        drawPath(path, withAlpha(if (cx > sunX) DfColors.Gold else DfColors.Lavender,
            (0.5f * (1f - smooth(0f, 0.6f * w, cd)) + 0.45f) * e))
        // Shifting back by the lift leaves only the sun-facing sliver of the tinted copy visible.
        // The tint's alpha falls from 0.95 near the sun to 0.45 at 0.6w, then scales by e.
        path.translate(Offset(-ux * lift, -uy * lift))
        drawPath(path, Brush.linearGradient(
            0f to withAlpha(RockLit, e), 0.35f to withAlpha(RockMid, e), 1f to withAlpha(RockDark, e),
            start = Offset(cx + ux * S, cy + uy * S), end = Offset(cx - ux * S, cy - uy * S),
        ))
    }
}

/** Paints [brush] over the drawn content (SrcAtop in an offscreen layer). */
fun Modifier.gradientText(brush: Brush): Modifier =
    graphicsLayer(alpha = 0.99f).drawWithCache {
        // An alpha below 1 makes the layer render offscreen, so the SrcAtop rect sees only this
        // layer's pixels.
        onDrawWithContent {
            drawContent()
            // SrcAtop keeps the content's alpha, so glyph shapes and antialiasing stay as drawn
            // while the color comes from brush.
            drawRect(brush, blendMode = BlendMode.SrcAtop)
        }
    }
