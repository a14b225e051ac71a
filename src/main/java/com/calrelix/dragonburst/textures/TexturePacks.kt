/*
 * Manages texture packs stored as folders under packsRoot, each holding its images in a replace
 * subfolder. list summarises the folders, validate header-checks one pack's images, and installZip
 * and importImages copy files in from content URIs. sanitize and packDir turn display names into
 * folder paths, and runtimeLog pulls the texture-related lines from the last run's log. No state
 * is held between calls; every method reads the filesystem afresh.
 */
package com.calrelix.dragonburst.textures

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.calrelix.dragonburst.data.AppPaths
import java.io.File
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Store, validate and install-from-zip texture packs.
 *
 * One folder = one pack: `<textures dir>/packs/<Name>/replace/<image files>`.
 */
object TexturePacks {

    /** Budget for the runtime's texture cache. */
    const val RUNTIME_CACHE_BUDGET = 3221225472L // 3 GiB

    /** Pack directory that [importImages] copies single images into. */
    const val USER_PACK = "Dragon Burst"

    /**
     * The getter builds the path on each access and calls mkdirs every time, so callers never need
     * to create the packs folder themselves.
     */
    val packsRoot: File
        get() = File(AppPaths.texturesDir, "packs").also { it.mkdirs() }

    /**
     * Does not create the folder, which lets installZip probe it with exists() to find a free
     * name.
     */
    fun packDir(name: String): File = File(packsRoot, name)

    /**
     * Folders starting with a dot are hidden from the list, and a null listFiles result becomes an
     * empty list. A pack with no replace folder shows 0 images and 0 bytes.
     */
    fun list(): List<TexturePackInfo> =
        (packsRoot.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }.orEmpty())
            .sortedBy { it.name.lowercase() }
            .map { dir ->
                val images = File(dir, "replace").listFiles()
                    ?.filter { it.isFile && TextureNames.isImage(it) }.orEmpty()
                TexturePackInfo(dir, dir.name, images.size, images.sumOf { it.length() })
            }

    /** Header-read validation of every image in the pack. */
    fun validate(pack: TexturePackInfo, onProgress: (Int, Int) -> Unit = { _, _ -> }): TexturePackReport {
        // Sorting by name makes the report order stable and decides which file wins a hash clash:
        // the first name in sort order is kept.
        val files = pack.replaceDir.listFiles()
            ?.filter { it.isFile && TextureNames.isImage(it) }
            .orEmpty()
            .sortedBy { it.name }
        val reports = ArrayList<TextureFileReport>()
        // Maps each parsed texture hash to the first file name that claimed it.
        val seen = HashMap<String, String>()
        var gpu = 0L
        files.forEachIndexed { index, file ->
            if (index % 50 == 0) onProgress(index, files.size)
            val parsed = TextureNames.parse(file.name)
            if (parsed == null) {
                reports += TextureFileReport(file, TextureIssue.BAD_NAME)
                return@forEachIndexed
            }
            val info = TextureNames.readImageInfo(file)
            // The name is checked before the header, so a badly named file is never opened.
            if (info == null || info.kind == TextureNames.Kind.UNKNOWN || info.width <= 0 || info.height <= 0) {
                reports += TextureFileReport(file, TextureIssue.UNREADABLE)
                return@forEachIndexed
            }
            if (info.kind == TextureNames.Kind.DDS_UNSUPPORTED) {
                reports += TextureFileReport(file, TextureIssue.DDS_FORMAT)
                return@forEachIndexed
            }
            // A second file with the same hash is reported as a DUPLICATE that names the earlier
            // file, and it adds nothing to the GPU estimate.
            val clash = seen[parsed.hash]
            if (clash != null) {
                reports += TextureFileReport(file, TextureIssue.DUPLICATE, clash)
                return@forEachIndexed
            }
            seen[parsed.hash] = file.name
            // This is 4 bytes per RGBA8 pixel, times 4/3 for the mip chain, with integer division
            // last. For example, 1024x1024 gives 1048576*4*4/3 = 5592405 bytes.
            gpu += info.width.toLong() * info.height * 4 * 4 / 3 // RGBA8 + mip chain
            reports += TextureFileReport(
                file, TextureIssue.OK, "${info.width}x${info.height}",
            )
        }
        onProgress(files.size, files.size)
        return TexturePackReport(pack, reports, gpu)
    }

    fun delete(pack: TexturePackInfo): Boolean = pack.dir.deleteRecursively()

    /** Display name of a content URI via OpenableColumns (null when the provider has none). */
    private fun queryName(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }

    /** Filesystem-safe pack folder name out of an arbitrary display name. */
    fun sanitize(s: String): String {
        // Forbidden path characters become underscores, and leading dots are stripped after
        // trimming so the folder is not hidden from list. For example, " ..My:Pack" becomes
        // "My_Pack", and a name made only of dots becomes "pack".
        val cleaned = s.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().trimStart('.')
        return cleaned.ifEmpty { "pack" }
    }

    /**
     * Copy the image entries of a ZIP at a content URI into `packs/<name>/replace/`. Entries are
     * flattened to bare file names; only entries with a valid texture name are kept.
     * Cleans up the half-created folder on any failure. Returns (folder name, image count).
     */
    fun installZip(
        context: Context,
        uri: Uri,
        onProgress: (Long) -> Unit = {},
    ): Pair<String, Int> {
        // Only the last extension is dropped, so "HD.v2.zip" gives base "HD.v2". A provider with
        // no display name yields base "pack".
        val displayName = queryName(context, uri) ?: "pack.zip"
        val base = sanitize(displayName.substringBeforeLast('.'))
        var name = base
        var suffix = 2
        // The name is never reused: the candidates run base, base_2, base_3 and so on until one
        // does not exist.
        while (packDir(name).exists()) name = "${base}_${suffix++}"
        // The folder exists before the stream is opened, which is why every failure path below
        // deletes packDir(name).
        val replaceDir = File(packDir(name), "replace").apply { mkdirs() }
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw TextureInstallException(TextureInstallException.Reason.IO, displayName)
            var count = 0
            var total = 0L
            ZipInputStream(input.buffered()).use { zip ->
                val buf = ByteArray(256 * 1024)
                var entry = zip.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Entry paths are flattened to bare names, so "a\b/c.png" becomes "c.png".
                        // A later entry with the same bare name overwrites the earlier file.
                        val fileName = entry.name.replace('\\', '/').substringAfterLast('/')
                        if (TextureNames.isImageName(fileName) &&
                            TextureNames.parse(fileName) != null) {
                            File(replaceDir, fileName).outputStream().use { out ->
                                while (true) {
                                    // read returns -1 at the end of the current entry, so this
                                    // loop copies exactly one entry.
                                    val read = zip.read(buf)
                                    if (read < 0) break
                                    out.write(buf, 0, read)
                                    total += read
                                }
                            }
                            count += 1
                            // Reports cumulative bytes written after every 20th kept entry.
                            // Nothing is reported after the last entry.
                            if (count % 20 == 0) onProgress(total)
                        }
                    }
                    entry = zip.nextEntry
                }
            }
            // The EMPTY exception thrown here is caught by the first handler below, which deletes
            // the folder and rethrows it unchanged.
            if (count == 0) {
                packDir(name).deleteRecursively()
                throw TextureInstallException(TextureInstallException.Reason.EMPTY, displayName)
            }
            return name to count
        } catch (e: TextureInstallException) {
            packDir(name).deleteRecursively()
            throw e
        } catch (e: ZipException) {
            packDir(name).deleteRecursively()
            throw TextureInstallException(TextureInstallException.Reason.NOT_ZIP, e.message ?: "")
        } catch (e: Exception) {
            packDir(name).deleteRecursively()
            throw TextureInstallException(TextureInstallException.Reason.IO, e.message ?: e.toString())
        }
    }

    /**
     * Copy single images at content URIs into the auto-created [USER_PACK]. Each is
     * name-checked first, streamed to a `.part` and header-validated; only valid files survive.
     * Returns (installed count, rejected names with reason).
     */
    fun importImages(context: Context, uris: List<Uri>): Pair<Int, List<Pair<String, TextureIssue>>> {
        // The user pack folder is created even when every URI is rejected.
        val replaceDir = File(packDir(USER_PACK), "replace").apply { mkdirs() }
        val rejected = ArrayList<Pair<String, TextureIssue>>()
        var installed = 0
        for (uri in uris) {
            // A URI without a display name is skipped silently and counted as neither installed
            // nor rejected.
            val display = queryName(context, uri) ?: continue
            if (TextureNames.parse(display) == null) {
                rejected += display to TextureIssue.BAD_NAME
                continue
            }
            val dest = File(replaceDir, display)
            // Streaming into a .part file means an existing image with the same name is kept until
            // the new copy passes the header check.
            val part = File(replaceDir, "$display.part")
            val stream = context.contentResolver.openInputStream(uri)
            if (stream == null) {
                rejected += display to TextureIssue.UNREADABLE
                continue
            }
            stream.use { input ->
                part.outputStream().use { out -> input.copyTo(out) }
            }
            // Only the image kind is judged here. There is no size or duplicate-hash check as
            // there is in validate.
            val info = TextureNames.readImageInfo(part)
            val verdict = when {
                info == null || info.kind == TextureNames.Kind.UNKNOWN -> TextureIssue.UNREADABLE
                info.kind == TextureNames.Kind.DDS_UNSUPPORTED -> TextureIssue.DDS_FORMAT
                else -> TextureIssue.OK
            }
            if (verdict != TextureIssue.OK) {
                part.delete()
                rejected += display to verdict
                continue
            }
            // The old file is deleted first so the rename can take its place. The image is then
            // counted as installed.
            dest.delete()
            part.renameTo(dest)
            installed += 1
        }
        return installed to rejected
    }

    /** Texture-related lines of the last run's log, classified by level (at most 200 lines). */
    fun runtimeLog(): List<RuntimeTextureLine> {
        val log = AppPaths.lastRunLog
        if (!log.isFile) return emptyList()
        // useLines closes the file when the block ends. Because the sequence is lazy, reading
        // stops once 200 matching lines are collected.
        return log.useLines { lines ->
            lines
                .filter {
                    "TextureReplacement" in it || "Texture cache: a texture pack" in it || "Button icons" in it
                }
                .map { line ->
                    val level = when {
                        // ERROR is tested before WARN, so a line with both "failed" and "skipped"
                        // is classed as ERROR. " E " must have a space on each side.
                        line.contains("[error]", ignoreCase = true) || " E " in line ||
                            line.contains("failed", ignoreCase = true) ->
                            RuntimeTextureLine.Level.ERROR
                        line.contains("[warn", ignoreCase = true) ||
                            line.contains("skipp", ignoreCase = true) ||
                            line.contains("unsupported", ignoreCase = true) ->
                            RuntimeTextureLine.Level.WARN
                        else -> RuntimeTextureLine.Level.INFO
                    }
                    // Keeps the text after the first "] ", or the whole line if there is none, cut
                    // to 240 characters.
                    RuntimeTextureLine(level, line.substringAfter("] ").take(240))
                }
                .take(200)
                .toList()
        }
    }
}
