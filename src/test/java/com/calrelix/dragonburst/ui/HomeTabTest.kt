/*
 * Checks the Home tab's game orientation choice and its Add to home screen button. Robolectric's
 * ShortcutManager shadow keeps requested pinned shortcuts, so the first test reads back the one
 * shortcut and checks that it starts GameActivity with the play action; the second turns pin
 * support off before launch and expects a message and no shortcut.
 */
package com.calrelix.dragonburst.ui

import android.content.Context
import android.content.pm.ShortcutManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.data.GameOrientation
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.game.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun orientationIsStoredAndTheShortcutStartsTheGame() = compose.onTab("Home") {
        compose.onNodeWithText("Reverse landscape").performScrollTo().performClick()
        // Read right after the click, so the orientation is stored synchronously.
        assertEquals(GameOrientation.REVERSE, LauncherPrefs(context).gameOrientation)

        compose.onNodeWithText("Add to home screen").performScrollTo().performClick()
        compose.onNodeWithText("Shortcut requested. Confirm it on your home screen.").assertExists()
        // single fails unless exactly one shortcut was pinned, so a second request would also fail
        // the test.
        val pinned = context.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals(LauncherViewModel.PLAY_ACTION, pinned.intent!!.action)
        assertEquals(GameActivity::class.java.name, pinned.intent!!.component!!.className)
    }

    @Test
    fun aHomeScreenWithoutPinnedShortcutsIsToldSo() {
        val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
        // Set before onTab launches the activity, so the button finds pinning unsupported on its
        // first click.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        compose.onTab("Home") {
            compose.onNodeWithText("Add to home screen").performScrollTo().performClick()
            compose.onNodeWithText("Your home screen app doesn't support shortcuts.").assertExists()
            assertTrue(shortcuts.pinnedShortcuts.isEmpty())
        }
    }
}
