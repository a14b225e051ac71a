/*
 * Busy-state value: numeric label, detail text defaulting empty, nullable progress.
 */
package com.calrelix.dragonburst.ui

data class Busy(
    val label: Int,
    val detail: String = "",
    val progress: Float? = null,
)
