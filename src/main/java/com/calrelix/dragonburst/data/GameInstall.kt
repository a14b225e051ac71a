package com.calrelix.dragonburst.data

/** The file checks of a game install. */
data class GameInstall(val checks: List<FileCheck>) {
    val xex: FileCheck? get() = checks.firstOrNull { it.name == "default.xex" }

    /** Every required file is present and the game binary validates — safe to launch. */
    val playable: Boolean
        get() = checks.none {
            // && binds before ||, so the install is unplayable if a required file is missing or
            // default.xex is anything but OK.
            it.required && it.status == FileStatus.MISSING ||
                it.name == "default.xex" && it.status != FileStatus.OK
        }

    /**
     * This is true when there is no default.xex check at all, since null is not MISSING.
     */
    val installed: Boolean get() = xex?.status != FileStatus.MISSING
}
