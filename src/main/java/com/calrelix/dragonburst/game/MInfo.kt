package com.calrelix.dragonburst.game

/** A read-only info line -- not selectable / focusable, just shown. */
class MInfo(override val label: String) : MenuItem()
