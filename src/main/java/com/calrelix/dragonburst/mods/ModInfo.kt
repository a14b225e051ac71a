package com.calrelix.dragonburst.mods

import java.io.File

/** One installed mod with its metadata. */
data class ModInfo(
    val dir: File,
    val folderName: String,
    val displayName: String,
    val description: String,
    val author: String,
    val version: String,
    val type: ModType,
    val enabled: Boolean,
    val fileCount: Int,
    val sizeBytes: Long,
    /** Problems found for this mod. */
    val problems: List<ModProblem>,
) {
    /**
     * Overridden entries are not errors, since another mod's file wins; any other problem is. An
     * empty list gives false.
     */
    val hasErrors: Boolean get() = problems.any { it !is ModProblem.Overridden }
}
