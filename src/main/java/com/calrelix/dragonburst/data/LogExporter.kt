/*
 * Builds a diagnostic zip and saves it to the public Downloads collection. deviceReport gathers
 * device, driver, game file, mod, texture pack and graphics property details into one text. export
 * writes that text, a logcat dump, the engine logs, the newest capture, config files and cache
 * logs into a zip in the app cache. Only after the zip stream closes does it copy the finished
 * file through MediaStore, then delete the cached copy. run is the shared helper that runs shell
 * commands for both the report and the logcat entry.
 */
package com.calrelix.dragonburst.data

import android.content.Context
import android.os.Build
import com.calrelix.dragonburst.drivers.DriverRepository
import com.calrelix.dragonburst.mods.ModRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Monta um zip com o que é preciso para diagnosticar um problema. */
object LogExporter {

    /**
     * Any failure to start or read the process comes back as an "erro: ..." line, so the report is
     * still written.
     */
    private fun run(vararg cmd: String): String = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so a command with a lot of output cannot stall
        // on a full pipe while we wait. Stderr is merged into this stream.
        val out = p.inputStream.bufferedReader().use { it.readText() }
        p.waitFor()
        out
    } catch (e: Exception) {
        "erro: ${e.message}"
    }

    /** Resumo do aparelho, drivers, arquivos do jogo e mods, para o relatório. */
    private fun deviceReport(): String = buildString {
        appendLine("Dragon Burst 0.2.2 (6)")
        appendLine("Aparelho: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("SoC: ${DriverRepository.socName()}  Adreno: ${DriverRepository.isAdreno()}")
        appendLine("Hardware: ${Build.HARDWARE}  Board: ${Build.BOARD}")
        appendLine("Driver Vulkan ativo: ${DriverRepository.activeDir() ?: "sistema"}")
        appendLine("Drivers instalados: ${DriverRepository.installed().joinToString { it.name }}")
        appendLine()
        appendLine("Arquivos do jogo:")
        // A failure in GameFiles.check only adds an error line, and the rest of the report still
        // runs.
        try {
            GameFiles.check().checks.forEach { appendLine("  ${it.name}: ${it.status}") }
        } catch (e: Exception) {
            appendLine("  erro: ${e.message}")
        }
        appendLine()
        appendLine("Mods:")
        // Each mod folder not in the enabled list gets the "(desligado)" suffix. A missing mods
        // folder yields no lines.
        val enabled = ModRepository.enabledList().toSet()
        (AppPaths.modsDir.listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: emptyList())
            .forEach { appendLine("  ${it.name}${if (it.name in enabled) "" else " (desligado)"}") }
        appendLine()
        appendLine("Pacote de texturas ativo: ${GameConfig.load().texturePackName.ifEmpty { "-" }}")
        appendLine()
        appendLine("getprop (graficos):")
        // Each getprop line is kept if it contains any key, ignoring case, anywhere in the line.
        // For example, a line with "Vulkan" in its name matches "vulkan".
        val keys = listOf("vulkan", "egl", "gfx", "gpu", "opengles", "hwui", "soc", "board.platform", "adreno", "mali")
        run("getprop")
            .lines()
            .filter { line -> keys.any { line.contains(it, ignoreCase = true) } }
            .forEach { appendLine("  $it") }
    }

    /** Escreve o zip e grava em Download/. Devolve o nome do arquivo gerado. */
    fun export(context: Context): String {
        // Locale.ROOT keeps the timestamp in ASCII digits. The stamp has one-second resolution, so
        // two exports in the same second produce the same name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val name = "DragonBurst-logs-$stamp.zip"

        // Zip em cache, copiado para Download/ via MediaStore.
        val tmp = File(context.cacheDir, name)
        // The use block closes the zip and writes its central directory, which must happen before
        // the copy below.
        ZipOutputStream(tmp.outputStream().buffered()).use { zip ->
            fun text(entry: String, content: String) {
                zip.putNextEntry(ZipEntry(entry))
                zip.write(content.toByteArray())
                zip.closeEntry()
            }
            fun file(entry: String, f: File) {
                // Missing or non-regular files are skipped silently, so optional files such as
                // cvars.txt never abort the export.
                if (!f.isFile) return
                zip.putNextEntry(ZipEntry(entry))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }

            text("aparelho.txt", deviceReport())
            text("logcat.txt", run("logcat", "-d", "-v", "threadtime"))

            // Os logs do motor.
            AppPaths.logsDir.listFiles()?.forEach { file("logs/${it.name}", it) }

            // A captura .dfc mais recente.
            val capture = File(AppPaths.logsDir, "capture")
                .listFiles { f -> f.extension == "dfc" }
                ?.maxByOrNull { it.lastModified() }
            // Only the single most recently modified .dfc is added. There is none if the capture
            // folder is missing or empty.
            if (capture != null) file("logs/capture/${capture.name}", capture)
            // Os arquivos .timing.txt das capturas também entram, se houver.
            (File(AppPaths.logsDir, "capture")
                .listFiles { f -> f.name.endsWith(".timing.txt") } ?: emptyArray())
                .forEach { file("logs/capture/${it.name}", it) }

            file("burstlimit.toml", AppPaths.userToml)
            file("cvars.txt", File(AppPaths.appDir, "cvars.txt"))

            // Os .log da pasta cache.
            File(AppPaths.appDir, "cache").let { dir ->
                if (dir.isDirectory)
                    // Subfolders keep their path under cache/, so logs with the same name in two
                    // folders are both kept.
                    dir.walkTopDown().filter { it.isFile && it.extension == "log" }
                        .forEach { file("cache/${it.relativeTo(dir).invariantSeparatorsPath}", it) }
            }
        }

        val cv = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name)
            put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(
                android.provider.MediaStore.Downloads.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_DOWNLOADS,
            )
        }
        // If MediaStore refuses the insert, error() throws IllegalStateException to the caller,
        // before the cached zip is deleted.
        val uri = context.contentResolver
            .insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: error("sem acesso a Download/")
        context.contentResolver.openOutputStream(uri)?.use { out ->
            tmp.inputStream().use { it.copyTo(out) }
        }
        tmp.delete()
        // The caller gets only the display name, not the content URI.
        return name
    }
}
