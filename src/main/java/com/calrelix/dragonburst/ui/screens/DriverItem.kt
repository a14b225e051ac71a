package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrelix.dragonburst.drivers.InstalledDriver
import com.calrelix.dragonburst.ui.LauncherViewModel

// Row content for one installed driver in the drivers list
internal fun driverItem(
    installed: List<InstalledDriver>,
    vm: LauncherViewModel
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val drv = installed[idx]
    val isActive = vm.activeDriver == drv.dir.name
    InstalledDriverCard(drv, isActive, { vm.activateDriver(drv) }, { vm.deleteDriver(drv) })
}
