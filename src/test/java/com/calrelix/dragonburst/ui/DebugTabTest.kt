/*
 * Checks that the Debug tab's two logging switches reach the game's TOML config, which toml()
 * reads from disk afresh on every poll. waitFor is needed because the config write has not
 * finished by the time a click returns, and each switch is awaited before the next is clicked.
 */
package com.calrelix.dragonburst.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.TomlLite
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun toml() = TomlLite.read(AppPaths.userToml)

    @Test
    fun logSwitchesReachTheGameConfig() = compose.onTab("Debug") {
        compose.switchOf("Verbose logging").performClick()
        compose.waitFor { toml()["log_level"] == TomlLite.Value.Str("debug") }
        compose.switchOf("Performance log").performClick()
        compose.waitFor { toml()["dbz3_perf_logging"] == TomlLite.Value.Bool(true) }
    }
}
