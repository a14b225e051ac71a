package com.calrelix.dragonburst.mods

/** A problem detected in a mod. */
sealed class ModProblem {
    /** A TOML file failed to parse. */
    data class BadToml(val file: String, val message: String) : ModProblem()
    /** A referenced file is missing. */
    data class MissingFile(val path: String) : ModProblem()
    /** A file is overridden by another mod, the winner. */
    data class Overridden(val path: String, val winner: String) : ModProblem()
    /** The mod contains a nested folder. */
    data class Nested(val inner: String) : ModProblem()
    /** The mod contains no files. */
    object Empty : ModProblem()
}
