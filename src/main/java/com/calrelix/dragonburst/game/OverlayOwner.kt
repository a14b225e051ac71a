/*
 * Gives a Compose overlay a lifecycle and saved-state owner of its own. The constructor attaches
 * and restores the saved state, then sets the lifecycle straight to RESUMED; destroy moves it to
 * DESTROYED.
 */
package com.calrelix.dragonburst.game

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Standalone lifecycle / saved-state owner for the Compose overlay, kept RESUMED
 * so compositions render until [destroy].
 */
class OverlayOwner : LifecycleOwner, SavedStateRegistryOwner {
  private val registry = LifecycleRegistry(this)
  private val savedState = SavedStateRegistryController.create(this)

  override val lifecycle: Lifecycle get() = registry
  override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

  init {
    // Attach and restore happen before the state is raised, because the controller rejects a
    // restore once the lifecycle has reached STARTED. Passing null restores nothing.
    savedState.performAttach()
    savedState.performRestore(null)
    registry.currentState = Lifecycle.State.RESUMED
  }

  fun destroy() {
    // DESTROYED is final for a LifecycleRegistry, so this owner cannot be resumed afterwards.
    registry.currentState = Lifecycle.State.DESTROYED
  }
}
