package com.calrelix.dragonburst.game

/** A non-selectable section title -- never focused, steps skip it. */
class MHeader(override val label: String) : MenuItem()
