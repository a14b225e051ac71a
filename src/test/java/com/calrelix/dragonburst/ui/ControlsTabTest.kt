/*
 * Drives the launcher's Controls tab under Robolectric and checks what each control leaves behind:
 * the stored touch mode, the layout files Reset deletes, the activity Edit layout starts, and how
 * an old on/off touch preference is shown. Each test opens the tab through onTab, which starts a
 * fresh LauncherActivity, so any preference or file a test needs must be in place before that
 * call.
 */
package com.calrelix.dragonburst.ui

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.controls.ControlLayoutStore
import com.calrelix.dragonburst.controls.ControlsEditorActivity
import com.calrelix.dragonburst.controls.GameActions
import com.calrelix.dragonburst.controls.LayoutKind
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.data.TouchMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlsTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun touchModeIsStoredResetClearsEveryLayoutAndTheEditorOpens() {
        // A default layout is saved for every LayoutKind so Reset has files to delete; the list
        // below names the three files these saves are expected to create.
        LayoutKind.entries.forEach { ControlLayoutStore.save(GameActions.defaultLayout(it)) }
        val files = listOf(AppPaths.controlsFile, AppPaths.controlsMenuFile, AppPaths.controlsMapFile)
        assertTrue(files.all { it.isFile })
        compose.onTab("Controls") { launcher ->
            compose.onNodeWithText("On").performScrollTo().performClick()
            // Read right after the click with no waitFor, so the touch mode is already stored when
            // the click returns.
            assertEquals(TouchMode.ON, LauncherPrefs(context).touchMode)

            compose.onNodeWithText("Reset").performScrollTo().performClick()
            // The first click opens a confirmation, and the page's own Reset button still matches
            // the text, so the dialog ancestor picks the dialog's button.
            compose.onNode(hasText("Reset") and hasAnyAncestor(isDialog())).performClick()
            // The confirmation removes all three layout files, not only one of them.
            assertFalse(files.any { it.exists() })

            compose.onNodeWithText("Edit layout").performScrollTo().performClick()
            launcher.onActivity {
                // The shadow records started activities instead of running them, so the recorded
                // intent's component names the class Edit layout asked for.
                assertEquals(ControlsEditorActivity::class.java.name,
                    shadowOf(it).nextStartedActivity.component!!.className)
            }
        }
    }

    /** A user from before touch_mode had only the on/off switch: off stays off. */
    @Test
    fun legacyTouchSwitchShowsAsItsMode() {
        // commit writes synchronously, so the legacy switch is on disk before onTab starts the
        // activity; no touch_mode key is written, leaving only the old one to read.
        context.getSharedPreferences(LauncherPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(LauncherPrefs.KEY_TOUCH_ENABLED, false).commit()
        compose.onTab("Controls") {
            compose.onNodeWithText("Off").assertIsSelected()
        }
    }
}
