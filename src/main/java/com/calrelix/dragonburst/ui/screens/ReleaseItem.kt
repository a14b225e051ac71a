package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrelix.dragonburst.drivers.DriverRelease
import com.calrelix.dragonburst.ui.LauncherViewModel

// Row content for one downloadable release; disabled while the view model is busy
internal fun releaseItem(
    releases: List<DriverRelease>,
    vm: LauncherViewModel
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    ReleaseCard(
        releases[idx],
        vm.busy == null,
        { vm.downloadDriver(it) }
    )
}
