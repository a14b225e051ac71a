/*
 * A JUnit rule that runs the ReleaseServer script as a child java process serving a temporary
 * releases folder. It also sets Http.API_PROPERTY so the app's GitHub API calls go to that
 * process. before starts the server and waits for its first output line to learn the origin; after
 * stops it, clears the property and deletes the folder. Tests call release to lay out tag folders
 * and assetUrl to build download links under the same origin.
 */
package com.calrelix.dragonburst.net

import com.calrelix.dragonburst.data.Http
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.rules.ExternalResource

/**
 * Starts GitHub's API stand-in (stubs/github/ReleaseServer.java) the way the README does, on a
 * releases folder the test writes, and points the app's GitHub API origin at it for the test.
 */
class GitHubStandIn : ExternalResource() {
    /**
     * A fresh folder per rule instance, deleted in after.
     */
    val root: File = Files.createTempDirectory("releases").toFile()
    lateinit var origin: String
    private lateinit var server: Process

    override fun before() {
        server = ProcessBuilder("java", "stubs/github/ReleaseServer.java", root.path, "0")
            .redirectErrorStream(true).start()
        // "Serving releases from <folder> at http://127.0.0.1:<port>"
        origin = server.inputStream.bufferedReader().readLine().substringAfter(" at ")
        // Set after the origin is read, so no request can go out before the address exists.
        System.setProperty(Http.API_PROPERTY, origin)
    }

    override fun after() {
        server.destroy()
        // Cleared so that later tests in the same JVM use the app's normal origin.
        System.clearProperty(Http.API_PROPERTY)
        root.deleteRecursively()
    }

    /** Release [tag] of [repo] ("owner/name") holding [files]; each new release is the newest. */
    fun release(repo: String, tag: String, vararg files: Pair<String, ByteArray>): File =
        File(root, "$repo/$tag").apply {
            mkdirs()
            files.forEach { (name, bytes) -> File(this, name).writeBytes(bytes) }
            // parentFile.list() already includes the new folder, so the first release of a repo is
            // stamped now + 2000 ms, the second now + 4000 ms, and so on. This keeps each release
            // newer even when several are written within the same second.
            setLastModified(System.currentTimeMillis() + 2000L * (parentFile.list()?.size ?: 0))
        }

    /** Where the stand-in serves [file] of release [tag] of [repo] (its browser_download_url). */
    fun assetUrl(repo: String, tag: String, file: String) = "$origin/$repo/releases/download/$tag/$file"
}

/** A zip archive holding [entries] (path to bytes). */
fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
    }
}.toByteArray()
