/*
 * Tests import, verify and play through LauncherViewModel and GameFiles, against files built in
 * the cache's picks folder, which FolderProvider serves as picked documents. Helpers write a
 * minimal XEX2 header and disc images with a small root folder. The view model lives in a
 * ViewModelStore owned by the test and cleared after each test. await idles the main looper and
 * polls until the view model publishes a value. Each test checks an ImportException reason, the
 * message resource with its arguments, or the status of each file.
 */
package com.calrelix.dragonburst.data

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.DragonBurstApp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.ImportException.Reason
import com.calrelix.dragonburst.ui.LauncherViewModel
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home's import, verify and play (J1-J4): only the user's retail game gets past the checks. */
@RunWith(RobolectricTestRunner::class)
class GameImportTest {
    private val app = ApplicationProvider.getApplicationContext<DragonBurstApp>()
    /**
     * A getter, so the path is rebuilt from app.cacheDir on each use.
     */
    private val picks get() = File(app.cacheDir, "picks")
    /**
     * The test owns the store, so tearDown's clear() ends the view model.
     */
    private val store = ViewModelStore()

    @Before
    fun setUp() = FolderProvider.picker(picks)

    @After
    fun tearDown() = store.clear()

    /**
     * getInstance(app) builds the view model with this test's Application.
     */
    private fun vm() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[LauncherViewModel::class.java]

    /**
     * Polls up to 1000 times, idling the main looper each time so posted results are delivered,
     * with a 10 ms sleep between tries. It returns the first non-null value and throws
     * AssertionError after about ten seconds without one.
     */
    private fun <T> await(what: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** An XEX2 header whose resource info holds [title] and [media]. */
    private fun xex(title: Long, media: Long): ByteArray = ByteBuffer.allocate(48).put("XEX2".toByteArray())
        .putInt(20, 1).putInt(24, 0x40006).putInt(28, 32).putInt(32, media.toInt()).putInt(44, title.toInt()).array()

    /** An XDVDFS image in picks/[name]: header at 0x10000, root folder in sector 33, each file in
     *  the sectors after it. default.xex is recorded with [xexSize] when given. */
    private fun disc(name: String, vararg files: Pair<String, ByteArray>, xexSize: Long? = null): File {
        // The image sits in picks, so FolderProvider.doc(name) opens it.
        val image = File(picks, name)
        RandomAccessFile(image, "rw").use { f ->
            f.seek(0x10000)
            f.write("MICROSOFT*XBOX*MEDIA".toByteArray())
            // The magic is followed by two little-endian ints: the root folder's sector, 33, and
            // its size, 2048.
            f.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(33).putInt(2048).array())
            val dir = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN)
            // Files start at sector 34, right after the root folder.
            var sector = 34
            files.forEachIndexed { i, (path, bytes) ->
                val at = dir.position()
                // Each entry takes 14 bytes plus its name, rounded up to a multiple of 4. For
                // a.bin at 0, that is (0 + 14 + 5 + 3) and not 3 = 20, so the next entry's offset
                // is stored as 20 / 4 = 5.
                val next = (at + 14 + path.length + 3) and 3.inv()
                // The first short is 0. The second is the next entry's offset in 4-byte units, or
                // 0 for the last entry. Then come the sector, the recorded size, an attribute
                // byte, the name's length and the name.
                dir.putShort(0.toShort()).putShort(if (i < files.size - 1) (next / 4).toShort() else 0.toShort())
                    .putInt(sector).putInt((if (path == "default.xex") xexSize else null)?.toInt() ?: bytes.size)
                    .put(0.toByte()).put(path.length.toByte()).put(path.toByteArray()).position(next)
                // Each file's bytes go at the start of its own sector.
                f.seek(sector * 2048L)
                f.write(bytes)
                // A file takes its whole sectors plus one: 48 bytes take one sector, and 2048
                // bytes take two.
                sector += bytes.size / 2048 + 1
            }
            f.seek(33 * 2048L)
            f.write(dir.array())
            // The image ends right after the last file's sectors.
            f.setLength(sector * 2048L)
        }
        return image
    }

    /**
     * Another game's title id, which the message reports as eight uppercase hex digits.
     */
    private val other = 0x4D5307E6L

    @Test
    fun importingTheFolderOfAnotherGameIsRefused() {
        File(picks, "game/LONG2DATA").mkdirs()
        File(picks, "game/LONG2DATA/LONG2DATA_US.CPK").writeText("CPK ")
        // The 48-byte header is padded with zeros to BaseRom.XEX_SIZE bytes.
        RandomAccessFile(File(picks, "game/default.xex"), "rw").use { it.write(xex(other, 1)); it.setLength(BaseRom.XEX_SIZE) }
        val vm = vm()
        // Waits for the first install state before importing.
        await { vm.install }
        vm.importGame(FolderProvider.tree("game"))
        val said = await { vm.message }
        assertEquals(R.string.err_import_other_game to listOf("4D5307E6"), said.res to said.args)
    }

    @Test
    fun importingADiscOfAnotherRegionIsRefused() {
        val vm = vm()
        await { vm.install }
        disc("game.iso", "default.xex" to xex(BaseRom.TITLE_ID, 0x1234))
        vm.importIso(FolderProvider.doc("game.iso"))
        val said = await { vm.message }
        // media 0x1234 is shown as the eight hex digits 00001234.
        assertEquals(R.string.err_import_region to listOf("media 00001234"), said.res to said.args)
    }

    @Test
    fun foldersAreRefusedForWhatTheyLack() {
        File(picks, "empty").mkdirs()
        File(picks, "xexOnly").mkdirs()
        File(picks, "xexOnly/default.xex").writeBytes(xex(BaseRom.TITLE_ID, BaseRom.MEDIA_ID_US))
        // A folder holding game_data_root is read from there.
        File(picks, "outer/game_data_root/LONG2DATA").mkdirs()
        File(picks, "outer/game_data_root/default.xex").writeBytes(xex(BaseRom.TITLE_ID, BaseRom.MEDIA_ID_US))
        // Each folder is imported directly with an empty lambda. null marks a success; otherwise
        // the result is the reason it was refused.
        val reasons = listOf("empty", "xexOnly", "outer").map {
            try { GameFiles.importFolder(app, FolderProvider.tree(it)) {}; null } catch (e: ImportException) { e.reason }
        }
        // empty has no xex, and xexOnly lacks the data folder. outer is read from game_data_root,
        // which has both, but its 48-byte xex fails as BAD_XEX.
        assertEquals(listOf(Reason.NO_XEX, Reason.NO_DATA_FOLDER, Reason.BAD_XEX), reasons)
    }

    @Test
    fun discImagesAreRefusedForWhatTheyAre() {
        val retail = xex(BaseRom.TITLE_ID, BaseRom.MEDIA_ID_US)
        // Starts with a ZIP signature instead of a disc header.
        File(picks, "zip.iso").writeBytes(byteArrayOf(0x50, 0x4B, 3, 4) + ByteArray(100))
        // Cutting the image to 33 sectors removes the root folder and everything after it.
        disc("cut.iso", "default.xex" to retail).let { RandomAccessFile(it, "rw").use { f -> f.setLength(33 * 2048L) } }
        // The second entry's left link points at itself.
        disc("loop.iso", "a.bin" to ByteArray(1), "default.xex" to retail).let {
            // Byte 20 is the second entry, and the value 5 is its own offset, 20 / 4.
            RandomAccessFile(it, "rw").use { f -> f.seek(33 * 2048L + 20); f.write(5) }
        }
        disc("noXex.iso", "default.xbe" to retail)
        disc("bad.iso", "default.xex" to ByteArray(48))
        // The retail header is recorded at its real 48 bytes; short.iso records XEX_SIZE for the
        // same 48 bytes.
        disc("modified.iso", "default.xex" to retail)
        disc("short.iso", "default.xex" to retail, xexSize = BaseRom.XEX_SIZE)
        // An earlier install's xex. It has to still read kept after every refusal, so a failed
        // import does not overwrite it.
        AppPaths.xexFile.apply { parentFile!!.mkdirs() }.writeText("kept")
        val reasons = listOf("zip", "cut", "loop", "noXex", "bad", "modified", "short").map {
            try { GameFiles.importIso(app, FolderProvider.doc("$it.iso")) {}; null } catch (e: ImportException) { e.reason }
        }
        assertEquals(listOf(Reason.NOT_A_DISC, Reason.NOT_A_DISC, Reason.NOT_A_DISC, Reason.NO_XEX, Reason.BAD_XEX,
            Reason.MODIFIED_XEX, Reason.TRUNCATED), reasons)
        assertEquals("kept", AppPaths.xexFile.readText())
    }

    @Test
    fun verifyReportsEachFile() {
        File(AppPaths.dataDir, "SFD").mkdirs()
        File(AppPaths.dataDir, "SFD/a.sfd").writeText("x")
        File(AppPaths.dataDir, "SOUND").mkdirs()
        AppPaths.xexFile.writeBytes(xex(BaseRom.TITLE_ID, BaseRom.MEDIA_ID_US))
        File(AppPaths.dataDir, "LONG2DATA_US.CPK").writeText("CPK data")
        File(AppPaths.dataDir, "STREAM_US.CPK").writeText("data")
        // The import's record of sizes: this file has shrunk since.
        File(AppPaths.gameDir, ".dragonburst-install").writeText("100\tLONG2DATA/LONG2DATA_US.CPK")
        val vm = vm()
        await { vm.install }
        vm.refreshInstall(true)
        assertEquals(R.string.msg_verify_problems, await { vm.message }.res)
        assertEquals(
            listOf(FileStatus.WRONG_SIZE, FileStatus.WRONG_SIZE, FileStatus.WRONG_SIZE, FileStatus.MISSING, FileStatus.OK,
                FileStatus.MISSING),
            vm.install!!.checks.map { it.status },
        )
    }

    @Test
    fun playWithoutAGoodInstallSaysWhy() {
        val vm = vm()
        await { vm.install }
        vm.play(app)
        // With nothing installed, play sets its message right away, without waiting.
        assertEquals(R.string.msg_not_installed, vm.message!!.res)
        // A 10-byte xex is written where the installed one belongs.
        AppPaths.xexFile.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(10))
        vm.refreshInstall(false)
        // install is already non-null, so the wait is for the refreshed state that reports the xex
        // as WRONG_SIZE.
        await { vm.install?.xex?.status?.takeIf { it == FileStatus.WRONG_SIZE } }
        vm.play(app)
        // The message's argument is the text of file_wrong_size.
        assertEquals(R.string.msg_xex_damaged to listOf(app.getString(R.string.file_wrong_size)), vm.message!!.res to vm.message!!.args)
    }
}
