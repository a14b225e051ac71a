/*
 * Follows a driver from a GitHub release list to the active driver folder on the Drivers tab. The
 * github rule registers one release for the first DriverRepository source and none for the second,
 * so one test covers both a working and a failing list. adreno runs before each test so the tab
 * offers the list, and h2400dp makes the screen 2400dp tall.
 */
package com.calrelix.dragonburst.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.net.GitHubStandIn
import com.calrelix.dragonburst.net.zipOf
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class DriversReleasesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val github = GitHubStandIn()

    /** The release list is offered on an Adreno only. */
    @Before
    fun adreno() {
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        ShadowBuild.setSystemOnChipModel("SM8550")
    }

    @Test
    fun aReleasedDriverZipIsDownloadedInstalledAndActivated() {
        val source = DriverRepository.SOURCES.first()
        val library = ByteArray(512) { it.toByte() }
        // The release carries the driver zip and a name.txt; the list shows the name.txt text,
        // while the installed and current driver labels use the zip name less .zip, turnip-v25.
        github.release("${source.owner}/${source.repo}", "v25.0",
            "turnip-v25.zip" to zipOf("turnip/libvulkan_freedreno.so" to library), "name.txt" to "Turnip 25".toByteArray())
        compose.onTab("Drivers") {
            compose.waitFor { compose.shown("Turnip 25") }
            compose.onNodeWithText("Download").performScrollTo().performClick()
            // Download installs the driver as well, so it appears under Installed drivers without
            // a separate import.
            compose.waitFor { compose.shown("Driver installed: turnip-v25") }
            compose.onNodeWithText("Installed drivers").assertExists()
            compose.onNodeWithText("Use").performScrollTo().performClick()
            compose.waitFor { compose.shown("Current driver: turnip-v25") }
            // Use copies the library from the zip's turnip folder to the top of activeDriverDir,
            // byte for byte.
            assertArrayEquals(library, File(AppPaths.activeDriverDir, "libvulkan_freedreno.so").readBytes())

            // A source whose releases can't be fetched says so.
            compose.onNodeWithText(DriverRepository.SOURCES[1].owner).performScrollTo().performClick()
            compose.waitFor { compose.shown("Couldn't load the release list. Check your connection.") }
        }
    }
}
