/*
 * Deletes a save zip, naming its file only on success, then reloads the save list regardless.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.SaveFiles

internal fun LauncherViewModel.deleteSave(save: SaveFiles.SaveZip) {
    if (SaveFiles.delete(save)) say(R.string.msg_mod_deleted, save.file.name)
    saves = SaveFiles.list()
}
