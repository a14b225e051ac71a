/*
 * Checks under Robolectric that the launcher opens on its home tab, with the ISO import action and
 * the not-installed state both showing.
 */
package com.calrelix.dragonburst

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before each launch, so the launcher's view model is built with this test's Application.
     */
    @Before
    fun setUp() = hostDevice(ApplicationProvider.getApplicationContext())

    @Test
    fun startsOnTheHomeTab() {
        ActivityScenario.launch(LauncherActivity::class.java).use {
            compose.onNodeWithText("Import ISO").assertExists()
            compose.onNodeWithText("Not installed").assertExists()
        }
    }
}
