package com.calrelix.dragonburst.ui

import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.GameFiles
import com.calrelix.dragonburst.data.GameInstall
import com.calrelix.dragonburst.data.ImportProgress

/**
 * Checks what is installed. With [fullHash] this is the deep verify: it shows progress and tells
 * the user the result.
 */
suspend fun launcherRefreshInstall(fullHash: Boolean, model: LauncherViewModel) {
  if (fullHash) model.busy = Busy(R.string.busy_verifying)
  val next: GameInstall =
    try {
      GameFiles.check { progress ->
        // Report progress only while the user asked for the deep verify.
        if (progress is ImportProgress.Hashing && fullHash) {
          // Division by total is clamped to at least 1 so an empty total cannot divide by zero; 5
          // of 20 gives 0.25.
          model.busy =
            Busy(
              R.string.busy_verifying,
              progress.file,
              progress.done.toFloat() / progress.total.coerceAtLeast(1L),
            )
        }
      }
    } finally {
      // Cleared even if the check throws; then install keeps its old value.
      if (fullHash) model.busy = null
    }
  model.install = next
  if (fullHash) model.say(if (next.playable) R.string.msg_verify_ok else R.string.msg_verify_problems)
}
