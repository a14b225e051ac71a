/*
 * Describes one installed pack; replaceDir builds the replace subfolder path afresh on each read.
 */
package com.calrelix.dragonburst.textures

import java.io.File

/** An installed texture pack. */
data class TexturePackInfo(val dir: File, val name: String, val fileCount: Int, val sizeBytes: Long) {
    val replaceDir: File get() = File(dir, "replace")
}
