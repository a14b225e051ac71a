package com.calrelix.dragonburst.textures

import java.io.File

/** One file in a pack with its issue and an optional detail. */
data class TextureFileReport(val file: File, val issue: TextureIssue, val detail: String = "")
