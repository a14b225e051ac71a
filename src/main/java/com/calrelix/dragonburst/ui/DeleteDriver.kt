/*
 * Deletes the driver through the repository, then calls refreshDrivers; no message is shown here.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.drivers.InstalledDriver

internal fun LauncherViewModel.deleteDriver(driver: InstalledDriver) {
    DriverRepository.delete(driver)
    refreshDrivers()
}
