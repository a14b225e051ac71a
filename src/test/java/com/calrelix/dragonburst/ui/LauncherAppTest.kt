/*
 * Checks the launcher shell: that the tab bar reaches the Mods, Textures and About screens, and
 * that the start-up notice offering the screen's resolution rewrites the game config. The second
 * test launches LauncherActivity itself rather than through onTab, because onTab marks that notice
 * as already shown.
 */
package com.calrelix.dragonburst.ui

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.LauncherActivity
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.GameConfig
import com.calrelix.dragonburst.data.InternalResolution
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.hostDevice
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theTabBarOpensModsTexturesAndAbout() = compose.onTab("Home") {
        // Each pair is a tab title and a text expected on that tab's screen; the role matcher
        // keeps the click on the tab bar entry.
        listOf("Mods" to "Enable mods", "Textures" to "Replace textures", "About" to "Check for updates")
            .forEach { (tab, text) ->
                compose.onNode(hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
                    .performScrollTo().performClick()
                compose.onNodeWithText(text).assertExists()
            }
    }

    @Test
    fun theSmallScreenNoticeSwitchesToTheScreenResolution() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        hostDevice(context)
        // Only the GPU notice and the update check are set aside; screenResNoticeShown stays unset
        // so the resolution notice appears.
        val prefs = LauncherPrefs(context).apply { gpuNoticeShown = true; checkUpdatesOnStart = false }
        ActivityScenario.launch(LauncherActivity::class.java).use {
            // The same first-write wait onTab uses: the notice is looked for only once the config
            // file exists.
            compose.waitFor { AppPaths.userToml.isFile }
            compose.onNodeWithText("Use the screen's resolution?").assertExists()
            compose.onNodeWithText("Use screen resolution").performClick()
            // waitFor because the choice reaches the config file only after the click returns.
            compose.waitFor { GameConfig.load().resolution == InternalResolution.SCREEN }
            compose.onNodeWithText("Use the screen's resolution?").assertDoesNotExist()
            // Answering the notice also records it as shown.
            assertTrue(prefs.screenResNoticeShown)
        }
    }
}
