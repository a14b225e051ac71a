package com.calrelix.dragonburst.game

/**
 * Bridges into the native core for the overlay.
 *
 * Each wrapper catches [UnsatisfiedLinkError] (some also remember it) so the
 * overlay never crashes the app when the core lacks an export.
 */
object NativeGameState {
  /**
   * These match the values p1Side returns.
   */
  const val SIDE_UNKNOWN = 0
  const val SIDE_LEFT = 1
  const val SIDE_RIGHT = 2

  @Volatile private var available = true

  /** Player 1's side: 0 unknown / 1 left / 2 right. */
  fun p1Side(): Int {
    if (!available) return SIDE_UNKNOWN
    return try {
      nativeP1Side()
    } catch (e: UnsatisfiedLinkError) {
      available = false
      SIDE_UNKNOWN
    }
  }

  /**
   * Sync the core's pause state with the overlay's open state. False when the
   * core is unavailable.
   */
  fun syncPause(overlayOpen: Boolean, pauseQuickMenu: Boolean): Boolean {
    if (!available) return false
    return try {
      nativeSyncPause(overlayOpen, pauseQuickMenu)
    } catch (e: UnsatisfiedLinkError) {
      available = false
      false
    }
  }

  /** Tell the core the app went to the background (true) or came back (false). */
  fun setBackground(background: Boolean) {
    if (!available) return
    try {
      nativeSetBackground(background)
    } catch (e: UnsatisfiedLinkError) {
    }
  }

  /** Fight flag from the running game; -1 when unavailable. */
  fun fightFlag(): Int {
    if (!available) return -1
    return try {
      nativeFightFlag()
    } catch (e: UnsatisfiedLinkError) {
      available = false
      -1
    }
  }

  /** Map-screen state flag; -1 when unavailable. */
  fun mapFlag(): Int {
    if (!available) return -1
    return try {
      nativeMapFlag()
    } catch (e: UnsatisfiedLinkError) {
      -1
    }
  }

  /** One line of battle debug state; null when unavailable. */
  fun battleDebug(): String? {
    if (!available) return null
    return try {
      nativeBattleDebug()
    } catch (e: UnsatisfiedLinkError) {
      null
    }
  }

  /** Dump the live game to [path]; [kind] selects what is dumped. */
  fun dumpFight(path: String, kind: Int) {
    if (available) {
      try {
        // The current wall-clock time in ms goes with every dump. The native Boolean result is
        // dropped.
        nativeDumpFight(path, kind, System.currentTimeMillis())
      } catch (e: UnsatisfiedLinkError) {
      }
    }
  }

  /** Set console variables. False when empty or the core is unavailable. */
  fun setCvars(values: Map<String, String>): Boolean {
    // An empty map returns false without a native call. keys and values iterate in the same order,
    // so names[i] pairs with values[i].
    if (!available || values.isEmpty()) return false
    return try {
      nativeSetCvars(values.keys.toTypedArray(), values.values.toTypedArray())
    } catch (e: UnsatisfiedLinkError) {
      available = false
      false
    }
  }

  /** A console variable's value; "" when the core is unavailable. */
  fun getCvar(name: String): String {
    if (!available) return ""
    return try {
      nativeGetCvar(name)
    } catch (e: UnsatisfiedLinkError) {
      ""
    }
  }

  /** Fire a console command with [args]. False when the core is unavailable. */
  fun invokeCommand(name: String, args: String = ""): Boolean {
    if (!available) return false
    return try {
      nativeInvokeCommand(name, args)
    } catch (e: UnsatisfiedLinkError) {
      false
    }
  }

  /** Play a quick-menu feedback sound natively. */
  fun menuSound(sound: Int) {
    if (!available) return
    try {
      nativeMenuSound(sound)
    } catch (e: UnsatisfiedLinkError) {
      // Core without the export -- just no sound, never a crash.
    }
  }

  /** One line into the core's log. */
  fun logLine(line: String) {
    if (!available) return
    try {
      nativeLogLine(line)
    } catch (e: UnsatisfiedLinkError) {
      // Core without the export -- just no log line.
    }
  }

  /** Status text from the core; "" when unavailable. */
  fun presentInfo(): String {
    if (!available) return ""
    return try {
      nativePresentInfo()
    } catch (e: UnsatisfiedLinkError) {
      ""
    }
  }

  /** Force the core to resume. */
  fun forceResume() {
    if (!available) return
    try {
      nativeForceResume()
    } catch (e: UnsatisfiedLinkError) {
      available = false
    }
  }

  /** True when the core reports the GPU device was lost. */
  fun gpuLost(): Boolean {
    if (!available) return false
    return try {
      nativeGpuLost()
    } catch (e: UnsatisfiedLinkError) {
      false
    }
  }

  /** Tell the core the display's refresh rate. */
  fun setDisplayHz(hz: Float) {
    // This call is not gated on available, so it is attempted even after another wrapper has
    // cleared the flag.
    try {
      nativeSetDisplayHz(hz)
    } catch (e: UnsatisfiedLinkError) {
    }
  }

  @JvmStatic private external fun nativeSyncPause(overlayOpen: Boolean, pauseQuickMenu: Boolean): Boolean
  @JvmStatic private external fun nativeSetBackground(background: Boolean)
  @JvmStatic private external fun nativeP1Side(): Int
  @JvmStatic private external fun nativeFightFlag(): Int
  @JvmStatic private external fun nativeMapFlag(): Int
  @JvmStatic private external fun nativeBattleDebug(): String
  @JvmStatic private external fun nativeDumpFight(path: String, kind: Int, ms: Long): Boolean
  @JvmStatic private external fun nativeSetCvars(names: Array<String>, values: Array<String>): Boolean
  @JvmStatic private external fun nativeGetCvar(name: String): String
  @JvmStatic private external fun nativeInvokeCommand(name: String, args: String): Boolean
  @JvmStatic private external fun nativeMenuSound(sound: Int)
  @JvmStatic private external fun nativeLogLine(line: String)
  @JvmStatic private external fun nativePresentInfo(): String
  @JvmStatic private external fun nativeForceResume()
  @JvmStatic private external fun nativeGpuLost(): Boolean
  @JvmStatic private external fun nativeSetDisplayHz(hz: Float)

  // Sound ids for [menuSound].
  const val SOUND_MOVE = 0
  const val SOUND_CONFIRM = 1
  const val SOUND_BACK = 2
  const val SOUND_DENIED = 3
  /**
   * There is no id 4. OPEN and CLOSE are 5 and 6, the values MenuController passes for open and
   * close.
   */
  const val SOUND_OPEN = 5
  const val SOUND_CLOSE = 6
}
