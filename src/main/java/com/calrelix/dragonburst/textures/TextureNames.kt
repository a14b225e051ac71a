package com.calrelix.dragonburst.textures

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

/** Texture naming rule: pack files must be named `<hash16><anything>.(png|dds)`. */
object TextureNames {
    /**
     * The first 16 hex chars are the hash and the rest before the extension is free but for path
     * separators, e.g. "ABCDEF0123456789_x.PNG" parses to "abcdef0123456789", "png".
     */
    private val NAME = Regex("^([0-9A-Fa-f]{16})[^/\\\\]*\\.(png|dds)$", RegexOption.IGNORE_CASE)

    data class Parsed(val hash: String, val ext: String)

    /** Lowercased 16-hex hash + ext if the name is a valid texture name, else null. */
    fun parse(fileName: String): Parsed? =
        NAME.matchEntire(fileName)?.let { Parsed(it.groupValues[1].lowercase(), it.groupValues[2].lowercase()) }

    fun isImage(f: File) = isImageName(f.name)
    fun isImageName(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext == "png" || ext == "dds"
    }

    enum class Kind { PNG, DDS_BC1, DDS_BC2, DDS_BC3, DDS_BC7, DDS_RGBA32, DDS_UNSUPPORTED, UNKNOWN }
    data class ImageInfo(val width: Int, val height: Int, val kind: Kind)

    /** Read only the header (≤148 bytes) — cheap. Null if unreadable. */
    fun readImageInfo(f: File): ImageInfo? = try {
        RandomAccessFile(f, "r").use { raf ->
            val buf = ByteArray(148)
            // A single read may return fewer bytes, or -1 on an empty file, so each branch checks
            // n first.
            val n = raf.read(buf)
            when {
                // Byte 0 of the PNG signature is not checked.
                n >= 24 && buf[1] == 'P'.code.toByte() && buf[2] == 'N'.code.toByte() && buf[3] == 'G'.code.toByte() -> {
                    // PNG: width/height are big-endian ints at offsets 16 and 20.
                    ImageInfo(be(buf, 16), be(buf, 20), Kind.PNG)
                }
                n >= 128 && buf[0] == 'D'.code.toByte() && buf[1] == 'D'.code.toByte() && buf[2] == 'S'.code.toByte() -> {
                    // After the 4-byte magic, height comes before width.
                    val h = le(buf, 12); val w = le(buf, 16)
                    val pfFlags = le(buf, 80); val fourCC = String(buf, 84, 4, Charsets.US_ASCII)
                    val rgbBits = le(buf, 88)
                    // Flag 0x4 means a fourCC is set and 0x40 means RGB masks. DX10 puts the
                    // format at offset 128.
                    val k = when {
                        (pfFlags and 0x4) != 0 -> when (fourCC) {
                            "DXT1" -> Kind.DDS_BC1
                            "DXT2", "DXT3" -> Kind.DDS_BC2
                            "DXT4", "DXT5" -> Kind.DDS_BC3
                            "DX10" -> if (n >= 132 && le(buf, 128) in setOf(97, 98, 99)) Kind.DDS_BC7 else Kind.DDS_UNSUPPORTED
                            else -> Kind.DDS_UNSUPPORTED
                        }
                        (pfFlags and 0x40) != 0 && rgbBits == 32 && le(buf, 96) == 0x0000FF00 -> Kind.DDS_RGBA32
                        else -> Kind.DDS_UNSUPPORTED
                    }
                    ImageInfo(w, h, k)
                }
                else -> ImageInfo(0, 0, Kind.UNKNOWN)
            }
        }
    } catch (_: Exception) { null }

    /**
     * Masking with 0xFF stops sign extension of negative bytes.
     */
    private fun be(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF shl 24) or (b[o + 1].toInt() and 0xFF shl 16) or
        (b[o + 2].toInt() and 0xFF shl 8) or (b[o + 3].toInt() and 0xFF)
    private fun le(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or (b[o + 1].toInt() and 0xFF shl 8) or
        (b[o + 2].toInt() and 0xFF shl 16) or (b[o + 3].toInt() and 0xFF shl 24)
}
