package com.calrelix.dragonburst.controls

/**
 * A complete layout. [version] is the layout's schema version.
 *
 * [menu]/[map] mark layouts for menu and map scenes; [map] takes precedence.
 */
data class ControlLayout(
    val elements: List<ControlElement>,
    val version: Int = GameActions.LAYOUT_VERSION,
    val menu: Boolean = false,
    val map: Boolean = false,
) {
    /** Kind of layout for UI decisions. */
    val kind: LayoutKind
        get() = when {
            // Checked before menu, so a layout with both flags set is MAP; swapping branches makes
            // it MENU.
            map -> LayoutKind.MAP
            menu -> LayoutKind.MENU
            else -> LayoutKind.GAMEPLAY
        }
}
