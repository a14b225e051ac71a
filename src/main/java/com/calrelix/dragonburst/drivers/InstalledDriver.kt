/*
 * Plain value holding a driver's directory, metadata strings and library file.
 */
package com.calrelix.dragonburst.drivers

import java.io.File

data class InstalledDriver(
    val dir: File,
    val name: String,
    val description: String,
    val version: String,
    val author: String,
    val library: File,
)
