/*
 * Holds one texture pack's scan result and tallies its file reports into ok, warning and error
 * counts by issue.
 */
package com.calrelix.dragonburst.textures

/** Per-pack result. */
data class TexturePackReport(
    val pack: TexturePackInfo,
    val files: List<TextureFileReport>,
    val decodedBytes: Long,
) {
    val okCount get() = files.count { it.issue == TextureIssue.OK }
    val warnCount get() = files.count { it.issue == TextureIssue.DUPLICATE }
    /**
     * Any issue other than OK or DUPLICATE counts as an error, so the three counts always sum to
     * files.size.
     */
    val errorCount get() = files.count {
        it.issue != TextureIssue.OK && it.issue != TextureIssue.DUPLICATE
    }
}
