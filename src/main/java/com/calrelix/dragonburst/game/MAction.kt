package com.calrelix.dragonburst.game

/** A button row: runs [run] on activate, [help] shows under it. */
class MAction(
  override val label: String,
  override val help: String?,
  val actionText: String,
  val danger: Boolean = false,
  val run: () -> Unit,
) : MenuItem()
