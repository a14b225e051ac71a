package com.calrelix.dragonburst.game

/** A one-of-several setting. */
class MChoice(
  override val label: String,
  override val help: String?,
  val options: List<String>,
  val index: Int,
  override val restart: Boolean = false,
  val onSet: (Int) -> Unit,
) : MenuItem()
