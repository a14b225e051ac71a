package com.calrelix.dragonburst.game

/** What the in-game overlay currently shows over the game. */
enum class InGameScreen {
    /** Nothing on top of the game. */
    CLOSED,
    /**
     * The overlay shows only one screen at a time.
     */
    MENU,
    EDITOR,
}
