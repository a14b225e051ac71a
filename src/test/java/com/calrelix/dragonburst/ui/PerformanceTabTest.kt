/*
 * Checks that choices on the Performance tab reach the game's TOML config: a graphics preset, the
 * smooth 120 rate on a 120 Hz display, and the renderer switch that takes away the 1080p
 * resolution. Values are read back raw through TomlLite, or through GameConfig where the test
 * checks a parsed setting.
 */
package com.calrelix.dragonburst.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.GameConfig
import com.calrelix.dragonburst.data.GraphicsPreset
import com.calrelix.dragonburst.data.InternalResolution
import com.calrelix.dragonburst.data.TomlLite
import com.calrelix.dragonburst.data.matchingPreset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class PerformanceTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun toml() = TomlLite.read(AppPaths.userToml)

    // Held for the whole test: Android keeps Display objects weakly, and the shadow's rate is per object.
    private val display = ShadowDisplay.getDefaultDisplay()

    @Test
    fun presetIsWrittenToTheGameConfig() = compose.onTab("Performance") {
        compose.onNodeWithText("Light").performScrollTo().performClick()
        // Once this key shows the preset, the other keys are read without waiting.
        compose.waitFor { toml()["draw_resolution_percent"] == TomlLite.Value.Num(75) }
        assertEquals(TomlLite.Value.Str("fsr"), toml()["present_effect"])
        // frame_rate is stored as a string, not a number.
        assertEquals(TomlLite.Value.Str("30"), toml()["frame_rate"])
        // matchingPreset maps the loaded config back to LIGHT, so every value it compares matches
        // the preset.
        assertEquals(GraphicsPreset.LIGHT, GameConfig.load().matchingPreset())
    }

    /** On a 120 Hz screen, smooth 120 runs the game at 60 and lets it generate the frames between. */
    @Test
    fun smooth120RunsTheGameAt60WithInterpolation() {
        // Set before onTab so the tab sees a 120 Hz screen when it opens.
        shadowOf(display).setRefreshRate(120f)
        compose.onTab("Performance") {
            compose.onNodeWithText("120 (smooth)").performScrollTo().performClick()
            compose.waitFor { toml()["dbz3_frame_interpolation"] == TomlLite.Value.Bool(true) }
            // The game's own rate stays at 60; interpolation makes up the rest of the 120.
            assertEquals(TomlLite.Value.Str("60"), toml()["frame_rate"])
            compose.onNodeWithText("Adds a little input lag.", substring = true).assertExists()
        }
    }

    @Test
    fun xeniaTakesAwayTheRenutOnlyResolution() = compose.onTab("Performance") {
        compose.onNodeWithText("1080p").performScrollTo().performClick()
        // 1080p is stored first so the renderer switch has a resolution to take away.
        compose.waitFor { GameConfig.load().resolution == InternalResolution.P1080 }
        compose.onNodeWithText("Xenia").performScrollTo().performClick()
        compose.onNodeWithText("1080p").assertDoesNotExist()
        compose.onNodeWithText("1080p is only available with the Renut renderer.").assertExists()
        // Choosing Xenia writes xenos as the renderer.
        compose.waitFor { toml()["swordman_renderer"] == TomlLite.Value.Str("xenos") }
    }
}
