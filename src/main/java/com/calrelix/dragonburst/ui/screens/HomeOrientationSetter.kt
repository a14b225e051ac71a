/*
 * Wraps the view model's orientation setter as a function value taking a GameOrientation.
 */
package com.calrelix.dragonburst.ui.screens

import com.calrelix.dragonburst.data.GameOrientation
import com.calrelix.dragonburst.ui.LauncherViewModel

private class HomeOrientationSetter(private val vm: LauncherViewModel)
    : (GameOrientation) -> Unit {
    /**
     * Each call forwards the chosen orientation straight to the view model.
     */
    override fun invoke(o: GameOrientation) = vm.setOrientation(o)
}
