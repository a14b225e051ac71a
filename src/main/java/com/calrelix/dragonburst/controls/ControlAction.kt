package com.calrelix.dragonburst.controls

/**
 * What a control element does when it is touched.
 *
 *  - [Press] maps to a set of [PadInput]s.
 *  - [Sequence] is a list of [MacroStep]s played in order.
 */
sealed class ControlAction {

    /** Press a set of inputs. */
    data class Press(val inputs: Set<PadInput>) : ControlAction()

    /**
     * Play a sequence of steps. [holdLast] keeps the final step's inputs held
     * after the sequence ends.
     */
    data class Sequence(
        val steps: List<MacroStep>,
        val holdLast: Boolean,
    ) : ControlAction()
}
