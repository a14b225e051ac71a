package com.calrelix.dragonburst.controls

/** Abstract gamepad input. */
enum class PadInput {
    // Face / shoulder / trigger / meta buttons.
    A, B, X, Y, LB, RB, LT, RT, BACK, START, L3, R3,
    // D-pad directions.
    UP, DOWN, LEFT, RIGHT,
    // Facing-relative directions used in motion inputs.
    FORWARD, BACKWARD,
}
