/*
 * Deletes a texture pack and, if the config had it selected, blanks that selection.
 */
package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.textures.TexturePackInfo
import com.calrelix.dragonburst.textures.TexturePacks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LauncherViewModel.deleteTexturePack(pack: TexturePackInfo) {
    if (TexturePacks.delete(pack)) say(R.string.msg_mod_deleted, pack.name)
    // updateConfig runs on the main dispatcher, since this suspend function may be called from
    // another one.
    if (config.texturePackName == pack.name) withContext(Dispatchers.Main) { updateConfig { it.copy(texturePackName = "") } }
    texturePacks = TexturePacks.list()
    // The old report is dropped once the pack list changes.
    textureReport = null
}
