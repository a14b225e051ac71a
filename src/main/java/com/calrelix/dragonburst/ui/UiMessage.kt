package com.calrelix.dragonburst.ui

/** One transient status message. [id] makes repeats distinguishable. */
data class UiMessage(val res: Int, val args: List<Any> = emptyList(), val id: Long = System.nanoTime())
