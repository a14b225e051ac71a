package com.calrelix.dragonburst.game

/** An on/off setting (checkbox). */
class MToggle(
  override val label: String,
  override val help: String?,
  val value: Boolean,
  override val restart: Boolean = false,
  val onSet: (Boolean) -> Unit,
) : MenuItem()
