package com.calrelix.dragonburst.controls

/** One beat of a macro: which inputs are held and for how many frames. */
data class MacroStep(val inputs: Set<PadInput>, val frames: Int)
