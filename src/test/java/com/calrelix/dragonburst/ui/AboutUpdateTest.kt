/*
 * Drives the update check through the launcher's Compose UI against the GitHubStandIn rule, which
 * serves releases of the app's own repo. The first test uses the About tab's manual check: it
 * first finds nothing newer, then downloads a newer release's APK and opens the package installer.
 * The second launches LauncherActivity, lets the check on start find a release without an APK, and
 * follows the release-page and skip actions. Releases are written before each check, so each check
 * sees only what has been published up to that point.
 */
package com.calrelix.dragonburst.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.DragonBurstApp
import com.calrelix.dragonburst.LauncherActivity
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.hostDevice
import com.calrelix.dragonburst.net.GitHubStandIn
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val github = GitHubStandIn()

    /**
     * Built from the app's own owner and repo constants, so the server answers the same path the
     * app queries.
     */
    private val repo = "${DragonBurstApp.GITHUB_OWNER}/${DragonBurstApp.GITHUB_REPO}"
    private val app = ApplicationProvider.getApplicationContext<DragonBurstApp>()

    @Test
    fun theCheckByHandFindsTheOwnVersionUpToDateAndInstallsANewerOne() = compose.onTab("About") {
        // With only this release published, the manual check reports that the app is up to date.
        github.release(repo, "0.2.2", "body.md" to "The current release.".toByteArray())
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.waitFor { compose.shown("You have the latest version.") }

        // A newer release, with its APK.
        val apk = ByteArray(3000) { it.toByte() }
        // Published after 0.2.2, so release() stamps it as the newest. It carries the APK asset,
        // and its body.md text appears in the dialog.
        github.release(repo, "1", "DragonBurst.apk" to apk, "body.md" to "Faster loading.".toByteArray())
        compose.onNodeWithText("Check for updates").performClick()
        compose.waitFor { compose.shown("Update available") }
        compose.onNodeWithText("Faster loading.").assertExists()
        compose.onNodeWithText("Download and install").performClick()

        // The installer is opened on the main thread once the APK is on disk.
        compose.waitFor { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The APK is saved as DragonBurst-<tag>.apk in the updates folder and handed over as a
        // content URI of the app's file authority, with the package-archive MIME type.
        assertEquals("content://com.calrelix.dragonburst.files/updates/DragonBurst-1.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertArrayEquals(apk, File(AppPaths.updatesDir, "DragonBurst-1.apk").readBytes())
    }

    @Test
    fun theCheckOnStartOffersTheReleasePageWithoutApkAndSkipsTheVersion() {
        hostDevice(app)
        // Both notices are marked as shown before launch. The check on start then brings up the
        // update dialog with no press needed.
        val prefs = LauncherPrefs(app).apply { gpuNoticeShown = true; screenResNoticeShown = true }
        // A release with notes but no APK, so the dialog offers the release page instead of a
        // download.
        github.release(repo, "1", "body.md" to "Notes only.".toByteArray())
        ActivityScenario.launch(LauncherActivity::class.java).use {
            compose.waitFor { compose.shown("Update available") }
            compose.onNodeWithText("Open release page").performClick()
            // The release page link is the server's origin plus /<repo>/releases/tag/<tag>.
            assertEquals("${github.origin}/$repo/releases/tag/1", shadowOf(app).nextStartedActivity.data.toString())
            compose.onNodeWithText("Skip this version").performClick()
            compose.onNodeWithText("Update available").assertDoesNotExist()
            // Skipping closes the dialog and saves the tag in skippedUpdate.
            assertEquals("1", prefs.skippedUpdate)
        }
    }
}
