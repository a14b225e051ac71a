/*
 * Draws a ControlLayout's visible elements as translucent touch controls and turns touches into
 * press, release, D-pad and stick callbacks on a Listener. A touch is matched to an element by
 * hit(), recorded in pointers, and then dispatched to pressButton, updateDpad or updateStick.
 * Those methods update pressed, dpadState and the stick fields, notify the listener and
 * invalidate. onDraw reads the same state to light pressed buttons, held D-pad arms and the knob.
 * In edit mode, touches go to onEditTouch instead, which selects elements and replaces layout with
 * moved copies. The fill, ring and text paints are shared by every draw helper, so each helper
 * sets colour, alpha and shader before drawing.
 */
package com.calrelix.dragonburst.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.calrelix.dragonburst.controls.ControlAction
import com.calrelix.dragonburst.controls.ControlElement
import com.calrelix.dragonburst.controls.ControlIcon
import com.calrelix.dragonburst.controls.ControlLayout
import com.calrelix.dragonburst.controls.ElementKind
import com.calrelix.dragonburst.controls.GameActions
import com.calrelix.dragonburst.controls.PadInput
import com.calrelix.dragonburst.data.ButtonBadge
import com.calrelix.dragonburst.data.ControlStyle
import com.calrelix.dragonburst.data.Directional
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * On-screen touch controls drawn from a [ControlLayout].  Buttons are multitouch
 * (sliding onto another button moves the press to it); the stick and D-pad are
 * hit by the closest normalized distance so they stay grabbable when elements sit
 * close together.  Face buttons render as Xbox letters or PlayStation shapes
 * depending on the style and badge.
 *
 * EDIT MODE: tap an element to select it (reported through [EditListener.onSelected]);
 * drag to move it.
 */
class TouchControlsView(context: Context) : View(context) {

    /**
     * Fired from touch handling. onPress and onRelease fire once per state change because the
     * pressed set guards them. onDpad fires whenever the held set changes, and with an empty set
     * on lift. onStick gets a vector inside the unit circle, and (0, 0) on lift.
     */
    interface Listener {
        fun onPress(element: ControlElement)
        fun onRelease(element: ControlElement)
        fun onDpad(element: ControlElement, inputs: Set<PadInput>)
        fun onStick(x: Float, y: Float)
    }

    /**
     * onSelected fires on every edit-mode down, with null when the touch misses every element.
     * onMoved fires once on up or cancel after a touch that began on an element, carrying the
     * whole updated layout.
     */
    interface EditListener {
        fun onMoved(layout: ControlLayout)
        fun onSelected(id: String?)
    }

    /**
     * The setter only redraws. pressed, pointers and dpadState are keyed by element id, so they
     * carry over to elements that keep the same id.
     */
    var layout: ControlLayout = GameActions.defaultLayout()
        set(value) { field = value; invalidate() }
    var style: ControlStyle = ControlStyle.DRAGON
        set(value) { field = value; invalidate() }            // visual theme
    var directional: Directional = Directional.DPAD
        set(value) { field = value; invalidate() }
    var badge: ButtonBadge = ButtonBadge.XBOX
        set(value) { field = value; invalidate() }            // button colour scheme
    /**
     * Clamped, so 1.5 becomes 1 and 0.05 becomes 0.1. alphaOf ignores it while editMode is on.
     */
    var globalOpacity = 0.75f
        set(value) { field = value.coerceIn(0.1f, 1f); invalidate() }
    /**
     * Read on every touch event and draw, but changing it does not invalidate.
     */
    var editMode = false            // true: select + move elements
    var selectedId: String? = null  // outlined in edit mode
        set(value) { field = value; invalidate() }
    var listener: Listener? = null
    var editListener: EditListener? = null
    var haptics = true

    /**
     * Pixels per dp, used for radii, stroke widths and badge sizes.
     */
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    /**
     * One mutated drawable per icon, so the colour filter and alpha set in drawButton stay off the
     * shared resource state. Every button with that icon reuses it, and each draw resets bounds,
     * filter and alpha.
     */
    private val icons = HashMap<ControlIcon, Drawable>()

    private fun icon(i: ControlIcon): Drawable =
        icons.getOrPut(i) { ContextCompat.getDrawable(context, i.drawable)!!.mutate() }

    // --- runtime state ---
    private val pressed = HashSet<String>()
    /**
     * Only touches that landed on an element get an entry here. Moves and lifts of other pointers
     * are ignored.
     */
    private val pointers = HashMap<Int, String>()       // pid -> element id owning it
    /**
     * -1 means no pointer owns the stick, and only one pointer can drive it at a time.
     */
    private var stickPointer = -1
    /**
     * Normalized knob offset with magnitude at most 1, written by updateStick and read by
     * drawStick.
     */
    private var stickDx = 0f; private var stickDy = 0f
    /**
     * Held directions per D-pad element id. A missing entry draws as nothing held.
     */
    private val dpadState = HashMap<String, Set<PadInput>>()
    /**
     * Offsets keep the grab point relative to the element centre, so the element does not jump to
     * the finger while dragged.
     */
    private var dragId: String? = null
    private var dragOffX = 0f; private var dragOffY = 0f

    private val gold = Color.parseColor("#FFD63C")
    private val orange = Color.parseColor("#FF8A1F")
    private val yellow = Color.parseColor("#FFE27A")
    private val glassEdge = Color.parseColor("#E8DEC4")

    init { isHapticFeedbackEnabled = true }

    /**
     * Positions are fractions of the view size: x = 0.25 in a 1080-pixel-wide view gives 270 px.
     * radius gives half of sizeDp in pixels, so 64 dp at density 3 is 96 px.
     */
    private fun cx(e: ControlElement) = e.x * width
    private fun cy(e: ControlElement) = e.y * height
    private fun radius(e: ControlElement) = e.sizeDp * density / 2f
    /**
     * Example: base 0.55, opacity 0.8 and global 0.75 give 255 × 0.33 = 84.15, so 84. In edit mode
     * the global factor is dropped, giving 112.
     */
    private fun alphaOf(e: ControlElement, base: Float): Int =
        (255 * base * e.opacity * if (editMode) 1f else globalOpacity).toInt().coerceIn(0, 255)
    /**
     * Hidden elements are neither drawn nor hit-tested. The stick and the D-pad are shown
     * according to directional, except that a map layout shows both.
     */
    private fun isShown(e: ControlElement): Boolean {
        if (!e.visible) return false
        return when (e.kind) {
            ElementKind.STICK -> layout.map || directional == Directional.STICK
            ElementKind.DPAD -> layout.map || directional == Directional.DPAD
            ElementKind.BUTTON -> true
        }
    }

    /**
     * Elements are drawn in list order, so later ones paint over earlier ones. The selection ring
     * follows its own element.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (e in layout.elements) {
            if (!isShown(e)) continue
            when (e.kind) {
                ElementKind.STICK -> drawStick(canvas, e)
                ElementKind.DPAD -> drawDpad(canvas, e)
                ElementKind.BUTTON -> drawButton(canvas, e)
            }
            if (editMode && e.id == selectedId) {
                ring.color = yellow; ring.alpha = 255
                ring.strokeWidth = 2.5f * density
                // The dash effect is cleared right after, because the ring paint is shared with
                // drawGlass and the PlayStation glyphs.
                ring.pathEffect = DashPathEffect(floatArrayOf(8f * density, 6f * density), 0f)
                canvas.drawCircle(cx(e), cy(e), radius(e) + 6f * density, ring)
                ring.pathEffect = null
            }
        }
    }

    /**
     * Non-null only for a Press with exactly one input. Sequences and multi-input presses give
     * null.
     */
    private fun mainInput(e: ControlElement): PadInput? = (e.action as? ControlAction.Press)?.inputs?.singleOrNull()
    private fun isFaceButton(e: ControlElement): Boolean =
        mainInput(e) in setOf(PadInput.A, PadInput.B, PadInput.X, PadInput.Y)

    /**
     * The base gradient is centred above the disc to give a highlight, and a pressed button gets a
     * warm overlay on top. Alpha is set after the shader because the paint alpha scales the
     * shader's colours.
     */
    private fun drawGlass(c: Canvas, e: ControlElement, x: Float, y: Float, r: Float, down: Boolean) {
        fill.shader = RadialGradient(x, y - 0.45f * r, r * 1.4f,
            intArrayOf(Color.argb(110, 150, 120, 214), Color.argb(70, 92, 52, 140), Color.argb(55, 22, 10, 38)),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        fill.alpha = alphaOf(e, 1f)
        c.drawCircle(x, y, r, fill)
        if (down) {
            fill.shader = RadialGradient(x, y, r,
                intArrayOf(Color.argb(170, 255, 201, 74), Color.argb(110, 255, 138, 31), Color.argb(0, 255, 138, 31)),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            fill.alpha = alphaOf(e, 1f)
            c.drawCircle(x, y, r, fill)
        }
        // The shader is cleared so later solid fills use fill.color. The rim is then inset by half
        // the stroke so it stays inside r.
        fill.shader = null
        ring.strokeWidth = 1.5f * density
        ring.color = if (down) yellow else glassEdge
        ring.alpha = alphaOf(e, if (down) 0.95f else 0.55f)
        c.drawCircle(x, y, r - ring.strokeWidth / 2, ring)
    }

    private fun drawButton(c: Canvas, e: ControlElement) {
        val x = cx(e); val y = cy(e); val r = radius(e)
        val down = e.id in pressed
        // Classic faces are used for every non-Dragon style, and for any style in a menu layout.
        val letterFace = style != ControlStyle.DRAGON || layout.menu
        val showLetter = letterFace && isFaceButton(e)
        // PlayStation glyphs are used for the PLAYSTATION style, or for DRAGON with the
        // PlayStation badge. The XBOX style never uses them.
        val ps = style == ControlStyle.PLAYSTATION ||
                (style == ControlStyle.DRAGON && badge == ButtonBadge.PLAYSTATION)

        drawGlass(c, e, x, y, r, down)

        // Face buttons outside the Dragon game look: coloured classic glyph.
        if (showLetter) {
            // mainInput is non-null here because isFaceButton only matches a single-input Press.
            drawClassicGlyph(c, mainInput(e)!!, ps, x, y, r * 0.95f, alphaOf(e, 1f))
        } else if (layout.menu && e.icon == ControlIcon.MACRO && mainInput(e) != null) {
            // Menu layout: the macro's single input as its classic label.
            text.color = if (down) Color.WHITE else gold
            text.alpha = alphaOf(e, 1f); text.textSize = r * 0.5f
            c.drawText(GameActions.classicLabel(mainInput(e)!!, ps),
                x, y + text.textSize / 3, text)
        } else if (e.icon == ControlIcon.MACRO && e.label.isNotBlank()) {
            // Labelled macro: up to four characters of the label in gold.
            text.color = if (down) Color.WHITE else gold
            text.alpha = alphaOf(e, 1f); text.textSize = r * 0.55f
            c.drawText(e.label.take(4), x, y + text.textSize / 3, text)
        } else {
            // Otherwise the element's icon, tinted gold (white while pressed).
            val d = icon(e.icon)
            // The icon square is about 1.05 r wide: r = 96 gives 100.8, truncated to 100, so half
            // is 50 and the bounds are 100 px.
            val half = (r * 1.05f).toInt() / 2
            d.setBounds((x - half).toInt(), (y - half).toInt(), (x + half).toInt(), (y + half).toInt())
            d.colorFilter = PorterDuffColorFilter(if (down) Color.WHITE else gold, PorterDuff.Mode.SRC_IN)
            d.alpha = alphaOf(e, 1f)
            d.draw(c)
        }

        // The XBOX / PLAYSTATION styles force their own badge scheme; other styles use
        // the chosen badge.  No badge on classic glyphs or in menu layouts.
        val scheme = when (style) {
            ControlStyle.XBOX -> ButtonBadge.XBOX
            ControlStyle.PLAYSTATION -> ButtonBadge.PLAYSTATION
            else -> badge
        }
        // The badge is skipped when the scheme is NONE, when the button already shows a classic
        // glyph, and in menu layouts.
        if (scheme != ButtonBadge.NONE && !showLetter && !layout.menu) {
            drawBadge(c, e, scheme == ButtonBadge.PLAYSTATION, x, y, r)
        }
    }

    /** Inputs shown on a button's badge plus a "◀" marker per BACKWARD step (at most
     *  two): a plain press shows its inputs; a macro whose last step holds both
     *  button inputs (up to R3) and other inputs shows that step, otherwise every
     *  button input of the macro. */
    private fun badgeInputs(e: ControlElement): Pair<List<PadInput>, String> {
        // Inputs whose ordinal is at most R3's count as button inputs. If the last step mixes
        // button and other inputs, that step is returned with the other inputs first and no
        // marker. Otherwise the result is every distinct button input across the steps, in
        // first-seen order. Three BACKWARD steps give the marker "◀◀". An empty sequence yields an
        // empty list, so drawBadge draws nothing.
        return when (val a = e.action) {
            is ControlAction.Press -> a.inputs.toList() to ""
            is ControlAction.Sequence -> {
                val byLast = a.steps.lastOrNull()?.inputs.orEmpty()
                val face = byLast.filter { it.ordinal <= PadInput.R3.ordinal }
                val rest = byLast.filter { it.ordinal > PadInput.R3.ordinal }
                if (rest.isNotEmpty() && face.isNotEmpty()) return rest + face to ""
                val btns = a.steps.flatMap { it.inputs }
                    .filter { it.ordinal <= PadInput.R3.ordinal }.distinct()
                val turns = a.steps.count { PadInput.BACKWARD in it.inputs }
                btns to if (turns > 0) "\u25c0".repeat(turns.coerceAtMost(2)) else ""
            }
        }
    }

    /** Corner badge: a text pill with the combo (e.g. "X+R1"), or for a single face
     *  button its classic glyph on a dark disc. */
    private fun drawBadge(c: Canvas, e: ControlElement, ps: Boolean, x: Float, y: Float, r: Float) {
        // With no button inputs there is no badge at all.
        val (btns, turn) = badgeInputs(e)
        if (btns.isEmpty()) return
        // Clamped to 9–15 dp. At density 3, r = 96 gives 34.56 px and stays; r = 40 gives 14.4 px
        // and is raised to 27.
        val size = (r * 0.36f).coerceIn(9f * density, 15f * density)
        // The badge centre sits up and to the right, 0.72 r along each axis from the button
        // centre.
        val px = x + r * 0.72f; val py = y - r * 0.72f
        // A single face button without markers gets the glyph disc, anything else the text pill.
        val face = btns.filter { it in setOf(PadInput.A, PadInput.B, PadInput.X, PadInput.Y) }
        // The glyph disc is used only for exactly one A/B/X/Y input with no turn markers.
        // Everything else gets the text pill.
        val plain = btns.size == 1 && face.size == btns.size &&
            turn.isEmpty()
        val label = if (plain) null
            else btns.joinToString("+") { GameActions.classicLabel(it, ps) } + turn
        if (label != null) {
            text.textSize = size * 0.95f
            // The pill is the text width plus 0.9 size of padding, and 1.6 size tall.
            val w = text.measureText(label) + size * 0.9f
            fill.shader = null
            fill.color = Color.argb(150, 12, 10, 28)
            fill.alpha = alphaOf(e, 0.75f)
            c.drawRoundRect(px - w / 2, py - size * 0.8f, px + w / 2, py + size * 0.8f,
                size, size, fill)
            text.color = Color.WHITE     // white on the dark pill
            text.alpha = alphaOf(e, 1f)
            // Adding a third of the text size to the baseline is how every label in this view is
            // roughly centred vertically.
            c.drawText(label, px, py + text.textSize / 3, text)
        } else {
            fill.shader = null
            fill.color = Color.argb(160, 12, 10, 28)
            fill.alpha = alphaOf(e, 0.8f)
            c.drawCircle(px, py, size, fill)
            // face[0] exists because plain requires exactly one face input.
            drawClassicGlyph(c, face[0], ps, px, py, size * 1.05f, alphaOf(e, 1f))
        }
    }

    /** Face-button colours for the PlayStation or Xbox scheme. */
    private fun classicColor(i: PadInput, ps: Boolean): Int =
        if (ps) when (i) {      // PlayStation colours
            PadInput.A -> Color.parseColor("#7CB2E8")   // ✕ cross   → blue
            PadInput.B -> Color.parseColor("#FF6666")   // ○ circle  → red
            PadInput.X -> Color.parseColor("#E899C9")   // ▢ square  → pink
            else -> Color.parseColor("#40E2A0")         // △ triangle→ green
        } else when (i) {       // Xbox colours
            PadInput.A -> Color.parseColor("#5DC21E")   // A green
            PadInput.B -> Color.parseColor("#E5312C")   // B red
            PadInput.X -> Color.parseColor("#2C8BE5")   // X blue
            else -> Color.parseColor("#F6C41B")         // Y yellow
        }

    /** Colourful ABXY face glyph: Xbox letter or PlayStation shape. */
    private fun drawClassicGlyph(c: Canvas, i: PadInput, ps: Boolean, x: Float, y: Float, r: Float, alpha: Int) {
        val col = classicColor(i, ps)
        if (!ps) {              // Xbox: letter in its colour
            text.color = col; text.alpha = alpha; text.textSize = r * 0.9f
            c.drawText(GameActions.classicLabel(i, false), x, y + text.textSize / 3, text)
            return
        }
        ring.color = col; ring.alpha = alpha
        ring.strokeWidth = (r * 0.12f).coerceAtLeast(1.5f * density)
        // s is the shape's half-extent. The square is drawn slightly smaller and the triangle's
        // base sits at 0.75 s below centre.
        val s = r * 0.42f
        when (i) {
            PadInput.A -> { c.drawLine(x - s, y - s, x + s, y + s, ring); c.drawLine(x - s, y + s, x + s, y - s, ring) } // ✕
            PadInput.B -> c.drawCircle(x, y, s, ring)                                                                   // ○
            PadInput.X -> { val q = s * 0.9f; c.drawRect(x - q, y - q, x + q, y + q, ring) }                           // ▢
            else -> { val p = Path().apply { moveTo(x, y - s); lineTo(x + s, y + s * 0.75f); lineTo(x - s, y + s * 0.75f); close() }; c.drawPath(p, ring) }  // △
        }
    }

    /**
     * The stick draws its glass without a pressed glow. Only the knob shows that the stick is
     * being used.
     */
    private fun drawStick(c: Canvas, e: ControlElement) {
        val x = cx(e); val y = cy(e); val r = radius(e)
        drawGlass(c, e, x, y, r, false)
        text.color = gold; text.alpha = alphaOf(e, 0.7f); text.textSize = r * 0.16f
        c.drawText("▲", x, y - r * 0.72f, text); c.drawText("▼", x, y + r * 0.84f, text)
        c.drawText("◀", x - r * 0.78f, y + r * 0.06f, text); c.drawText("▶", x + r * 0.78f, y + r * 0.06f, text)
        val live = stickPointer >= 0 && !editMode        // dead knob in edit mode
        // The knob moves at the same 0.55 r scale as updateStick's reach, so it follows the finger
        // up to that reach and then stops. With r = 100 and the finger 80 px to the right, dx is
        // 1.45, normalized to 1, so the knob sits 55 px right.
        val kx = x + (if (live) stickDx else 0f) * r * 0.55f
        val ky = y + (if (live) stickDy else 0f) * r * 0.55f
        val k = r * 0.4f
        // Knob: yellow/orange in the Dragon style, grey otherwise.
        fill.shader = RadialGradient(kx - k * 0.3f, ky - k * 0.3f, k * 1.3f,
            intArrayOf(if (style == ControlStyle.DRAGON) yellow else 0xFFCCCCCC.toInt(),
                if (style == ControlStyle.DRAGON) orange else 0xFF888888.toInt()),
            null, Shader.TileMode.CLAMP)
        fill.alpha = alphaOf(e, if (live) 0.9f else 0.65f)
        c.drawCircle(kx, ky, k, fill); fill.shader = null
        if (style == ControlStyle.DRAGON) {   // star stamp only in the Dragon style
            text.color = Color.parseColor("#D7261E"); text.alpha = alphaOf(e, 0.9f); text.textSize = k * 0.55f
            c.drawText("★", kx, ky - k * 0.12f, text); c.drawText("★★", kx, ky + k * 0.42f, text)
        }
    }

    private fun drawDpad(c: Canvas, e: ControlElement) {
        val x = cx(e); val y = cy(e); val r = radius(e)
        // Arms are lit from dpadState, so a D-pad with no entry draws idle.
        val active = dpadState[e.id] ?: emptySet()
        drawGlass(c, e, x, y, r, false)
        val arm = r * 0.30f
        fill.shader = null; fill.color = Color.argb(80, 232, 222, 196); fill.alpha = alphaOf(e, 0.6f)
        c.drawRoundRect(x - arm, y - r * 0.82f, x + arm, y + r * 0.82f, arm * 0.4f, arm * 0.4f, fill)
        c.drawRoundRect(x - r * 0.82f, y - arm, x + r * 0.82f, y + arm, arm * 0.4f, arm * 0.4f, fill)
        // Overlays one arm in orange only while that direction is held.
        fun lit(input: PadInput, l: Float, t: Float, ri: Float, b: Float) {
            if (input in active) { fill.color = orange; fill.alpha = alphaOf(e, 0.75f)
                c.drawRoundRect(l, t, ri, b, arm * 0.4f, arm * 0.4f, fill) }
        }
        lit(PadInput.UP, x - arm, y - r * 0.82f, x + arm, y - arm)
        lit(PadInput.DOWN, x - arm, y + arm, x + arm, y + r * 0.82f)
        lit(PadInput.LEFT, x - r * 0.82f, y - arm, x - arm, y + arm)
        lit(PadInput.RIGHT, x + arm, y - arm, x + r * 0.82f, y + arm)
        text.color = gold; text.alpha = alphaOf(e, 1f); text.textSize = r * 0.24f
        c.drawText("▲", x, y - r * 0.50f, text); c.drawText("▼", x, y + r * 0.62f, text)
        c.drawText("◀", x - r * 0.56f, y + r * 0.08f, text); c.drawText("▶", x + r * 0.56f, y + r * 0.08f, text)
        // 8-way hint diamonds: bright when the diagonal is held
        for ((dx, dy) in listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)) {
            // A diagonal hint lights only when both of its cardinals are held, which updateDpad
            // produces inside the 45° overlap sectors.
            val dia = (if (dx < 0) PadInput.LEFT else PadInput.RIGHT) in active &&
                (if (dy < 0) PadInput.UP else PadInput.DOWN) in active
            fill.color = if (dia) yellow else glassEdge
            fill.alpha = alphaOf(e, if (dia) 0.95f else 0.45f)
            // The diamonds sit about 0.446 r out along each diagonal (0.62 × 0.72).
            c.drawCircle(x + dx * r * 0.62f * 0.72f, y + dy * r * 0.62f * 0.72f,
                if (dia) 0.07f * r else 0.045f * r, fill)
        }
        fill.color = Color.argb(60, 255, 255, 255); fill.alpha = alphaOf(e, 0.6f)
        c.drawCircle(x, y, arm * 0.7f, fill)
    }

    /**
     * Elements are ranked by distance divided by their slop radius, not by raw distance. For
     * example, take a button with r = 50 (slop 57.5) and a stick with r = 100 (slop 125). A touch
     * 40 px from the button and 90 px from the stick scores 0.70 against 0.72, so the button wins.
     * A touch outside every slop returns null.
     */
    private fun hit(px: Float, py: Float): ControlElement? {
        var best: ControlElement? = null; var bestNorm = Float.MAX_VALUE
        for (e in layout.elements) {
            if (!isShown(e)) continue
            val d = hypot(px - cx(e), py - cy(e))
            val slop = radius(e) * if (e.kind == ElementKind.BUTTON) 1.15f else 1.25f
            if (d <= slop) {
                val norm = d / slop
                if (norm < bestNorm) { bestNorm = norm; best = e }
            }
        }
        return best
    }

    /**
     * Every event is consumed, so the view keeps receiving the rest of each gesture.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (editMode) return onEditTouch(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = ev.actionIndex
                val px = ev.getX(i); val py = ev.getY(i)
                // A down that misses is not recorded, so its later moves and lift are ignored.
                val e = hit(px, py) ?: return true
                val pid = ev.getPointerId(i)
                when (e.kind) {
                    // A second finger landing on a stick that is already owned is dropped without
                    // an entry in pointers.
                    ElementKind.STICK -> if (stickPointer < 0) {
                        stickPointer = pid; pointers[pid] = e.id; updateStick(e, px, py)
                    }
                    ElementKind.DPAD -> { pointers[pid] = e.id; updateDpad(e, px, py) }
                    ElementKind.BUTTON -> { pointers[pid] = e.id; pressButton(e) }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The stick and D-pad keep tracking their finger even outside their slop. A button
                // pointer only transfers to another button, and stays pressed when it slides onto
                // empty space.
                for (idx in 0 until ev.pointerCount) {
                    val pid = ev.getPointerId(idx)
                    val owner = pointers[pid] ?: continue
                    // If the owning element is gone from the current layout, the pointer is
                    // skipped.
                    val e = layout.elements.firstOrNull { it.id == owner } ?: continue
                    when (e.kind) {
                        ElementKind.STICK -> updateStick(e, ev.getX(idx), ev.getY(idx))
                        ElementKind.DPAD -> updateDpad(e, ev.getX(idx), ev.getY(idx))
                        ElementKind.BUTTON -> {
                            val under = hit(ev.getX(idx), ev.getY(idx))
                            if (under != null && under.id != owner && under.kind == ElementKind.BUTTON) {
                                // The old button is released before the new one is pressed, so the
                                // listener sees the release first.
                                releaseButton(e); pointers[pid] = under.id; pressButton(under)
                            }
                        }
                    }
                }
            }
            // Only the pointer that lifted is ended. The others keep their elements.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> endPointer(ev.getPointerId(ev.actionIndex))
            // The keys are copied first because endPointer removes entries while the loop runs.
            MotionEvent.ACTION_CANCEL -> { for (pid in pointers.keys.toList()) endPointer(pid) }
        }
        return true
    }

    private fun endPointer(pid: Int) {
        // An unknown pointer, or one whose element is no longer in the layout, ends silently.
        val owner = pointers.remove(pid) ?: return
        val e = layout.elements.firstOrNull { it.id == owner } ?: return
        when (e.kind) {
            ElementKind.STICK -> { stickPointer = -1; stickDx = 0f; stickDy = 0f; listener?.onStick(0f, 0f); invalidate() }
            ElementKind.DPAD -> { dpadState.remove(e.id); listener?.onDpad(e, emptySet()); invalidate() }
            ElementKind.BUTTON -> releaseButton(e)
        }
    }

    private fun pressButton(e: ControlElement) {
        // Pressing an already-held id, for example two fingers on one button, does nothing, so
        // onPress and the haptic tap happen once.
        if (!pressed.add(e.id)) return
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        listener?.onPress(e); invalidate()
    }
    private fun releaseButton(e: ControlElement) {
        // Releasing an id that is not held does nothing, so onRelease pairs with onPress.
        if (!pressed.remove(e.id)) return
        listener?.onRelease(e); invalidate()
    }
    private fun updateStick(e: ControlElement, px: Float, py: Float) {
        // The reach is 0.55 r. A finger beyond it is scaled back onto the unit circle, keeping its
        // direction.
        val reach = radius(e) * 0.55f
        var dx = (px - cx(e)) / reach; var dy = (py - cy(e)) / reach
        val mag = hypot(dx, dy)
        if (mag > 1f) { dx /= mag; dy /= mag }
        stickDx = dx; stickDy = dy; listener?.onStick(dx, dy); invalidate()
    }
    private fun updateDpad(e: ControlElement, px: Float, py: Float) {
        val dx = px - cx(e); val dy = py - cy(e)
        val dead = radius(e) * 0.2f
        val held = HashSet<PadInput>()
        // Inside a dead zone of 0.2 r, held stays empty. Each cardinal covers a 135° sector, and
        // neighbouring sectors overlap by 45° around each diagonal. A touch at dx = dy = 10 gives
        // an angle of 45°, so RIGHT and DOWN are both held. The bounds are strict, so exactly
        // 67.5° gives DOWN only.
        if (hypot(dx, dy) > dead) {
            val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))   // 0 right, 90 down
            if (angle > -67.5 && angle < 67.5) held += PadInput.RIGHT
            if (angle > 112.5 || angle < -112.5) held += PadInput.LEFT
            if (angle > 22.5 && angle < 157.5) held += PadInput.DOWN
            if (angle < -22.5 && angle > -157.5) held += PadInput.UP
        }
        // Callbacks and redraws happen only when the held set changes. The haptic tap fires only
        // when going from nothing held to something held.
        if (dpadState[e.id] != held) {
            if (held.isNotEmpty() && haptics && dpadState[e.id].isNullOrEmpty()) {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
            dpadState[e.id] = held; listener?.onDpad(e, held); invalidate()
        }
    }

    /** Release every pointer and clear all pressed buttons. */
    fun releaseAll() {
        // endPointer notifies for each tracked pointer, including zero stick and empty D-pad.
        // Clearing pressed afterwards drops any remaining ids without calling onRelease.
        for (pid in pointers.keys.toList()) endPointer(pid)
        pressed.clear()
        invalidate()
    }

    private fun onEditTouch(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Only the primary pointer is used. A down that misses clears the selection and leaves
            // no drag.
            MotionEvent.ACTION_DOWN -> {
                val e = hit(ev.x, ev.y)
                selectedId = e?.id
                editListener?.onSelected(e?.id)
                if (e != null) { dragId = e.id; dragOffX = ev.x - cx(e); dragOffY = ev.y - cy(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                val id = dragId ?: return true
                // Guards the division below before the view has been laid out.
                if (width == 0 || height == 0) return true
                // The centre is clamped into the view: width 1000, ev.x 1030 and an offset of 10
                // give 1.02, which becomes 1.
                val nx = ((ev.x - dragOffX) / width).coerceIn(0f, 1f)
                val ny = ((ev.y - dragOffY) / height).coerceIn(0f, 1f)
                // Each move builds a new layout copy, and the layout setter redraws.
                layout = layout.copy(elements = layout.elements.map {
                    if (it.id == id) it.copy(x = nx, y = ny) else it
                })
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // onMoved fires for any touch that began on an element, even a tap without
                // movement.
                if (dragId != null) editListener?.onMoved(layout)
                dragId = null
            }
        }
        return true
    }
}
