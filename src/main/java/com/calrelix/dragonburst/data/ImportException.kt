/*
 * Signals a failed import with a Reason and free-form detail. The message is the reason's name, a
 * space and the detail, which may be empty.
 */
package com.calrelix.dragonburst.data

/** Thrown when the game can't be imported or unpacked; [detail] is the technical detail. */
class ImportException(
    val reason: Reason,
    val detail: String = "",
) : Exception("$reason $detail") {
    /**
     * Callers branch on reason: each one has its own message for the user.
     */
    enum class Reason {
        NO_XEX, NO_DATA_FOLDER, WRONG_REGION, BAD_XEX, NOT_A_DISC, MISSING_REQUIRED, NO_SPACE, IO,
        OTHER_GAME, MODIFIED_XEX, TRUNCATED, BAD_DATA, UNSUPPORTED_VERSION,
    }
}
