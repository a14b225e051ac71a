/*
 * Checks GameConfig against the TOML file at AppPaths.userToml. One test is a save and load round
 * trip that has to leave the user's own lines, comments and other tables alone. The other checks
 * the keys that each InternalResolution and FrameMode produces, and that each value reads back
 * unchanged. toToml's map is checked key by key, while save and load go through the file.
 */
package com.calrelix.dragonburst.data

import com.calrelix.dragonburst.data.InternalResolution.P1080
import com.calrelix.dragonburst.data.InternalResolution.P1440
import com.calrelix.dragonburst.data.InternalResolution.P2160
import com.calrelix.dragonburst.data.InternalResolution.P480
import com.calrelix.dragonburst.data.InternalResolution.P540
import com.calrelix.dragonburst.data.InternalResolution.P720
import com.calrelix.dragonburst.data.InternalResolution.SCREEN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** burstlimit.toml as the Performance, Game and Debug tabs write it (J6, J9, J14). */
@RunWith(RobolectricTestRunner::class)
class GameConfigTest {
    @Test
    fun saveKeepsTheUsersOwnKeysAndLoadReadsTheConfigBack() {
        val file = AppPaths.userToml
        // The starting file has a comment, a key of the user's with a trailing comment, a
        // top-level vibration, a blank line, and a [plugin] table with its own vibration.
        file.writeText("# mine\nuser_key = 'kept' # why\nvibration = false\n\n[plugin]\nvibration = 1\n")
        val config = GameConfig(
            resolution = P1440, presentEffect = "cas", fxaa = "fxaa", anisotropic = 3, frameskip = true, showFps = true,
            fpsDetail = "simple", widescreen = true, renderer = "xenos", deadzone = 0.25, kiChargeRate = 40,
            texturePack = true, texturePackName = "HD Pack", onlineName = "Goku \"Z\"", onlineInputDelay = "6",
            verboseLog = true, inputDelay = "original", menuSounds = false, nativePostLite = false,
        )
        GameConfig.save(config)
        // Data class equality compares every field, so each value set above has to survive the
        // round trip.
        assertEquals(config, GameConfig.load())
        val text = file.readText()
        // Only the top-level vibration value is rewritten, to true. The comment, user_key with its
        // trailing comment, and the blank line stay in place.
        assertTrue(text, text.startsWith("# mine\nuser_key = 'kept' # why\nvibration = true\n\n"))
        // The vibration under [plugin] is a different key; it stays 1 and the table still ends the
        // file.
        assertTrue(text, text.endsWith("\n[plugin]\nvibration = 1\n"))
        // The file still parses, and user_key is still the string kept.
        assertEquals(TomlLite.Value.Str("kept"), TomlLite.read(file)["user_key"])
    }

    @Test
    fun resolutionsAndFrameModesMapToTheirKeysAndBack() {
        // Render height, draw scale and draw percent of each resolution.
        val keys = mapOf(
            P480 to listOf(480, 1, 66), P540 to listOf(540, 1, 75), P720 to listOf(720, 1, 100),
            P1080 to listOf(1080, 1, 100), P1440 to listOf(1440, 2, 100), P2160 to listOf(2160, 3, 100),
        )
        for ((r, expected) in keys) {
            val t = GameConfig(resolution = r).toToml()
            // For example, P480 writes height 480, scale 1 and percent 66, and P1440 writes 1440,
            // 2 and 100. The resolution's name is the failure message.
            assertEquals(r.name, expected, listOf("sa2_render_height_handheld", "draw_resolution_scale_y", "draw_resolution_percent").map { t[it] })
            GameConfig.save(GameConfig(resolution = r))
            assertEquals(r, GameConfig.load().resolution)
        }
        // SCREEN is stored under its own choice key rather than as a height.
        assertEquals("screen", GameConfig(resolution = SCREEN).toToml()["swordman_resolution_choice"])
        GameConfig.save(GameConfig(resolution = SCREEN))
        assertEquals(SCREEN, GameConfig.load().resolution)
        // frame_rate and dbz3_frame_interpolation of each frame mode.
        val modes = mapOf(
            FrameMode.FPS30 to listOf("30", false), FrameMode.FPS60 to listOf("60", false),
            FrameMode.FPS120_NATIVE to listOf("120", false), FrameMode.FPS120_INTERP to listOf("60", true),
        )
        for ((m, expected) in modes) {
            val config = GameConfig().withFrameMode(m)
            // FPS120_INTERP writes frame_rate 60 with interpolation on, while FPS120_NATIVE writes
            // 120 with it off.
            assertEquals(m.name, expected, listOf("frame_rate", "dbz3_frame_interpolation").map { config.toToml()[it] })
            GameConfig.save(config)
            // load has to recover the mode from these two keys alone.
            assertEquals(m, GameConfig.load().frameMode)
        }
    }
}
