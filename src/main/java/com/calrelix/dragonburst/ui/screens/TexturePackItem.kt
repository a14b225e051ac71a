/*
 * Draws the texture pack at a given list index as a card in a lazy list. Selecting goes to the
 * view model, while deleting only stores the pack in the shared state for whoever reads it.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrelix.dragonburst.textures.TexturePackInfo
import com.calrelix.dragonburst.textures.TexturePackReport
import com.calrelix.dragonburst.ui.LauncherViewModel

class TexturePackItem(
    private val items: List<TexturePackInfo>,
    private val active: String,
    private val report: TexturePackReport?,
    private val vm: LauncherViewModel,
    private val toDelete: MutableState<TexturePackInfo?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // The report goes only to the card whose pack name matches the report's pack; every other
        // card gets null.
        PackCard(
            pack = p,
            isActive = p.name == active,
            report = report?.takeIf { it.pack.name == p.name },
            onSelect = { vm.selectTexturePack(p.name) },
            onDelete = { toDelete.value = p },
        )
    }
}
