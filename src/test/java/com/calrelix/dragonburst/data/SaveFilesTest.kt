package com.calrelix.dragonburst.data

import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.DragonBurstApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saves on the Game tab (J10): what lands in the saves folder and in Download/. */
@RunWith(RobolectricTestRunner::class)
class SaveFilesTest {
    private val app = ApplicationProvider.getApplicationContext<DragonBurstApp>()
    private val picks get() = File(app.cacheDir, "picks")
    private val downloads get() = File(app.cacheDir, "Download")

    @Before
    fun setUp() {
        FolderProvider.picker(picks)
        FolderProvider.downloads(downloads)
    }

    private fun zip(vararg entries: String) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } }
    }.toByteArray()

    @Test
    fun savesAreAddedListedExportedAndDeleted() {
        val bytes = zip("SAVE0.BIN")
        File(picks, "My Save!.zip").writeBytes(bytes)
        File(picks, "notes.txt").writeText("hello")
        assertEquals("My Save_.zip", SaveFiles.addFromUri(app, FolderProvider.doc("My Save!.zip")))
        assertEquals("My Save_-2.zip", SaveFiles.addFromUri(app, FolderProvider.doc("My Save!.zip")))
        assertEquals("notes.txt", assertThrows(IllegalArgumentException::class.java) {
            SaveFiles.addFromUri(app, FolderProvider.doc("notes.txt"))
        }.message)
        File(AppPaths.savesDir, "My Save_.zip").setLastModified(1_000)
        val saves = SaveFiles.list()
        assertEquals(listOf("My Save_-2.zip", "My Save_.zip"), saves.map { it.file.name })
        assertEquals("My Save_-2.zip", SaveFiles.exportToDownloads(app, saves[0]))
        assertArrayEquals(bytes, File(downloads, "My Save_-2.zip").readBytes())
        SaveFiles.delete(saves[0])
        assertEquals(listOf("My Save_.zip"), SaveFiles.list().map { it.file.name })
    }
}
