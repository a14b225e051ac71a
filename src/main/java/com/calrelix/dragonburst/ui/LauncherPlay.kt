/*
 * Each step runs on the IO dispatcher in turn, and the game activity is started from the caller's
 * context only after both have finished.
 */
package com.calrelix.dragonburst.ui

import android.content.Context
import android.content.Intent
import com.calrelix.dragonburst.game.GameActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installs what is missing, runs the pre-launch step and starts [GameActivity]. */
suspend fun launcherPlay(context: Context, model: LauncherViewModel) {
  val ok = withContext(Dispatchers.IO) { launcherPlayOk(context, model) }
  // launcherPlayOk returns false only after it has already shown the install error, so the launch
  // simply stops here.
  if (!ok) return
  withContext(Dispatchers.IO) { launcherPrepareGame(model) }
  context.startActivity(Intent(context, GameActivity::class.java).setAction(LauncherViewModel.PLAY_ACTION))
}
