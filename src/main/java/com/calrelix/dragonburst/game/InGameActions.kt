package com.calrelix.dragonburst.game

import com.calrelix.dragonburst.controls.LayoutKind

/**
 * What the App can do to the live in-game controls.
 *
 * [isInBattle] picks the layout: gameplay in a fight, menus everywhere else.
 */
interface InGameActions {
    /**
     * currentLayoutKind asks isInBattle on every call, so the implementer decides which layout the
     * editor opens with.
     */
    fun resume()
    fun openEditor()
    fun closeEditor()

    /** Leave the game for the launcher. */
    fun exitToLauncher()

    /** Start the self-test; false when it is not available. */
    fun startSelfTest(): Boolean = false
    fun applyAppearance()
    fun captureFrames()

    /** Set the display rate in Hz. */
    fun setDisplayRate(hz: Int) {}

    /** Whether a fight is running. */
    fun isInBattle(): Boolean

    /** Layout the overlay should edit right now. */
    fun currentLayoutKind(): LayoutKind =
        if (isInBattle()) LayoutKind.GAMEPLAY else LayoutKind.MENU
}
