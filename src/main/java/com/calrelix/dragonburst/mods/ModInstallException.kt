package com.calrelix.dragonburst.mods

/** Thrown when a mod package can't be installed. */
class ModInstallException(
    val reason: Reason,
    detail: String = "",
) : Exception(detail) {
    /**
     * Callers branch on reason, because the message may be empty by default.
     */
    enum class Reason { NOT_ZIP, EMPTY, UNSAFE_PATH, IO }
}
