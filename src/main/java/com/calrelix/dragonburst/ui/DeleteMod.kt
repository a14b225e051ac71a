/*
 * Deletes a mod, announcing it only when the repository reports success.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.mods.ModInfo
import com.calrelix.dragonburst.mods.ModRepository

internal fun LauncherViewModel.deleteMod(mod: ModInfo) {
    if (ModRepository.delete(mod)) {
        say(R.string.msg_mod_deleted, mod.displayName)
    }
    // Reloaded whether or not the deletion succeeded.
    mods = ModRepository.listAll()
}
