package com.calrelix.dragonburst.mods

import android.content.Context
import android.net.Uri
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.TomlLite
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Mods no cartão: cada subpasta de `mods/` é um mod; a ordem alfabética dos
 * nomes das pastas é a ordem de aplicação (mais abaixo ganha). As que
 * estão ligadas constam de `mods/mods.toml` (`enabled`):
 *
 *   enabled = ["ExtraCharacter Diva Miku", "Moveset Trails"]
 */
object ModRepository {

    private const val LIST_FILE = "mods.toml"
    private const val INFO_FILE = "mod.toml"
    private const val SLOT_FILE = "slot.toml"

    private val modsRoot: File get() = AppPaths.modsDir.also { it.mkdirs() }

    /** Pasta de mod: diretório cujo nome não começa por ponto. */
    private fun isModFolder(f: File): Boolean = f.isDirectory && !f.name.startsWith(".")

    /* ---------- lista de ligados (mods.toml, formato do main-menu.so) ---------- */

    /**
     * Lista de ligados, tal como está no ficheiro. Entradas inválidas (pastas
     * já apagadas, duplicados) ficam; o guardar é que normaliza.
     */
    fun enabledList(): List<String> {
        val raw = try {
            (TomlLite.read(File(modsRoot, LIST_FILE))["enabled"] as? TomlLite.Value.Raw)?.v
        } catch (e: TomlLite.ParseError) { null } ?: return emptyList()
        // cada entrada é uma string entre aspas, com escapes \" e \\
        return Regex(""""((?:[^"\\]|\\.)*)"""").findAll(raw)
            .map { it.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\") }
            .toList()
    }

    private fun writeEnabledList(folders: List<String>) {
        val file = File(modsRoot, LIST_FILE)
        val tmp = File(modsRoot, "$LIST_FILE.tmp")
        fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
        tmp.writeText(buildString {
            append("# Mods that are switched on: folder names in this folder. The Mods entry of the\n")
            append("# main menu (and the Dragon Burst launcher) writes this file.\n")
            append("# When two mods replace the same file, the one later in alphabetical order wins.\n")
            append("enabled = [")
            append(folders.joinToString(", ") { "\"${esc(it)}\"" })
            append("]\n")
        })
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    /* ---------- leitura ---------- */

    fun listAll(): List<ModInfo> {
        val on = enabledList().toSet()
        return modsRoot.listFiles()
            ?.filter { isModFolder(it) }
            ?.sortedBy { it.name }
            ?.map { dir -> readMod(dir, on.contains(dir.name)) }
            ?.let(::withConflicts)
            ?: emptyList()
    }

    fun readMod(dir: File, enabled: Boolean): ModInfo {
        val info = readToml(File(dir, INFO_FILE))
        val files = dir.walkTopDown().filter { it.isFile }.toList()
        val content = files.filter { it.name != INFO_FILE && it.name != SLOT_FILE }

        // tipo: ficheiro de slot, magic de modelo PS3 ou extensões dos ficheiros
        val exts = content.map { it.extension.lowercase() }.toSet()
        val type = when {
            File(dir, SLOT_FILE).isFile -> ModType.CHARACTER
            content.any { isPs3Model(it) } -> ModType.PS3_MODEL
            exts.any { it == "" || it == "" } -> ModType.MODEL
            exts.any { it in setOf("", "", "", "", "", "") } -> ModType.AUDIO
            exts.any { it in setOf("", "", "", "") } -> ModType.UI
            else -> ModType.OTHER
        }

        return ModInfo(
            dir = dir,
            folderName = dir.name,
            displayName = info["name"]?.ifEmpty { null } ?: dir.name.replace('_', ' '),
            description = info["description"] ?: "",
            author = info["author"] ?: "",
            version = info["version"] ?: "",
            type = type,
            enabled = enabled,
            fileCount = content.size,
            sizeBytes = files.sumOf { it.length() },
            problems = checkProblems(dir, content),
        )
    }

    /** Modelo de PS3, reconhecido pelos quatro primeiros bytes (magic), não
     *  pela extensão. */
    private fun isPs3Model(f: File): Boolean =
        try {
            val buf = ByteArray(4)
            FileInputStream(f).use { it.read(buf) == 4 &&
                String(buf, Charsets.US_ASCII).let { m -> m == "" || m == "" } }
        } catch (e: Exception) { false }

    /** Lê um ficheiro TOML com o leitor partilhado: só os valores de texto.
     *  Volta (nome minúsculo → valor). */
    private fun readToml(f: File): Map<String, String> {
        if (!f.isFile) return emptyMap()
        return try {
            TomlLite.read(f).mapNotNull { (key, v) ->
                when (v) {
                    is TomlLite.Value.Str -> key.lowercase() to v.v
                    else -> null
                }
            }.toMap()
        } catch (e: TomlLite.ParseError) { emptyMap() }
    }

    private fun checkProblems(dir: File, files: List<File>): List<ModProblem> {
        val p = mutableListOf<ModProblem>()
        if (files.isEmpty()) return listOf(ModProblem.Empty)
        // zip extraído em pasta extra: uma única subpasta que é que tem o mod
        val top = dir.listFiles() ?: emptyArray()
        if (top.size == 1 && top[0].isDirectory &&
            !hasModContent(dir) && hasModContent(top[0]) &&
            !top[0].name.equals("", ignoreCase = true)) {
            p.add(ModProblem.Nested(top[0].name))
        }
        // TOML mal formado (mod.toml e slot.toml)
        for (name in listOf(INFO_FILE, SLOT_FILE)) {
            val f = File(dir, name)
            if (!f.isFile) continue
            try {
                val root = TomlLite.read(f)
                if (name == SLOT_FILE) {
                    // caminhos dos slots que não existem no mod
                    for (v in root.values) {
                        val path = (v as? TomlLite.Value.Str)?.v ?: continue
                        if (!looksLikeRelativePath(path)) continue
                        val rel = path.replace('\\', '/')
                        if (!File(dir, rel).exists()) p.add(ModProblem.MissingFile(path))
                    }
                }
            } catch (e: TomlLite.ParseError) {
                p.add(ModProblem.BadToml(name, "linha ${e.line}: ${e.message}"))
            }
        }
        return p
    }

    /** Parece um caminho de ficheiro do mod: tem separador, uma extensão curta e não é URL. */
    private fun looksLikeRelativePath(s: String): Boolean =
        ("/" in s || "\\" in s) && run {
            val ext = s.substringAfterLast('.', "")
            ext.isNotEmpty() && ext.length <= 4 && !s.startsWith("http")
        }

    private fun hasModContent(d: File): Boolean =
        File(d, INFO_FILE).isFile || File(d, SLOT_FILE).isFile || File(d, "").isDirectory ||
            (d.listFiles() ?: emptyArray()).any { it.isFile && it.extension.isNotEmpty() }

    /** Chave de "ficheiro-alvo" para detetar substituições entre mods:
     *  nome do ficheiro (sem a pasta) em maiúsculas. Mesmo nome em pastas
     *  diferentes conta como o mesmo alvo; mod.toml, slot.toml e ficheiros
     *  ocultos ficam de fora. */
    private fun overrideKey(rel: String): String? {
        val base = rel.replace('\\', '/').substringAfterLast('/')
        return base.uppercase().takeIf { base != INFO_FILE && base != SLOT_FILE && !base.startsWith(".") }
    }

    /**
     * Ficheiros que mais de UM mod LIGADO traz no mesmo alvo: o que fica
     * mais tarde na ordem de aplicação ganha, os outros perdem-no
     * sem ninguém ver. Acrescenta o problema [Overridden] ao vencido.
     */
    private fun withConflicts(mods: List<ModInfo>): List<ModInfo> {
        val owner = HashMap<String, String>()          // chave → quem ganha (maior pasta)
        val losses = HashMap<String, MutableList<ModProblem>>()
        // percorrer por ordem REVERSA (Z→A): o primeiro que vemos é o que fica
        for (m in mods.filter { it.enabled }.sortedByDescending { it.folderName }) {
            val keys = m.dir.walkTopDown().filter { it.isFile }
                .mapNotNull { f -> overrideKey(f.relativeTo(m.dir).path) }
                .toSet()
            for (k in keys) {
                // vence quem for MAIOR na ordem de aplicação (alfabética)
                val win = owner[k]
                if (win == null) {
                    owner[k] = m.folderName
                } else {
                    losses.getOrPut(m.folderName) { mutableListOf() }.add(ModProblem.Overridden(k, win))
                }
            }
        }
        return mods.map { m ->
            val ls = losses[m.folderName]
            if (ls == null) m else m.copy(problems = m.problems + ls.first()) // um aviso por mod: o exemplo basta
        }
    }

    /* ---------- ações ---------- */

    fun setEnabled(mod: ModInfo, enabled: Boolean) = setEnabled(mod.folderName, enabled)

    fun setEnabled(folder: String, enabled: Boolean) {
        val list = enabledList().toMutableList()
        list.removeAll { it == folder }
        if (enabled) list.add(folder)
        // só entradas que ainda correspondem a pastas reais
        val existing = list.filter { File(modsRoot, it).isDirectory }
        // ordenados: a ordem de aplicação
        writeEnabledList(existing.distinct().sorted())
    }

    fun delete(mod: ModInfo): Boolean {
        setEnabled(mod.folderName, false)
        return mod.dir.deleteRecursively()
    }

    /** Subir a pasta-filha um nível (resolve o caso "nested"). */
    fun fixNested(mod: ModInfo): Boolean {
        val problem = mod.problems.filterIsInstance<ModProblem.Nested>().firstOrNull() ?: return false
        val inner = File(mod.dir, problem.inner)
        // se algum nome já existe na pasta do mod, recusar
        val clash = inner.listFiles()?.any { File(mod.dir, it.name).exists() && it.name != problem.inner } ?: false
        if (clash) return false
        // mover em dois passos porque o alvo é dentro do próprio source
        val tmp = File(mod.dir, ".nested_tmp")
        if (!inner.renameTo(tmp)) return false
        tmp.listFiles()?.forEach { it.renameTo(File(mod.dir, it.name)) }
        return tmp.delete()
    }

    /* ---------- instalar a partir de um zip (saf URI) ----------
       Descompacta em streaming (ZipInputStream sobre o stream do SAF) numa
       pasta temporária. Se o topo não é um pacote com pasta mods/, vira um
       mod com um nome derivado do próprio zip. */

    fun installZip(context: Context, uri: Uri, displayName: String, onProgress: (Long) -> Unit = {}): List<String> {
        val zipBase = sanitize(displayName.substringBeforeLast('.').ifBlank { "mod" })
        val staging = File(modsRoot, ".install_$zipBase")
        staging.deleteRecursively()
        staging.mkdirs()
        try {
            val installed = mutableListOf<String>()
            try {
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw ModInstallException(ModInstallException.Reason.IO, "sem acesso ao ficheiro")
                var total = 0L
                var entries = 0
                ZipInputStream(input.buffered()).use { zis ->
                    val stagingPath = staging.canonicalPath + File.separator
                    while (true) {
                        val entry = zis.nextEntry ?: break
                        entries++
                        val rel = entry.name.replace('\\', '/')
                        val out = File(staging, rel)
                        // zip-slip: tudo tem de ficar dentro do staging
                        if (!out.canonicalPath.startsWith(stagingPath) && out.canonicalPath != staging.canonicalPath)
                            throw ModInstallException(ModInstallException.Reason.UNSAFE_PATH, entry.name)
                        if (entry.isDirectory) { out.mkdirs(); continue }
                        out.parentFile?.mkdirs()
                        var entryTotal = 0L
                        FileOutputStream(out).use { os ->
                            val buf = ByteArray(256 * 1024)
                            while (true) {
                                val n = zis.read(buf)
                                if (n < 0) break
                                entryTotal += n
                                if (entryTotal > MAX_ZIP_ENTRY)
                                    throw ModInstallException(ModInstallException.Reason.IO, "${entry.name}: demasiado grande")
                                os.write(buf, 0, n)
                                total += n
                            }
                        }
                        onProgress(total)
                    }
                }
                if (entries == 0) throw ModInstallException(ModInstallException.Reason.NOT_ZIP)

                // desembrulhar pastas únicas ("nested" na origem): enquanto o
                // topo só tiver uma subpasta e ainda não tiver conteúdo de mod,
                // entrar nela (nunca numa pasta mods/).
                var content = staging
                while (true) {
                    val only = content.listFiles() ?: emptyArray()
                    if (only.size != 1 || !only[0].isDirectory
                        || hasModContent(content)            // entrar até àqui já é entregar a peça
                        || only[0].name.equals("mods", ignoreCase = true)
                        || only[0].name.equals("", ignoreCase = true)
                    ) break
                    content = only[0]
                }
                // e se o zip trouxe uma pasta mods/ à mão? entrar só quando o topo não é mods/ + peça
                val children = content.listFiles() ?: emptyArray()
                if (children.isEmpty()) throw ModInstallException(ModInstallException.Reason.EMPTY)

                // pacote: uma pasta mods/ no topo (com no máximo mais dois itens
                // e sem conteúdo de mod) — cada subpasta dela é instalada como um mod
                val packDir = children.firstOrNull { it.isDirectory && it.name.equals("mods", ignoreCase = true) }
                if (packDir != null && children.size <= 3 && !hasModContent(content)) {
                    val inner = packDir.listFiles()?.filter { it.isDirectory } ?: emptyList()
                    for (d in inner) {
                        val target = File(modsRoot, d.name)
                        target.deleteRecursively()
                        moveDir(d, target)
                        installed.add(d.name)
                    }
                    if (installed.isEmpty()) throw ModInstallException(ModInstallException.Reason.EMPTY)
                } else {
                    val folder = uniqueName(zipBase)
                    moveDir(content, File(modsRoot, folder))
                    installed.add(folder)
                }

                // instalado = ligado (é o que faz sentido quem clicou "instalar")
                installed.forEach { setEnabled(it, true) }
                return installed
            } catch (e: ModInstallException) {
                throw e
            } catch (e: ZipException) {
                throw ModInstallException(ModInstallException.Reason.NOT_ZIP, e.message ?: "")
            } catch (e: Exception) {
                throw ModInstallException(ModInstallException.Reason.IO, e.message ?: e.toString())
            }
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun moveDir(from: File, to: File) {
        if (!from.renameTo(to)) {
            from.copyRecursively(to, overwrite = true)
            from.deleteRecursively()
        }
    }

    fun uniqueName(base: String): String {
        if (!File(modsRoot, base).exists()) return base
        var i = 2
        while (File(modsRoot, "${base}_$i").exists()) i++
        return "${base}_$i"
    }

    fun sanitize(s: String): String {
        val cleaned = s.replace(Regex(""), "_").trim(*charArrayOf()).trimStart(*charArrayOf())
        return cleaned.ifEmpty { "mod" }
    }

    private const val MAX_ZIP_ENTRY = 4L * 1024 * 1024 * 1024 // 4 GiB por entrada
}
