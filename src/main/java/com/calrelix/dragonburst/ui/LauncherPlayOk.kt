package com.calrelix.dragonburst.ui

import android.content.Context
import com.calrelix.dragonburst.data.GameLib
import com.calrelix.dragonburst.data.ImportException

/**
 * Ensures the game is installed, reporting progress to the [LauncherViewModel]. `false` when
 * the install could not finish — the specific error has already been told to the user.
 */
internal fun launcherPlayOk(context: Context, model: LauncherViewModel): Boolean {
  if (GameLib.ready(context)) return true
  return try {
    GameLib.install(context) { model.busy = model.importProgress(it) }
    true
  } catch (e: ImportException) {
    model.importError(e)
    false
  } finally {
    // Runs on success, on ImportException and on any other throw, so the busy indicator is always
    // cleared.
    model.busy = null
  }
}
