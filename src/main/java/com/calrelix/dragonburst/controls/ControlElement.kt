package com.calrelix.dragonburst.controls

/**
 * One movable/resizable element of the touch layout.
 */
data class ControlElement(
    /** Identity of the element. */
    val id: String,
    val kind: ElementKind,
    val action: ControlAction,
    val icon: ControlIcon,
    val label: String,
    val x: Float,
    val y: Float,
    val sizeDp: Float,
    val opacity: Float = 1f,
    val visible: Boolean = true,
)
