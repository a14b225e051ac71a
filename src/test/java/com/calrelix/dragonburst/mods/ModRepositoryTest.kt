/*
 * Exercises ModRepository on the real mods folder. It installs picked zips, reads and rewrites the
 * enabled list in mods.toml, derives each mod's display name, type and problems from its files,
 * deletes mods and flattens nested mods. Files are built with the file helper or written as zips
 * into a picks folder that FolderProvider.doc later opens by name. Each assertion comes after the
 * repository call that changes the disk, so the results show what each call leaves behind.
 */
package com.calrelix.dragonburst.mods

import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.DragonBurstApp
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.FolderProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Mods tab's rules (J11): mods/ folders, mods.toml and the problems shown for each mod. */
@RunWith(RobolectricTestRunner::class)
class ModRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<DragonBurstApp>()
    /**
     * A getter, so each use reads AppPaths.modsDir again rather than keeping one File.
     */
    private val mods get() = AppPaths.modsDir

    /**
     * Creates the missing parent folders first. The default text "x" keeps every file non-empty.
     */
    private fun file(rel: String, text: String = "x") = File(mods, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun zipsInstallAsEnabledModsAndUnsafeOrOtherFilesAreRefused() {
        val picks = File(app.cacheDir, "picks")
        // The zips written to this folder are opened later through FolderProvider.doc(name).
        FolderProvider.picker(picks)
        fun zip(name: String, vararg entries: Pair<String, String>) = ZipOutputStream(File(picks, name).outputStream()).use { z ->
            entries.forEach { (path, text) -> z.putNextEntry(ZipEntry(path)); z.write(text.toByteArray()) }
        }
        zip("Cool.zip", "mod.toml" to "name = \"Cool\"", "chara/body.bin" to "x")
        // The second entry's path climbs out of the target folder, which makes the whole zip fail
        // with UNSAFE_PATH.
        zip("Evil.zip", "ok.txt" to "x", "../evil.txt" to "x")
        File(picks, "Text.zip").writeText("not a zip")
        fun install(name: String) = ModRepository.installZip(app, FolderProvider.doc(name), name)
        val installed = install("Cool.zip")
        // installZip returns the folder names it created, and they come back as the enabled list,
        // so an install also enables the mod.
        assertEquals(installed, ModRepository.enabledList())
        val mod = ModRepository.listAll().single()
        // The zip held two entries but fileCount is 1, so mod.toml is not counted. The display
        // name comes from mod.toml's name.
        assertEquals(listOf(installed.single(), "Cool", true, 1), listOf(mod.folderName, mod.displayName, mod.enabled, mod.fileCount))
        for ((name, reason) in listOf("Evil.zip" to ModInstallException.Reason.UNSAFE_PATH, "Text.zip" to ModInstallException.Reason.NOT_ZIP)) {
            assertEquals(reason, try { install(name); null } catch (e: ModInstallException) { e.reason })
        }
        // The refused installs leave nothing behind: no escaped file exists, and only Cool's
        // folder sits next to mods.toml.
        assertFalse(File(mods, "evil.txt").exists())
        assertEquals(listOf(installed.single()), mods.list()!!.filter { it != "mods.toml" })
    }

    @Test
    fun modsTomlSwitchesModsAndEachModShowsItsProblems() {
        // The enabled list holds a comment, an inline comment, a trailing comma and a folder that
        // does not exist. All of these still parse into the two names, in their written order.
        file("mods.toml", "# written by the main menu\nenabled = [\n  \"A mod\", # first\n  \"Gone\",\n]\n")
        file("A mod/mod.toml", "name = \"A\"\nversion =\n")
        file("A mod/chara/shared.bin")
        // Both mods ship shared.bin at different depths. A's problem names the file in upper case
        // and names B_mod, which comes later in the enabled list, as the mod that overrides it.
        file("B_mod/shared.bin")
        file("C slot/slot.toml", "model = \"chara/missing.dat\"\nicon = \"icon.png\"\nurl = \"http://x/y.png\"")
        file("C slot/chara/body.dat")
        File(mods, "D empty").mkdirs()
        assertEquals(listOf("A mod", "Gone"), ModRepository.enabledList())
        // Enabling by folder name appends B_mod, and the missing "Gone" entry disappears from the
        // rewritten list.
        ModRepository.setEnabled("B_mod", true)
        assertEquals(listOf("A mod", "B_mod"), ModRepository.enabledList())
        val all = ModRepository.listAll().associateBy { it.folderName }
        assertEquals(
            listOf(ModProblem.BadToml("mod.toml", "linha 2: missing value"), ModProblem.Overridden("SHARED.BIN", "B_mod")),
            all.getValue("A mod").problems,
        )
        // With no mod.toml, the display name is the folder name with the underscore turned into a
        // space.
        assertEquals("B mod", all.getValue("B_mod").displayName)
        // slot.toml makes the mod a CHARACTER mod. Its model path points at a file that does not
        // exist, and that is the only problem reported.
        assertEquals(ModType.CHARACTER to listOf(ModProblem.MissingFile("chara/missing.dat")), all.getValue("C slot").let { it.type to it.problems })
        // A folder with no files gets the single Empty problem.
        assertEquals(listOf(ModProblem.Empty), all.getValue("D empty").problems)
        ModRepository.setEnabled(all.getValue("A mod"), false)
        // Once A is disabled it no longer counts as overridden, because only enabled mods clash.
        assertEquals(emptyList<ModProblem>(), ModRepository.listAll().first().problems.filterIsInstance<ModProblem.Overridden>())
        assertTrue(ModRepository.delete(all.getValue("B_mod")))
        // Deleting B removes its folder and its enabled entry together. The remaining mods are
        // listed by folder name.
        assertEquals(listOf("A mod", "C slot", "D empty") to emptyList<String>(), ModRepository.listAll().map { it.folderName } to ModRepository.enabledList())
    }

    @Test
    fun fixingANestedModMovesItsFilesUpOneFolder() {
        file("E/inner/chara/body")
        file("E/inner/mod.toml", "name = \"E\"")
        // The problem list is replaced so that fixNested is told which subfolder to lift.
        val mod = ModRepository.listAll().single().copy(problems = listOf(ModProblem.Nested("inner")))
        assertTrue(ModRepository.fixNested(mod))
        // The contents of inner now sit directly in E, and inner itself is gone.
        assertEquals(setOf("chara", "mod.toml"), File(mods, "E").list()!!.toSet())
        assertEquals("E", ModRepository.listAll().single().displayName)
    }
}
