package com.calrelix.dragonburst.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.security.MessageDigest

/**
 * Verifica a instalação do jogo e importa os arquivos de uma pasta ou de uma imagem ISO.
 */
object GameFiles {

    // ---- XEX ---------------------------------------------------------------------------------

    // Cabeçalho opcional procurado na tabela do XEX.
    private const val OPT_HEADER_RESOURCE_INFO = 0x0004_0006

    private val manifestFile get() = File(AppPaths.gameDir, ".dragonburst-install")

    /** Arquivo [rel] dentro da pasta do jogo; um caminho que sai dela é rejeitado. */
    private fun gameFile(rel: String): File {
        // Canonical paths resolve ".." and symlinks, so a relative path that climbs out of the
        // game folder is caught here.
        val f = File(AppPaths.gameDir, rel)
        val base = AppPaths.gameDir.canonicalFile.toPath()
        val target = f.canonicalFile.toPath()
        // Path.startsWith compares whole name elements, so a sibling folder like "gameX" does not
        // pass as inside "game". A path that resolves to the game folder itself is rejected too.
        if (target == base || !target.startsWith(base))
            throw ImportException(ImportException.Reason.BAD_DATA, rel)
        return f
    }

    /** (titleID, mediaID) lidos do cabeçalho XEX, ou null se o cabeçalho não for válido ou não
     *  tiver a entrada procurada. */
    fun xexIds(header: ByteArray): Pair<Long, Long>? {
        // 24 bytes covers the 4-byte magic and the entry count read at offset 20. The table starts
        // at 24, at 8 bytes per entry.
        if (header.size < 24) return null
        if (String(header, 0, 4, Charsets.US_ASCII) != "XEX2") return null
        val b = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
        val count = b.getInt(20)
        // A negative count is rejected as well. With 64 entries the table ends at 24 + 64 * 8 =
        // 536.
        if (count !in 0..64) return null
        for (i in 0 until count) { // a tabela é aceita com no máximo 64 entradas
            val p = 24 + i * 8
            // A table cut short by the end of the buffer gives null rather than an exception.
            if (p + 8 > header.size) return null
            val id = b.getInt(p)
            val off = b.getInt(p + 4)
            if (id != OPT_HEADER_RESOURCE_INFO) continue
            // Na área apontada: media ID em +0 e title ID em +12.
            if (off < 0 || off + 16 > header.size) return null
            // Masking keeps the value unsigned: a stored 0xFFFFFFFF becomes 4294967295, not -1.
            val media = b.getInt(off).toLong() and 0xffff_ffffL
            val title = b.getInt(off + 12).toLong() and 0xffff_ffffL
            return title to media
        }
        return null
    }

    /** Veredito sobre um XEX cujo SHA-1 não é o esperado. */
    private fun rejectXex(header: ByteArray, sha1: String): Nothing {
        // Order of verdicts: an unreadable header gives BAD_XEX first, then the title is checked,
        // then the media ID.
        val ids = xexIds(header) ?: throw ImportException(ImportException.Reason.BAD_XEX, sha1.take(12))
        when {
            ids.first != 1111558108L ->
                throw ImportException(ImportException.Reason.OTHER_GAME, "%08X".format(ids.first))
            ids.second != 57310822L ->
                throw ImportException(ImportException.Reason.WRONG_REGION, "media %08X".format(ids.second))
            else -> // título e mídia certos: o executável foi modificado.
                throw ImportException(ImportException.Reason.MODIFIED_XEX, sha1.take(12))
        }
    }

    // ---- Manifesto de instalação -------------------------------------------------------------
    // Guarda o tamanho e o caminho de cada arquivo importado, para detectar cópias incompletas
    // nas verificações seguintes.

    private fun writeManifest(entries: List<Pair<String, Long>>) {
        try {
            // One line per file, size first and then a tab. The reader splits at the first tab, so
            // a path that contains tabs still comes back whole.
            manifestFile.writeText(entries.joinToString("\n") { "${it.second}\t${it.first}" })
        } catch (e: Exception) {
            // Falha ao gravar o manifesto não aborta a instalação.
        }
    }

    /** Arquivos cujo tamanho no disco não bate com o registrado no manifesto. Vazio = nada
     *  a acusar (manifesto ausente é "não sei", não "tudo ruim"). */
    private fun manifestProblems(): List<String> {
        val m = manifestFile
        if (!m.isFile) return emptyList()
        return try {
            m.readLines().mapNotNull { line ->
                val tab = line.indexOf('\t')
                // Lines with no tab, or with an empty size field, are skipped.
                if (tab <= 0) return@mapNotNull null
                val expected = line.substring(0, tab).toLongOrNull() ?: return@mapNotNull null
                val rel = line.substring(tab + 1)
                val f = File(AppPaths.gameDir, rel)
                // A file that no longer exists is reported as well.
                if (!f.isFile || f.length() != expected) rel else null
            }
        } catch (e: Exception) {
            // An unreadable manifest is treated like a missing one: nothing is reported.
            emptyList()
        }
    }

    /** Confere o magic "CPK " no início do arquivo. */
    private fun cpkLooksOk(f: File): Boolean = try {
        // A file shorter than 4 bytes fails this check. So does a single read that returns fewer
        // than 4 bytes.
        f.inputStream().use { val h = ByteArray(4); it.read(h) == 4 && String(h, Charsets.US_ASCII) == "CPK " }
    } catch (e: Exception) {
        false
    }

    /**
     * Copia [len] bytes de [src], a partir de [start], para [out]. Usa transferTo em fatias de
     * 64 MiB; se ele falhar ou não avançar, o resto é lido em blocos de 8 MiB, e uma leitura que
     * termina antes do fim lança TRUNCATED. [progressEvery] recebe cada quantidade copiada.
     */
    private fun copyRange(
        src: FileChannel,
        start: Long,
        len: Long,
        out: FileChannel,
        progressEvery: (Long) -> Unit,
    ) {
        var pos = start
        var left = len
        var useSpeed = true
        // Once transferTo returns 0 or fails, the loop never goes back to it. The rest is read by
        // the buffered loop below.
        while (left > 0 && useSpeed) {
            val n = try { // IOException cai para o laço abaixo
                src.transferTo(pos, minOf(left, 64L shl 20), out)
            } catch (e: IOException) {
                0L
            }
            if (n <= 0) { useSpeed = false; continue }
            pos += n; left -= n
            progressEvery(n)
        }
        if (left <= 0) return
        val buf = ByteBuffer.allocateDirect(8 shl 20)
        while (left > 0) {
            // The limit keeps the last read from going past start + len. For example, 3 MiB left
            // means a 3 MiB read.
            buf.clear(); buf.limit(minOf(left, buf.capacity().toLong()).toInt())
            val read = src.read(buf, pos)
            // End of the source before len bytes means the source is shorter than expected.
            if (read <= 0) throw ImportException(ImportException.Reason.TRUNCATED, "")
            buf.flip()
            // A channel write may take only part of the buffer, so it is repeated until the buffer
            // is empty.
            while (buf.hasRemaining()) out.write(buf)
            pos += read; left -= read
            progressEvery(read.toLong())
        }
    }

    fun sha1File(f: File) = sha1(f.inputStream(), f.length()) { _, _ -> }

    private fun sha1(
        inp: InputStream,
        total: Long,
        onProgress: (Long, Long) -> Unit,
    ): String {
        val md = MessageDigest.getInstance("SHA-1")
        val buf = ByteArray(1 shl 20)
        inp.use {
            var n = 0L
            while (true) {
                val x = it.read(buf)
                if (x < 0) break
                md.update(buf, 0, x)
                n += x
                onProgress(n, total)
            }
        }
        // Lowercase hex, 40 characters, to match the lowercase literals it is compared with.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** [onProgress] recebe o progresso do hash do default.xex. */
    fun check(onProgress: (ImportProgress) -> Unit = {}): GameInstall {
        val checks = mutableListOf<FileCheck>()

        val xex = AppPaths.xexFile
        val st = when {
            !xex.isFile -> FileStatus.MISSING
            // The size is checked first, so a file of the wrong size is never hashed.
            xex.length() != 7983104L -> FileStatus.WRONG_SIZE
            sha1(xex.inputStream(), xex.length()) { n, t -> onProgress(ImportProgress.Hashing(xex.name, n, t)) } ==
                "aec598f88cf51181fc377b148e0b1ad30db4485c" -> FileStatus.OK
            else -> FileStatus.DIFFERENT
        }
        checks += FileCheck("default.xex", true, st)

        // Arquivos acusados pelo manifesto contam como tamanho errado; sem acusação, os CPK
        // ainda têm o cabeçalho conferido.
        val broken = manifestProblems()
        for (f in BaseRom.FILES) {
            val target = File(AppPaths.gameDir, f.path)
            // A folder counts as present only if it is not empty. A null from list() counts as
            // absent.
            val present = if (f.directory) target.isDirectory && (target.list()?.isNotEmpty() == true)
            else target.isFile
            val flagged = broken.any {
                if (f.directory) {
                    it.lowercase().startsWith(f.path.lowercase() + "/")
                } else {
                    it.equals(f.path, ignoreCase = true)
                }
            }
            // The CPK header is read only for files the manifest has not already flagged.
            val shrunk = !flagged && present && !f.directory &&
                f.path.endsWith(".CPK", true) && !cpkLooksOk(target)
            checks += FileCheck(
                f.path,
                f.required,
                when {
                    !present -> FileStatus.MISSING
                    flagged || shrunk -> FileStatus.WRONG_SIZE
                    else -> FileStatus.OK
                },
            )
        }
        return GameInstall(checks)
    }

    // ---- Importação --------------------------------------------------------------------------

    /**
     * Importa de uma pasta escolhida pelo usuário: o default.xex e a pasta LONG2DATA ao lado
     * dele (dentro de game_data_root, se a pasta escolhida a tiver).
     */
    fun importFolder(context: Context, tree: Uri, onProgress: (ImportProgress) -> Unit) {
        fun child(d: DocumentFile, name: String) =
            d.listFiles().firstOrNull { it.name.equals(name, ignoreCase = true) }

        var root = DocumentFile.fromTreeUri(context, tree)
            ?: throw ImportException(ImportException.Reason.IO, "pasta invalida")

        // Desce um nível se a pasta escolhida contém game_data_root.
        child(root, "game_data_root")?.takeIf { it.isDirectory }?.let { root = it }

        val xex = child(root, "default.xex")
            ?: throw ImportException(ImportException.Reason.NO_XEX)
        val data = child(root, "LONG2DATA")?.takeIf { it.isDirectory }
            ?: throw ImportException(ImportException.Reason.NO_DATA_FOLDER)

        // Rejecting on size before hashing avoids reading a wrong file in full.
        if (xex.length() != 7983104L)
            throw ImportException(ImportException.Reason.BAD_XEX, xex.name ?: "")
        // Hash diferente: o cabeçalho diz se é outro jogo, outra região ou um XEX modificado.
        val sha1 = context.contentResolver.openInputStream(xex.uri)!!
            .let { sha1(it, xex.length()) { n, t -> onProgress(ImportProgress.Hashing("default.xex", n, t)) } }
        if (sha1 != "aec598f88cf51181fc377b148e0b1ad30db4485c") {
            // read may return fewer bytes than asked, so the loop fills up to 64 KiB. copyOf trims
            // the result for a short file.
            val head = context.contentResolver.openInputStream(xex.uri)!!.use { s ->
                val bytes = ByteArray(65536)
                var n = 0
                while (n < bytes.size) {
                    val r = s.read(bytes, n, bytes.size - n)
                    if (r < 0) break
                    n += r
                }
                bytes.copyOf(n)
            }
            rejectXex(head, sha1)
        }

        val schedule = ArrayList<Pair<DocumentFile, String>>()
        onProgress(ImportProgress.Reading("LONG2DATA"))
        fun walk(dir: DocumentFile, prefix: String) {
            for (f in dir.listFiles()) {
                // Entries without a name are skipped.
                val name = f.name ?: continue
                if (f.isDirectory) walk(f, "$prefix/$name") else schedule += f to "$prefix/$name"
            }
        }
        walk(data, "LONG2DATA")
        // Every path is validated before anything is deleted or copied. A bad name aborts the
        // import with the installation untouched.
        requireFiles(schedule.map { it.second })
        for ((_, rel) in schedule) gameFile(rel)

        // Files that will be skipped are still counted in the total, because copy reports their
        // size to the meter, but they need no new space.
        val total = xex.length() + schedule.sumOf { it.first.length() }
        ensureSpace(total - schedule.sumOf { (f, rel) ->
            gameFile(rel).let { d -> if (d.isFile && d.length() == f.length()) f.length() else 0L }
        })
        val meter = Meter(total, onProgress)
        val buf = ByteArray(1 shl 20)

        // Apaga o xex atual antes de escrever sobre ele.
        AppPaths.xexFile.delete()
        // Data goes first and default.xex last. After an interrupted import, check reports
        // default.xex as MISSING.
        for ((f, rel) in schedule) copy(meter, context.contentResolver, buf, f, rel)
        copy(meter, context.contentResolver, buf, xex, "default.xex")
        // The manifest is written only after every copy succeeded. It uses sizes from the source.
        writeManifest(schedule.map { (f, rel) -> rel to f.length() } + ("default.xex" to xex.length()))
        onProgress(ImportProgress.Copying("", total, total))
        GameLib.install(context, onProgress)
    }

    private fun copy(
        meter: Meter,
        resolver: ContentResolver,
        buf: ByteArray,
        src: DocumentFile,
        rel: String,
    ) {
        val dst = gameFile(rel)
        // Arquivo já presente com o mesmo tamanho não é copiado de novo (exceto o default.xex).
        if (dst.isFile && dst.length() == src.length() && rel != "default.xex") {
            // Skipped files still advance the meter, so progress reaches the total.
            meter.add(rel, src.length()); return
        }
        dst.parentFile?.mkdirs()
        // Copia para um .part e só renomeia para o nome final quando a cópia terminou.
        val tmp = File(dst.parentFile, dst.name + ".part")
        try {
            var ok = false
            // Com descritor de arquivo, copia pelos canais (transferTo); senão, por stream.
            val fast = try {
                // Providers that cannot give a descriptor may throw. Those fall through to the
                // stream copy.
                resolver.openFileDescriptor(src.uri, "r")
            } catch (e: Exception) {
                null
            }
            if (fast != null) {
                fast.use { pfd ->
                    FileInputStream(pfd.fileDescriptor).channel.use { inCh ->
                        FileOutputStream(tmp).use { out ->
                            copyRange(inCh, 0, src.length(), out.channel) { meter.add(rel, it) }
                        }
                    }
                }
                ok = true
            }
            if (!ok) {
                // Fallback for providers that do not expose ParcelFileDescriptor.
                resolver.openInputStream(src.uri)!!.use { inp ->
                    FileOutputStream(tmp).use { out ->
                        while (true) {
                            val n = inp.read(buf); if (n < 0) break
                            out.write(buf, 0, n)
                            meter.add(rel, n.toLong())
                        }
                    }
                }
            }
            // File.renameTo does not reliably replace an existing target, so the old file is
            // removed first.
            if (dst.exists()) dst.delete()
            if (!tmp.renameTo(dst))
                throw ImportException(ImportException.Reason.IO, rel)
        } catch (e: ImportException) {
            // ImportException keeps its own reason. Any other failure becomes IO, with the path in
            // the message.
            tmp.delete(); throw e
        } catch (e: Exception) {
            tmp.delete()
            throw ImportException(ImportException.Reason.IO, "$rel: ${e.message}")
        }
    }

    /**
     * Importa de uma imagem de disco: lê o sistema de arquivos com [Xdvdfs], confere o
     * default.xex e copia cada arquivo direto da sua área na imagem, com o default.xex por último.
     */
    fun importIso(context: Context, uri: Uri, onProgress: (ImportProgress) -> Unit) {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw ImportException(ImportException.Reason.IO, "iso")
        pfd.use { p ->
            FileInputStream(p.fileDescriptor).channel.use { channel ->
                onProgress(ImportProgress.Reading("ISO"))
                val iso = Xdvdfs.open(channel) ?: throw ImportException(ImportException.Reason.NOT_A_DISC)
                val xex = iso.files.firstOrNull { it.path.equals("default.xex", true) }
                    ?: throw ImportException(ImportException.Reason.NO_XEX)
                // Tamanho diferente: o veredito sai do cabeçalho, lido das primeiras posições da área.
                val xexHead = if (xex.size == 7983104L) null else run {
                    val b = ByteBuffer.allocate(minOf(xex.size, 65536L).toInt())
                    // If the offset lies past the end of the image, nothing is read. The empty
                    // header then gives BAD_XEX.
                    if (xex.offset < channel.size()) channel.read(b, xex.offset)
                    b.array().copyOf(b.position())
                }
                if (xexHead != null) rejectXex(xexHead, "size ${xex.size}")

                // Um arquivo que passa do fim da imagem indica uma imagem incompleta.
                val diskSize = channel.size()
                // This is checked before anything is deleted. Example message: "X, 7.50 / 7.80
                // GB".
                iso.files.firstOrNull { it.offset + it.size > diskSize }?.let {
                    throw ImportException(ImportException.Reason.TRUNCATED,
                        "%s, %.2f / %.2f GB".format(it.path, diskSize / 1e9, (it.offset + it.size) / 1e9))
                }

                // O hash é calculado enquanto o xex é lido; os primeiros 64 KiB ficam para o veredito.
                val digest = MessageDigest.getInstance("SHA-1")
                val head = ByteArrayOutputStream()
                iso.read(channel, xex) { buf, n ->
                    digest.update(buf, 0, n)
                    // The first 64 KiB is kept; later chunks only feed the digest.
                    if (head.size() < 65536) head.write(buf, 0, minOf(n, 65536 - head.size()))
                }
                val sha1 = digest.digest().joinToString("") { "%02x".format(it) }
                if (sha1 != "aec598f88cf51181fc377b148e0b1ad30db4485c") rejectXex(head.toByteArray(), sha1)

                // Sem $SystemUpdate, na ordem da imagem e com o default.xex por último.
                val schedule = (iso.files
                    .filter { !it.path.startsWith("\$SystemUpdate", true) && it !== xex }
                    .sortedBy { it.offset } + xex)
                requireFiles(schedule.map { it.path })
                for (f in schedule) gameFile(f.path)
                val total = schedule.sumOf { it.size }
                // Files already present with the same size are skipped below and need no new space.
                ensureSpace(total - schedule.sumOf { f ->
                    gameFile(f.path).let { d -> if (f !== xex && d.isFile && d.length() == f.size) f.size else 0L }
                })

                // Só o xex é apagado de cara: o resto, com o mesmo tamanho, não é copiado de novo.
                AppPaths.xexFile.delete()
                val meter = Meter(total, onProgress)
                for (f in schedule) {
                    val dst = gameFile(f.path)
                    // A file already present is skipped by size alone. default.xex is always
                    // copied.
                    if (f !== xex && dst.isFile && dst.length() == f.size) { meter.add(f.path, f.size); continue }
                    dst.parentFile?.mkdirs()
                    val tmp = File(dst.parentFile, dst.name + ".part") // ver [copy]
                    try {
                        tmp.outputStream().use { out -> copyRange(channel, f.offset, f.size, out.channel) { meter.add(f.path, it) } }
                        if (dst.exists()) dst.delete()
                        if (!tmp.renameTo(dst)) throw ImportException(ImportException.Reason.IO, f.path)
                    } catch (e: ImportException) { tmp.delete(); throw e }
                    catch (e: Exception) { tmp.delete(); throw ImportException(ImportException.Reason.IO, "${f.path}: ${e.message}") }
                }
                // Os CPK copiados precisam começar com o cabeçalho certo.
                for (cpk in schedule.filter { it.path.endsWith(".CPK", true) })
                    if (!cpkLooksOk(File(AppPaths.gameDir, cpk.path)))
                        throw ImportException(ImportException.Reason.BAD_DATA, cpk.path)
                writeManifest(schedule.map { it.path to it.size })
                onProgress(ImportProgress.Copying("", total, total))
            }
        }
        GameLib.install(context, onProgress)
    }

    /** Exige que cada arquivo obrigatório de [BaseRom.FILES] esteja entre os caminhos, sem
     *  diferenciar maiúsculas (para pastas, basta algum arquivo dentro delas). */
    private fun requireFiles(rels: List<String>) {
        // Matching ignores case, so "long2data/x" satisfies "LONG2DATA/x".
        val norm = rels.map { it.lowercase() }
        val miss = BaseRom.FILES.filter { f ->
            f.required && norm.none { r ->
                if (f.directory) { r.startsWith("${f.path.lowercase()}/") }
                else r == f.path.lowercase()
            }
        }
        if (miss.isNotEmpty())
            throw ImportException(ImportException.Reason.MISSING_REQUIRED, miss.joinToString { it.path })
    }

    /** Exige espaço livre para [bytes] mais uma reserva de 64 MiB na pasta do jogo. */
    private const val SYSTEM_RESERVE = 64L shl 20
    private fun ensureSpace(bytes: Long) {
        AppPaths.gameDir.mkdirs()
        val free = AppPaths.gameDir.usableSpace
        // Example: 8 GB of files needs 8 GB plus 64 MiB free.
        if (free < bytes + SYSTEM_RESERVE)
            throw ImportException(ImportException.Reason.NO_SPACE,
                "%.1f GB / %.1f GB".format(bytes / 1e9, free / 1e9))
    }

    /** Soma o tamanho de todos os arquivos na pasta do jogo. */
    fun installedSizeBytes(): Long =
        AppPaths.gameDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Acumula os bytes copiados e emite o progresso a cada 8 MiB (e ao chegar ao total),
     *  com a taxa média desde o início. */
    private class Meter(
        val total: Long,
        val onProgress: (ImportProgress) -> Unit,
    ) {
        var done = 0L
        private var last = 0L
        private val start = System.nanoTime()
        fun add(file: String, n: Long) {
            done += n
            // last holds the count at the previous report. A report goes out after each 8 MiB
            // step, and always once done reaches total.
            if (done - last < (8L shl 20) && done < total) return
            last = done
            val e = (System.nanoTime() - start) / 1e9
            // The rate is reported as 0 during the first 0.2 s, before the average means much.
            onProgress(ImportProgress.Copying(file, done, total, if (e > 0.2) (done / e).toLong() else 0L))
        }
    }
}
