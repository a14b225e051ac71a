package com.calrelix.dragonburst.game

/** A numeric stepper: left/right nudge it by -1/+1. */
class MStep(
  override val label: String,
  override val help: String?,
  val text: String,
  val onStep: (Int) -> Unit,
) : MenuItem()
