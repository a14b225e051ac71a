/*
 * Exercises TexturePacks: installing zips as packs, importing loose images into the user pack,
 * validating a pack's replace folder and deleting a pack. The png and dds helpers write only the
 * header fields the code reads, and zip or loose files go into the picks folder that
 * FolderProvider serves by name. Each test checks the results returned and then the files left on
 * disk.
 */
package com.calrelix.dragonburst.textures

import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.DragonBurstApp
import com.calrelix.dragonburst.data.FolderProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Textures tab's rules (J12): packs from zips and loose images, the validate report, delete. */
@RunWith(RobolectricTestRunner::class)
class TexturePacksTest {
    private val app = ApplicationProvider.getApplicationContext<DragonBurstApp>()
    /**
     * Resolved on each use from the app's cache folder.
     */
    private val picks get() = File(app.cacheDir, "picks")

    @Before
    fun setUp() = FolderProvider.picker(picks)

    /** A PNG header of [w] x [h]. */
    private fun png(w: Int, h: Int) = ByteBuffer.allocate(33).put(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        .putInt(13).put("IHDR".toByteArray()).putInt(w).putInt(h).array()

    /** A DDS header of [w] x [h] with pixel format [fourCC]. */
    private fun dds(w: Int, h: Int, fourCC: String) = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
        .put("DDS ".toByteArray()).putInt(124).putInt(0).putInt(h).putInt(w)
        .putInt(80, 4).put(84, fourCC[0].code.toByte()).put(85, fourCC[1].code.toByte())
        .put(86, fourCC[2].code.toByte()).put(87, fourCC[3].code.toByte()).array()

    /**
     * Entries are written without closeEntry; closing the stream with use finishes the archive.
     */
    private fun zip(name: String, vararg entries: Pair<String, ByteArray>) = ZipOutputStream(File(picks, name).outputStream()).use { z ->
        entries.forEach { (path, bytes) -> z.putNextEntry(ZipEntry(path)); z.write(bytes) }
    }

    @Test
    fun packZipsKeepOnlyTextureImagesFlattened() {
        // Only the two names made of 16 hex digits count as textures. readme.txt has PNG bytes but
        // is not an image name, and photo.png is not a hex name.
        zip("HD Pack.zip", "HD/replace/0123456789abcdef_a.png" to png(8, 8), "HD/x/0123456789ABCDEF.dds" to dds(4, 4, "DXT5"),
            "HD/readme.txt" to png(1, 1), "HD/photo.png" to png(1, 1))
        zip("Docs.zip", "readme.txt" to ByteArray(1))
        // The result is the pack name and the number of images kept. The 2 shows that the text
        // file and photo.png were dropped.
        assertEquals("HD Pack" to 2, TexturePacks.installZip(app, FolderProvider.doc("HD Pack.zip")))
        // Installing the same zip again does not overwrite the first pack; the new pack gets the
        // suffix _2.
        assertEquals("HD Pack_2" to 2, TexturePacks.installZip(app, FolderProvider.doc("HD Pack.zip")))
        // A zip with no texture images is refused with EMPTY, and no pack is added.
        assertEquals(TextureInstallException.Reason.EMPTY,
            try { TexturePacks.installZip(app, FolderProvider.doc("Docs.zip")); null } catch (e: TextureInstallException) { e.reason })
        assertEquals(listOf("HD Pack", "HD Pack_2"), TexturePacks.list().map { it.name })
        // The HD/replace and HD/x folders are gone, and both images sit directly in replaceDir
        // with their names and case unchanged.
        assertEquals(setOf("0123456789abcdef_a.png", "0123456789ABCDEF.dds"), TexturePacks.list()[0].replaceDir.list()!!.toSet())
    }

    @Test
    fun looseImagesJoinTheUserPackOnlyWhenValid() {
        File(picks, "00000000000000aa.png").writeBytes(png(16, 16))
        File(picks, "photo.png").writeBytes(png(16, 16))
        File(picks, "00000000000000bb.png").writeText("not an image")
        // Each of these four files triggers a different outcome: accepted, bad name, unreadable
        // bytes, and a DDS format that is not accepted.
        File(picks, "00000000000000cc.dds").writeBytes(dds(4, 4, "ATI2"))
        val (installed, refused) = TexturePacks.importImages(app,
            listOf("00000000000000aa.png", "photo.png", "00000000000000bb.png", "00000000000000cc.dds").map { FolderProvider.doc(it) })
        assertEquals(1, installed)
        // Refused files come back in input order, each with its reason. The DXT DDS files
        // elsewhere in this test class pass, but ATI2 does not.
        assertEquals(listOf("photo.png" to TextureIssue.BAD_NAME, "00000000000000bb.png" to TextureIssue.UNREADABLE,
            "00000000000000cc.dds" to TextureIssue.DDS_FORMAT), refused)
        val pack = TexturePacks.list().single()
        // Loose images go into the pack named USER_PACK, which holds only the valid file.
        assertEquals(TexturePacks.USER_PACK to listOf("00000000000000aa.png"), pack.name to pack.replaceDir.list()!!.toList())
    }

    @Test
    fun validateReportsEachImageAndDeleteRemovesThePack() {
        // A pack made by hand: any folder under packDir that has a replace subfolder is listed as
        // a pack.
        val replace = File(TexturePacks.packDir("Mine"), "replace").apply { mkdirs() }
        mapOf(
            "0123456789abcdef_a.png" to png(8, 8), "0123456789ABCDEF_b.png" to png(8, 8), "fedcba9876543210.dds" to dds(4, 2, "DXT1"),
            "bad.png" to png(8, 8), "1111111111111111.png" to ByteArray(30), "2222222222222222.dds" to dds(4, 4, "ATI2"),
        ).forEach { (name, bytes) -> File(replace, name).writeBytes(bytes) }
        val pack = TexturePacks.list().single()
        val report = TexturePacks.validate(pack)
        // The two PNGs carry the same 16 hex digits in different case, so one is reported OK and
        // the other DUPLICATE. The 30 zero bytes are too short for a header and count as
        // UNREADABLE.
        assertEquals(
            mapOf("0123456789ABCDEF_b.png" to TextureIssue.OK, "0123456789abcdef_a.png" to TextureIssue.DUPLICATE,
                "fedcba9876543210.dds" to TextureIssue.OK, "bad.png" to TextureIssue.BAD_NAME,
                "1111111111111111.png" to TextureIssue.UNREADABLE, "2222222222222222.dds" to TextureIssue.DDS_FORMAT),
            report.files.associate { it.file.name to it.issue },
        )
        // Only the OK images count, each as width × height × 4 bytes, times 4/3 with integer
        // division: 8×8 gives 341 and 4×2 gives 42, for 383. The duplicate adds nothing.
        assertEquals(8L * 8 * 4 * 4 / 3 + 4 * 2 * 4 * 4 / 3, report.decodedBytes)
        TexturePacks.delete(pack)
        // Deleting removes the whole pack folder, so list() is empty again.
        assertEquals(emptyList<TexturePackInfo>(), TexturePacks.list())
    }
}
