/*
 * Installs a mod and a texture pack through their tabs' file picker buttons and checks the files
 * and config they change. The mod test feeds its zip through a named pipe so the install stays
 * busy until the test has seen the progress overlay, then switches the mod off and waits for
 * mods.toml to list nothing enabled. The texture test adds a Base pack before launch, installs a
 * second pack and then selects Base again; h1600dp makes the screen 1600dp tall.
 */
package com.calrelix.dragonburst.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.LauncherActivity
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.GameConfig
import com.calrelix.dragonburst.net.zipOf
import com.calrelix.dragonburst.textures.TexturePacks
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ModsTexturesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aModZipIsInstalledWhileBusyListedAndSwitchedOff() = compose.onTab("Mods") { launcher ->
        // A pipe: the install reads the zip only once the test writes it, after seeing the overlay.
        val zip = File(context.cacheDir, "Saiyan_Pack.zip")
        // mkfifo needs a Unix-like host; a non-zero exit fails here rather than later as an
        // unreadable file.
        assertTrue(ProcessBuilder("mkfifo", zip.path).start().waitFor() == 0)
        launcher.pick(compose, "Install mod (zip)", zip)
        compose.waitFor { compose.shown("Installing mod…") }
        // Writing to the pipe blocks until the install opens it for reading; the thread is a
        // daemon so a write left waiting can't keep the test JVM alive.
        thread(isDaemon = true) {
            zip.writeBytes(zipOf("mod.toml" to "name = \"Saiyan Pack\"\n".toByteArray(), "aura.bin" to ByteArray(64)))
        }
        compose.waitFor { compose.shown("Saiyan Pack") }
        // The success message begins with Installed: and goes on with text this test doesn't fix,
        // hence the substring match.
        compose.onNodeWithText("Installed: ", substring = true).assertExists()
        compose.onNodeWithText("Installing mod…").assertDoesNotExist()

        val enabled = File(AppPaths.modsDir, "mods.toml")
        // Right after install the mod counts as enabled, so the list is not empty.
        assertFalse("enabled = []" in enabled.readText())
        compose.switchOf("Saiyan Pack").performClick()
        compose.waitFor { "enabled = []" in enabled.readText() }
    }

    @Test
    fun aTexturePackZipIsInstalledSelectedAndValidatedAndAnotherPackSelected() {
        // Made before onTab so the pack list already holds Base when the tab opens; an empty
        // replace folder is enough for it to be listed.
        File(TexturePacks.packsRoot, "Base/replace").mkdirs()
        compose.onTab("Textures") { launcher ->
            // What validation reads of a PNG: "PNG" at byte 1 and its size (4x4) at bytes 16-23.
            val png = ByteArray(24).also { "PNG".toByteArray().copyInto(it, 1); it[19] = 4; it[23] = 4 }
            // The zip's name less .zip becomes the pack name, which the config check below expects
            // to be pack.
            val zip = File(context.cacheDir, "pack.zip").apply { writeBytes(zipOf("hd/0123456789abcdef_hair.png" to png)) }
            launcher.pick(compose, "Install pack (zip)", zip)
            compose.waitFor { compose.shown("Valid: 1") }
            compose.onNodeWithText("All textures are valid").assertExists()
            // Installing also turns texture packs on and selects the new pack in the game config.
            GameConfig.load().let { assertTrue(it.texturePack && it.texturePackName == "pack") }

            // The packs' radio buttons, in list order: Base, pack.
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
            compose.waitFor { GameConfig.load().texturePackName == "Base" }
        }
    }
}
