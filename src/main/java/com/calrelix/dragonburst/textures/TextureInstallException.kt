package com.calrelix.dragonburst.textures

/** Installing a texture pack failed for the given [reason]. */
class TextureInstallException(val reason: Reason, detail: String = "") : Exception(detail) {
    /**
     * Callers branch on reason; detail becomes the message and may be empty.
     */
    enum class Reason { NOT_ZIP, EMPTY, IO }
}
