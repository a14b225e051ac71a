/*
 * Imports driver files through the Drivers tab's system file picker and checks what lands in
 * driversDir and activeDriverDir, which labels appear and which preferences change. import writes
 * the bytes to a cache file and hands it to pick, so no real picker runs. The tests cover a zip
 * with meta.json, a bare .so, inputs holding no driver, and the compatibility and bisect switches,
 * for which the SoC is set before launch.
 */
package com.calrelix.dragonburst.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.LauncherActivity
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.net.GitHubStandIn
import com.calrelix.dragonburst.net.zipOf
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class DriversTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** On an Adreno the tab fetches releases: from GitHub's stand-in, never the network. */
    @get:Rule
    val github = GitHubStandIn()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Clicks the import button and picks a file [name] holding [bytes] in the system picker. */
    private fun ActivityScenario<LauncherActivity>.import(name: String, bytes: ByteArray) =
        pick(compose, "Import driver (zip)", File(context.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun aDriverZipPickedInTheFilesIsInstalled() = compose.onTab("Drivers") { launcher ->
        val library = ByteArray(256) { it.toByte() }
        // meta.json supplies the name, version and library name the tab shows for this driver.
        val meta = """{"name": "Turnip 24", "driverVersion": "24.3", "libraryName": "libvulkan_freedreno.so"}"""
        launcher.import("Turnip_v24.zip",
            zipOf("turnip/libvulkan_freedreno.so" to library, "turnip/meta.json" to meta.toByteArray()))
        compose.waitFor { compose.shown("Driver installed: Turnip 24") && compose.shown("24.3 · libvulkan_freedreno.so") }
        // Unpacked under the zip's name less .zip, with the inner turnip folder dropped:
        // turnip/libvulkan_freedreno.so ends up as Turnip_v24/libvulkan_freedreno.so.
        assertArrayEquals(library, File(AppPaths.driversDir, "Turnip_v24/libvulkan_freedreno.so").readBytes())
    }

    /**
     * A bare library works too; using a driver forgets the last one's failed boot, and deleting the
     * driver in use goes back to the system driver.
     */
    @Test
    fun aBareLibraryIsUsedAndDeletingItFallsBackToTheSystemDriver() {
        val store = context.getSharedPreferences(LauncherPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        // Seeds both boot-tracking keys with a value so the test can see Use remove every key
        // starting with driver_boot.
        store.edit().putString("driver_boot_failed", "old").putString("driver_boot_pending", "old").commit()
        compose.onTab("Drivers") { launcher ->
            launcher.import("libvulkan_custom.so", ByteArray(64))
            // A bare .so has no metadata, so its label is the file name less .so.
            compose.waitFor { compose.shown("Driver installed: libvulkan_custom") && compose.shown("Use") }
            compose.onNodeWithText("Use").performClick()
            compose.waitFor { compose.shown("Current driver: libvulkan_custom") }
            assertTrue(File(AppPaths.activeDriverDir, "libvulkan_custom.so").isFile)
            assertTrue(store.all.keys.none { it.startsWith("driver_boot") })

            compose.onNodeWithContentDescription("Delete").performClick()
            compose.waitFor { compose.shown("Current driver: system driver") }
            // Deleting the driver in use removes activeDriverDir as well as the installed copy;
            // File.list returns null once a folder is gone, hence isNullOrEmpty.
            assertTrue(!AppPaths.activeDriverDir.exists() && AppPaths.driversDir.list().isNullOrEmpty())
        }
    }

    @Test
    fun whatHoldsNoDriverIsRefusedAndLeavesNothing() = compose.onTab("Drivers") { launcher ->
        launcher.import("docs.zip", zipOf("README.md" to "notes".toByteArray()))
        compose.waitFor { compose.shown("No Vulkan driver library found in docs.zip.") }
        // Bytes that are no zip at all get a different message from a zip that only lacks a
        // library.
        launcher.import("notes.zip", "not a zip".toByteArray())
        compose.waitFor { compose.shown("Not a valid driver zip: notes.zip") }
        assertTrue(AppPaths.driversDir.list().isNullOrEmpty())
        compose.onNodeWithText("Installed drivers").assertDoesNotExist()
    }

    /** On an Adreno each compatibility switch sets its own bit; bisect mode starts from its first step. */
    @Test
    fun turnipCompatSwitchesSetTheirOwnBitsAndBisectStartsOver() {
        // Set before onTab so the tab sees this SoC as it opens.
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        ShadowBuild.setSystemOnChipModel("SM8550")
        compose.onTab("Drivers") {
            // The release list (none here) is fetched as the tab opens; its end is awaited too.
            compose.waitFor { compose.shown("Couldn't load the release list. Check your connection.") }
            val prefs = LauncherPrefs(context)
            compose.switchOf("Render in system memory (no GMEM)").performClick()
            compose.switchOf("Shader compiler: no FP16").performClick()
            // Each switch owns one bit: no GMEM is 2 and no FP16 is 512, so both on gives 514, and
            // turning no GMEM off leaves 512.
            assertEquals(2 or 512, prefs.turnipCompatFlags)
            compose.switchOf("Render in system memory (no GMEM)").performClick()
            assertEquals(512, prefs.turnipCompatFlags)

            // Set by hand to a later step so the switch's reset to 0 can be seen.
            prefs.turnipBisectStep = 5
            compose.switchOf("Find the culprit (bisect mode)").performClick()
            assertEquals(0, prefs.turnipBisectStep)
            compose.onNodeWithText("Next game start tries: 0 base", substring = true).assertExists()
        }
    }
}
