/*
 * Types into the Game tab's text fields and checks the cleaned values: the online name in the game
 * TOML, and the LAN mode and host IP in LauncherPrefs. field matches a node that accepts text
 * input and carries the given label.
 */
package com.calrelix.dragonburst.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.LanMode
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.data.TomlLite
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** The game reads online_name from burstlimit.toml: printable ASCII only, at most 15. */
    @Test
    fun onlineNameAndLanHostReachTheGame() = compose.onTab("Game") {
        field("Online name").performScrollTo().performTextInput("Goku★Vegeta Blue 2")
        // Traced: the star is not printable ASCII and is dropped, and the remaining 17 characters
        // are cut to 15, so the trailing space and 2 go.
        compose.waitFor { TomlLite.read(AppPaths.userToml)["online_name"] == TomlLite.Value.Str("GokuVegeta Blue") }

        compose.onNodeWithText("Join").performScrollTo().performClick()
        // The typed text ends in x1, which the stored host leaves out; Join was clicked first so
        // the field is there to type into.
        field("Host IP address").performScrollTo().performTextInput("192.168.100.200x1")
        val prefs = LauncherPrefs(context)
        // Both prefs are read straight after typing, with no wait, so they are stored as the input
        // arrives.
        assertEquals(LanMode.JOIN, prefs.lanMode)
        assertEquals("192.168.100.200", prefs.lanHostIp)
    }
}
