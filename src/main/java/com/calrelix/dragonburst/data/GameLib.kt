package com.calrelix.dragonburst.data

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * The game library (libgame.so) ships as an encrypted asset
 * (AES-GCM in chunks; key and binding hashes in the matching .json asset).
 * The key is derived from the image the native code reads out of the
 * user's default.xex, checked against the build's key hash, and the
 * library is decrypted into filesDir.
 */
object GameLib {
    /**
     * The asset and its .json must come from the same CpuSet.libgame build, because the JSON holds
     * the key hash and the size for that asset.
     */
    private val assetName get() = "${CpuSet.libgame}.zdat"
    private val metaName get() = "${CpuSet.libgame}.json"

    /**
     * The output name is fixed whatever CpuSet.libgame is, so only one imported library exists at
     * a time.
     */
    fun file(context: Context) = File(context.filesDir, "libgame.so")
    private fun stamp(context: Context) = File(context.filesDir, "libgame.id")

    private class Meta(
        val titleId: String,
        val xexSha1: String,
        val keySha256: String,
        val id: String,
        val size: Long,
    )

    private fun meta(context: Context): Meta {
        val json = context.assets.open(metaName).use { JSONObject(it.readBytes().decodeToString()) }
        return Meta(
            json.getString("title_id"), json.getString("xex_sha1"),
            json.getString("key_sha256"), json.getString("id"), json.getLong("size"),
        )
    }

    /** True once the import committed: the file has the expected size AND
     *  is stamped with this build's id. */
    fun ready(context: Context): Boolean = try {
        // Size alone is not enough: a library left by another build could have the same length, so
        // the id stamp must also match.
        file(context).length() == meta(context).size && stamp(context).readText() == meta(context).id
    } catch (_: Exception) {
        false
    }

    /** Derives the key from ${AppPaths.xexFile} and decrypts the library
     *  into app-private storage. @Throws(ImportException) when no XEX is
     *  installed, when its key does not match this build, or when
     *  unpacking fails. */
    @JvmStatic
    fun install(context: Context) = install(context) {}

    @JvmStatic
    fun install(context: Context, onProgress: (ImportProgress) -> Unit) {
        val meta = meta(context)
        // meta() runs before ready() because ready() hides exceptions; a missing or broken .json
        // asset should surface here instead.
        if (ready(context)) return
        val xex = AppPaths.xexFile
        if (!xex.isFile) throw ImportException(ImportException.Reason.NO_XEX)

        // The native library must be loaded before nativeXexImage is called.
        System.loadLibrary("main")
        onProgress(ImportProgress.Reading("default.xex"))
        val title = IntArray(1)
        val err = arrayOfNulls<String>(1)
        val image = nativeXexImage(xex.absolutePath, title, err)
        // The key is the SHA-256 of the image; its own SHA-256 must match the build's.
        val key = image?.let(::sha256)
        // Only the hash of the key ships with the build. A null image and a wrong image both end
        // up here.
        if (key == null || sha256(key).hex() != meta.keySha256) {
            val seenHash = try {
                GameFiles.sha1File(xex)
            } catch (_: Exception) {
                "-"
            }.take(12)
            val nativeErr = err[0]?.let { " ($it)" } ?: ""
            throw ImportException(
                ImportException.Reason.UNSUPPORTED_VERSION,
                "title ID %08X, SHA-1 %s%s; esperado title ID %s, SHA-1 %s".format(
                    title[0], seenHash, nativeErr,
                    meta.titleId, meta.xexSha1.take(12),
                ),
            )
        }

        importGame(context, key, meta, onProgress)
    }

    /** Decrypts libgame.zdat into filesDir via a .part file that is only
     *  renamed into place once all chunk tags verify. */
    private fun importGame(
        context: Context,
        key: ByteArray,
        meta: Meta,
        onProgress: (ImportProgress) -> Unit,
    ) {
        val out = file(context)
        val part = File(out.parentFile, "${out.name}.part")
        val t0 = System.currentTimeMillis()
        // The stamp is removed first, so an import that stops partway leaves ready() false.
        stamp(context).delete()
        try {
            context.assets.open(assetName).use { raw ->
                val buffered = raw as? BufferedInputStream ?: BufferedInputStream(raw, 1 shl 20)
                val input = DataInputStream(buffered)
                val header = ByteArray(24)
                input.readFully(header)
                val hdr = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                if (hdr.getInt(0) != 0x3154445A) {  // "ZDT1"
                    throw ImportException(ImportException.Reason.IO, "libgame.zdat")
                }
                val chunkPlain = hdr.getInt(4)
                val fileSize = hdr.getLong(8)
                // The whole 24-byte header is passed to each chunk's tag check, so a changed chunk
                // size or file size makes decryption fail.
                val aad = header                 // the whole header is authenticated

                val nonce = ByteArray(12)
                System.arraycopy(header, 16, nonce, 0, 8)  // 8-byte nonce base, then a chunk counter
                val keySpec = SecretKeySpec(key, "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // Each stored chunk is its plaintext plus a 16-byte GCM tag. This buffer is reused
                // for every chunk.
                val inBuf = ByteArray(chunkPlain + 16)
                var written = 0L
                var counter = 0
                BufferedOutputStream(FileOutputStream(part), 1 shl 20).use { sink ->
                    while (written < fileSize) {
                        // Only the last chunk can be short. For example, with chunkPlain 1 MiB and
                        // fileSize 2.5 MiB the chunks are 1, 1 and 0.5 MiB.
                        val plain = minOf(chunkPlain.toLong(), fileSize - written).toInt()
                        input.readFully(inBuf, 0, plain + 16)
                        // Nonce bytes 8..11 hold the chunk index in big-endian order, so every
                        // chunk gets its own nonce. Reordered or dropped chunks fail their tag
                        // check.
                        ByteBuffer.wrap(nonce, 8, 4).order(ByteOrder.BIG_ENDIAN)
                            .putInt(counter)
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
                        cipher.updateAAD(aad)
                        sink.write(cipher.doFinal(inBuf, 0, plain + 16))
                        written += plain
                        counter++
                        onProgress(ImportProgress.Unpacking(written, fileSize))
                    }
                }
            }
            // The stamp is written only after the rename, so ready() never sees a stamp without
            // the complete file.
            if (!part.renameTo(out)) throw ImportException(ImportException.Reason.IO, out.name)
            stamp(context).writeText(meta.id)
        } catch (e: AEADBadTagException) {
            // A tag mismatch means the key does not fit; report it as a
            // version problem.
            part.delete()
            // This catch must stay ahead of the Throwable catch, or tag failures would be rethrown
            // unchanged.
            throw ImportException(
                ImportException.Reason.UNSUPPORTED_VERSION,
                "libgame.zdat: ${e.message}",
            )
        } catch (t: Throwable) {
            part.delete()
            throw t
        }
        part.delete()

        val ms = System.currentTimeMillis() - t0
        val line = "import: libgame.so pronto (${CpuSet.describe()}, " +
            "${out.length() / (1 shl 20)} MB, id ${meta.id}, title ${meta.titleId}, ${ms} ms)"
        Log.i("DragonBurst", line)
        // One timestamped line per successful import in logs/update.log.
        try {
            // Logging failures are ignored, so they cannot undo an import that has already
            // finished.
            File(AppPaths.logsDir.apply { mkdirs() }, "update.log").appendText(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .format(Date()) + " $line\n",
            )
        } catch (_: Exception) {
        }
    }

    private fun sha256(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(b)
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /** Returns the XEX image, or null. `title` receives the title ID and
     *  `error` may name the native failure. */
    @JvmStatic
    private external fun nativeXexImage(
        path: String, title: IntArray, error: Array<String?>,
    ): ByteArray?
}
