/*
 * Defines the touch-control vocabulary for the game: single-button input sets, timed motion
 * macros, multi-button presses and the default on-screen layouts built from them. The shared input
 * values feed two places: the HELPERS catalogue of named actions with icons, and the
 * ControlElement lists that each layout builder returns. The defaultLayout(kind) function chooses
 * one of three builders by screen. Each builder call creates a new ControlLayout. Button captions
 * come either from literal strings or from classicLabel, which maps each PadInput to its
 * Xbox-style or PlayStation-style text.
 */
package com.calrelix.dragonburst.controls

/** Named actions and default layouts for the touch controls. */
internal object GameActions {
    // Version of the default layout scheme.
    const val LAYOUT_VERSION = 3
    /**
     * Each of these four sets holds one face button. The gameplay layout wraps them in Press
     * actions for the rush, smash, ki and guard buttons.
     */
    val RUSH = setOf(PadInput.X)
    val SMASH = setOf(PadInput.Y)
    val KI_BLAST = setOf(PadInput.B)
    val GUARD = setOf(PadInput.A)
    /**
     * Builds a two-step motion input: the direction alone for 2 frames, then direction plus button
     * for 6 frames, 8 frames in all. With holdLast set, the last step's inputs stay held
     * after those frames.
     */
    fun directional(dir: PadInput, button: PadInput) = ControlAction.Sequence(
        listOf(MacroStep(setOf(dir), 2), MacroStep(setOf(dir, button), 6)),
        holdLast = true,
    )
    /**
     * This expands to FORWARD alone for 2 frames, then FORWARD+B for 6 frames. FORWARD and
     * BACKWARD are facing-relative, so the same macro fits either side of the screen.
     */
    val SUPER_1 = directional(PadInput.FORWARD, PadInput.B)
    val SUPER_2 = directional(PadInput.BACKWARD, PadInput.B)
    val ULTIMATE = directional(PadInput.UP, PadInput.B)
    /**
     * Dash reuses A, the guard button, so a forward-then-A motion triggers it instead of a plain
     * guard press.
     */
    val DASH = directional(PadInput.FORWARD, PadInput.A)
    // Multi-input combos: several buttons pressed together.
    val THROW = ControlAction.Press(setOf(PadInput.X, PadInput.Y))
    /**
     * RT is also the pursuit button. These combos press it in the same frame as Y or B rather than
     * in sequence.
     */
    val HEAVY_SMASH = ControlAction.Press(setOf(PadInput.RT, PadInput.Y))
    /**
     * In HELPERS this combo is listed with the KI icon, the same icon the B button uses in the
     * gameplay layout.
     */
    val MEGA_CRUSH = ControlAction.Press(setOf(PadInput.RT, PadInput.B))

    /**
     * Holds name, action and icon triples. The five single-button names match element names in
     * defaultLayout. The command-move names match COMMAND_BUTTONS except heavy and megacrush,
     * which have no on-screen button there. The "menu" entry presses BACK and START together.
     */
    val HELPERS: List<Triple<String, ControlAction, ControlIcon>> = listOf(
        Triple("charge", ControlAction.Press(setOf(PadInput.L3)), ControlIcon.CHARGE),
        Triple("aura", ControlAction.Press(setOf(PadInput.LB)), ControlIcon.AURA),
        Triple("transform", ControlAction.Press(setOf(PadInput.RB)), ControlIcon.TRANSFORM),
        Triple("blow", ControlAction.Press(setOf(PadInput.LT)), ControlIcon.BLOW),
        Triple("pursuit", ControlAction.Press(setOf(PadInput.RT)), ControlIcon.PURSUIT),
        Triple("menu", ControlAction.Press(setOf(PadInput.BACK, PadInput.START)), ControlIcon.MACRO),
        // Command moves.
        Triple("super1", SUPER_1, ControlIcon.SUPER),
        Triple("super2", SUPER_2, ControlIcon.SUPER),
        Triple("ultimate", ULTIMATE, ControlIcon.ULTIMATE),
        Triple("dash", DASH, ControlIcon.DASH),
        // Multi-input combos.
        Triple("throw", THROW, ControlIcon.GRAB),
        Triple("heavy", HEAVY_SMASH, ControlIcon.SMASH),
        Triple("megacrush", MEGA_CRUSH, ControlIcon.KI),
    )

    // On-screen buttons for the command moves.
    val COMMAND_BUTTONS: List<ControlElement> = listOf(
        ControlElement("super1", ElementKind.BUTTON, SUPER_1, ControlIcon.SUPER,
            "▶B", 0.300f, 0.40f, 52f),
        ControlElement("super2", ElementKind.BUTTON, SUPER_2, ControlIcon.SUPER,
            "◀B", 0.05f, 0.36f, 48f),
        ControlElement("ultimate", ElementKind.BUTTON, ULTIMATE, ControlIcon.ULTIMATE,
            "▲B", 0.17f, 0.27f, 52f),
        ControlElement("dash", ElementKind.BUTTON, DASH, ControlIcon.DASH,
            "▶A", 0.33f, 0.62f, 46f),
        ControlElement("throw", ElementKind.BUTTON, THROW, ControlIcon.GRAB,
            "X+Y", 0.62f, 0.88f, 46f),
    )

    // Menu layout: stick and D-pad, plain pad buttons, back/start; snapping on.
    fun defaultMenuLayout(): ControlLayout {
        // This local helper is visible only inside this function. It always passes playstation =
        // false, so menu buttons show Xbox-style captions such as "LB", with the MACRO icon.
        fun pad(name: String, input: PadInput, x: Float, y: Float, size: Float) =
            ControlElement(name, ElementKind.BUTTON, ControlAction.Press(setOf(input)),
                ControlIcon.MACRO, classicLabel(input, false), x, y, size)

        // The stick and D-pad share the same anchor (0.15, 0.66) and size 150. Face-button
        // positions match the gameplay layout, but A is drawn larger here (66 against 58). The
        // menu layout has no LT button. Element names carry an m_ prefix.
        return ControlLayout(listOf(
            ControlElement("stick", ElementKind.STICK, ControlAction.Press(emptySet()),
                ControlIcon.MACRO, "", 0.15f, 0.66f, 150f),
            // D-pad shares the stick's anchor.
            ControlElement("dpad", ElementKind.DPAD, ControlAction.Press(emptySet()),
                ControlIcon.MACRO, "", 0.15f, 0.66f, 150f),
            // Face buttons; A is the largest.
            pad("m_x", PadInput.X, 0.80f, 0.68f, 58f),
            pad("m_y", PadInput.Y, 0.875f, 0.50f, 58f),
            pad("m_b", PadInput.B, 0.95f, 0.68f, 58f),
            pad("m_a", PadInput.A, 0.875f, 0.86f, 66f),
            // Shoulders and right trigger.
            pad("m_lb", PadInput.LB, 0.70f, 0.40f, 46f),
            pad("m_rb", PadInput.RB, 0.95f, 0.40f, 46f),
            pad("m_rt", PadInput.RT, 0.95f, 0.22f, 42f),
            ControlElement("m_back", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.BACK)),
                ControlIcon.BACK, "BACK", 0.33f, 0.09f, 42f),
            ControlElement("m_start", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.START)),
                ControlIcon.START, "START", 0.67f, 0.09f, 42f),
        ), menu = true)
    }

    // World-map layout: stick, labelled D-pad, face buttons, shoulders and triggers.
    fun defaultMapLayout(): ControlLayout {
        // This helper is identical to the menu builder's own local pad function. Changing one does
        // not change the other.
        fun pad(name: String, input: PadInput, x: Float, y: Float, size: Float) =
            ControlElement(name, ElementKind.BUTTON, ControlAction.Press(setOf(input)),
                ControlIcon.MACRO, classicLabel(input, false), x, y, size)

        // The layout is flagged both menu = true and map = true. Unlike the other layouts, its
        // D-pad has the caption "D-pad" plus two extra arguments. Its element names carry a u_
        // prefix, and all four face buttons share size 60.
        return ControlLayout(listOf(
            ControlElement("stick", ElementKind.STICK, ControlAction.Press(emptySet()),
                ControlIcon.MACRO, "", 0.15f, 0.66f, 150f),
            // D-pad shares the stick's anchor.
            ControlElement("dpad", ElementKind.DPAD, ControlAction.Press(emptySet()),
                ControlIcon.MACRO, "D-pad", 0.15f, 0.66f, 150f, 0f, false),
            // Face buttons at the gameplay positions, uniform size.
            pad("u_x", PadInput.X, 0.80f, 0.68f, 60f),
            pad("u_y", PadInput.Y, 0.875f, 0.50f, 60f),
            pad("u_b", PadInput.B, 0.95f, 0.68f, 60f),
            pad("u_a", PadInput.A, 0.875f, 0.86f, 60f),
            // Left shoulder and trigger.
            pad("u_lb", PadInput.LB, 0.70f, 0.46f, 50f),
            pad("u_lt", PadInput.LT, 0.72f, 0.26f, 50f),
            // Right shoulder and trigger.
            pad("u_rb", PadInput.RB, 0.95f, 0.40f, 50f),
            pad("u_rt", PadInput.RT, 0.85f, 0.26f, 50f),
            ControlElement("u_back", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.BACK)),
                ControlIcon.BACK, "BACK", 0.33f, 0.09f, 42f),
            ControlElement("u_start", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.START)),
                ControlIcon.START, "START", 0.67f, 0.09f, 42f),
        ), menu = true, map = true)
    }

    /** Default layout for [kind]. */
    fun defaultLayout(kind: LayoutKind): ControlLayout = when (kind) {
        // The when covers every LayoutKind with no else branch. Adding an enum constant will fail
        // to compile until a branch is added here.
        LayoutKind.MENU -> defaultMenuLayout()
        LayoutKind.MAP -> defaultMapLayout()
        // This call resolves to the zero-argument overload below, so it is not a recursive call to
        // this function.
        LayoutKind.GAMEPLAY -> defaultLayout()
    }

    // Gameplay layout:
    //   buttons : X rush, Y smash, B Ki blast, A guard
    //   triggers: LT blow, RT pursuit, LB aura, RB transform
    //   L3      : charge
    fun defaultLayout(): ControlLayout = ControlLayout(
        listOf(
            // Stick anchored bottom-left.
            ControlElement("stick", ElementKind.STICK, ControlAction.Press(emptySet()), ControlIcon.MACRO, "", 0.15f, 0.66f, 150f),
            // D-pad shares the stick's anchor.
            ControlElement("dpad", ElementKind.DPAD, ControlAction.Press(emptySet()), ControlIcon.MACRO, "", 0.15f, 0.66f, 150f),
            // Face buttons.
            ControlElement("rush", ElementKind.BUTTON, ControlAction.Press(RUSH), ControlIcon.PUNCH, "X", 0.80f, 0.68f, 62f),
            ControlElement("smash", ElementKind.BUTTON, ControlAction.Press(SMASH), ControlIcon.SMASH, "Y", 0.875f, 0.50f, 62f),
            ControlElement("ki", ElementKind.BUTTON, ControlAction.Press(KI_BLAST), ControlIcon.KI, "B", 0.95f, 0.68f, 62f),
            ControlElement("guard", ElementKind.BUTTON, ControlAction.Press(GUARD), ControlIcon.GUARD, "A", 0.875f, 0.86f, 62f),
            // Shoulders, triggers and L3.
            ControlElement("aura", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.LB)), ControlIcon.AURA, "LB", 0.705f, 0.70f, 48f),
            ControlElement("blow", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.LT)), ControlIcon.BLOW, "LT", 0.725f, 0.45f, 48f),
            ControlElement("transform", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.RB)), ControlIcon.TRANSFORM, "RB", 0.800f, 0.29f, 48f),
            ControlElement("pursuit", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.RT)), ControlIcon.PURSUIT, "RT", 0.945f, 0.30f, 48f),
            ControlElement("charge", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.L3)), ControlIcon.CHARGE, "L3", 0.720f, 0.93f, 44f),
            // BACK/START along the top edge.
            ControlElement("back", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.BACK)), ControlIcon.BACK, "BACK", 0.33f, 0.09f, 42f),
            ControlElement("start", ElementKind.BUTTON, ControlAction.Press(setOf(PadInput.START)), ControlIcon.START, "START", 0.67f, 0.09f, 42f),
        )
    )

    /** Label for [input]; PlayStation glyphs for face/shoulder/back buttons when [playstation] is set. */
    fun classicLabel(input: PadInput, playstation: Boolean): String = when (input) {
        // The when covers every PadInput with no else branch. For example,
        // classicLabel(PadInput.A, true) returns "✕" and classicLabel(PadInput.A, false) returns
        // "A".
        PadInput.A -> if (playstation) "✕" else "A"
        PadInput.B -> if (playstation) "○" else "B"
        PadInput.X -> if (playstation) "□" else "X"
        PadInput.Y -> if (playstation) "△" else "Y"
        // Shoulders and triggers map to the numbered names: LB/RB become L1/R1 and LT/RT become
        // L2/R2.
        PadInput.LB -> if (playstation) "L1" else "LB"
        PadInput.RB -> if (playstation) "R1" else "RB"
        PadInput.LT -> if (playstation) "L2" else "LT"
        PadInput.RT -> if (playstation) "R2" else "RT"
        // In PlayStation style BACK reads "SELECT". From START onward the labels ignore the flag.
        PadInput.BACK -> if (playstation) "SELECT" else "BACK"
        // START, L3 and R3 keep the same text in both styles.
        PadInput.START -> "START"
        PadInput.L3 -> "L3"
        PadInput.R3 -> "R3"
        // Direction labels are arrows and do not depend on the playstation flag.
        PadInput.UP -> "↑"
        PadInput.DOWN -> "↓"
        PadInput.LEFT -> "←"
        PadInput.RIGHT -> "→"
        // The arrowheads for FORWARD and BACKWARD match the "▶B" and "◀B" captions written by hand
        // in COMMAND_BUTTONS.
        PadInput.FORWARD -> "▶"
        PadInput.BACKWARD -> "◀"
    }
}
