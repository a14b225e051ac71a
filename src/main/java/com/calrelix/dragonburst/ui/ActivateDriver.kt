package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.drivers.InstalledDriver

internal fun LauncherViewModel.activateDriver(driver: InstalledDriver) {
    DriverRepository.activate(driver)
    // Switching drivers clears the recorded boot state and any previous boot failure.
    prefs.clearDriverBootState()
    driverBootFailed = ""
    say(R.string.msg_driver_active, driver.name)
    // Refreshed last so the list shows the newly active driver.
    refreshDrivers()
}
