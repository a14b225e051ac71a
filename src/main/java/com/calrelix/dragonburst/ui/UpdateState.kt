package com.calrelix.dragonburst.ui

/** What the update check concluded. */
enum class UpdateState {
  IDLE,
  CHECKING,
  UP_TO_DATE,
  AVAILABLE,
  FAILED,
}
