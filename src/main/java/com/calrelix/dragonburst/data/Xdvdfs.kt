package com.calrelix.dragonburst.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Leitor mínimo do sistema de arquivos XDVDFS: lista o conteúdo de uma
 * imagem ISO e lê arquivos dela.
 *
 * O cabeçalho MICROSOFT*XBOX*MEDIA é procurado 0x10000 bytes após cada
 * offset candidato em OFFSETS; o primeiro que bate define a base do jogo.
 */
class Xdvdfs private constructor(val files: List<FileEntry>) {

    /** Entrada de arquivo: caminho relativo, offset absoluto na imagem e tamanho. */
    data class FileEntry(val path: String, val offset: Long, val size: Long)

    /**
     * Lê o arquivo da imagem em blocos de até 1 MiB, entregando cada bloco
     * e a quantidade de bytes lidos a sink.
     */
    fun read(ch: FileChannel, f: FileEntry, sink: (ByteArray, Int) -> Unit) {
        val buf = ByteArray(1 shl 20)
        val bb = ByteBuffer.wrap(buf)
        var pos = f.offset
        var left = f.size
        while (left > 0) {
            bb.clear()
            // A 2.5 MiB file is read as 1 MiB, 1 MiB, then 0.5 MiB.
            bb.limit(minOf(left, buf.size.toLong()).toInt())
            val n = ch.read(bb, pos)
            if (n <= 0) throw ImportException(ImportException.Reason.IO, "fim do disco em ${f.path}")
            // The same buffer is reused, so sink has to copy it before returning.
            sink(buf, n)
            pos += n
            left -= n
        }
    }

    companion object {
        private const val SECTOR = 2048L
        private const val ATTR_DIRECTORY = 0x10
        private const val MAGIC = "MICROSOFT*XBOX*MEDIA"
        private val OFFSETS = longArrayOf(0L, 0xFD90000L, 0x2080000L, 0x18300000L)

        private fun readAt(ch: FileChannel, pos: Long, len: Int): ByteBuffer? {
            if (pos < 0 || pos + len > ch.size()) return null
            val bb = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
            while (bb.hasRemaining()) {
                // The loop is needed because a read may return fewer bytes than requested.
                if (ch.read(bb, bb.position() + pos) <= 0) return null
            }
            bb.flip()
            return bb
        }

        /** Abre o sistema de arquivos XDVDFS, ou null se o ISO não tem um. */
        fun open(ch: FileChannel): Xdvdfs? {
            var base = -1L
            for (off in OFFSETS) {
                // A candidate that lies past the end of the image is skipped.
                val header = readAt(ch, off + 0x10000, 20) ?: continue
                val magic = ByteArray(20)
                header.get(magic)
                if (String(magic, Charsets.US_ASCII) == MAGIC) {
                    base = off
                    break
                }
            }
            if (base < 0) return null
            val info = readAt(ch, base + 0x10000, 28) ?: return null
            // Both fields are unsigned and come right after the 20-byte magic.
            val rootSector = info.getInt(20).toLong() and 0xFFFFFFFFL
            val rootSize = info.getInt(24).toLong() and 0xFFFFFFFFL
            // This caps the root buffer, which readAt allocates in full.
            if (rootSize < 13 || rootSize > 32L shl 20) return null
            val out = ArrayList<FileEntry>()
            return if (readDir(ch, base, base + rootSector * SECTOR, rootSize, "", out, 0))
                Xdvdfs(out) else null
        }

        private fun readDir(
            ch: FileChannel,
            base: Long,
            off: Long,
            size: Long,
            prefix: String,
            out: MutableList<FileEntry>,
            depth: Int,
        ): Boolean {
            // Nesting deeper than 32 levels, or a directory above the root's 32 MiB cap, fails the
            // whole open.
            if (depth > 32 || size > 32L shl 20) return false
            val d = readAt(ch, off, size.toInt()) ?: return false
            return readEntry(HashSet<Int>(), d, prefix, ch, base, out, depth, 0)
        }

        private fun readEntry(
            visited: HashSet<Int>,
            d: ByteBuffer,
            prefix: String,
            ch: FileChannel,
            base: Long,
            out: MutableList<FileEntry>,
            depth: Int,
            link: Int,
        ): Boolean {
            // Tree links count 4-byte units, so a link of 3 points to byte 12 of the directory
            // buffer.
            val start = link * 4
            // The visited set covers one directory buffer, and any node reached twice rejects the
            // whole image.
            if (!visited.add(start)) return false // ciclo na árvore
            if (start + 14 > d.limit()) return false
            // u16 left, u16 right, u32 sector, u32 size, u8 attr, u8 nameLen
            val left = d.getShort(start).toInt() and 0xFFFF
            val right = d.getShort(start + 2).toInt() and 0xFFFF
            val sector = d.getInt(start + 4).toLong() and 0xFFFFFFFFL
            val fsize = d.getInt(start + 8).toLong() and 0xFFFFFFFFL
            val attr = d.get(start + 12).toInt()
            val nameLen = d.get(start + 13).toInt() and 0xFF
            // The name has to fit in what is left of the buffer after the 14-byte fixed part.
            if (14 + nameLen > d.limit() - start) return false
            val name = ByteArray(nameLen) { d.get(start + 14 + it) }
                .toString(Charsets.ISO_8859_1)
            // The left subtree is visited before this entry and the right after it, which sets the
            // order of out.
            if (left != 0 && !readEntry(visited, d, prefix, ch, base, out, depth, left)) return false
            val path = if (prefix.isEmpty()) name else "$prefix/$name"
            if (attr and ATTR_DIRECTORY != 0) {
                // A directory of size zero is empty and is not read.
                if (fsize != 0L && !readDir(ch, base, base + sector * SECTOR, fsize, path, out, depth + 1))
                    return false
            } else {
                out.add(FileEntry(path, base + sector * SECTOR, fsize))
            }
            return right == 0 || readEntry(visited, d, prefix, ch, base, out, depth, right)
        }
    }
}
