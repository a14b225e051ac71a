/*
 * Lists driver releases from GitHub release listings, fetches or imports a zip or bare .so into a
 * cache file, unpacks it into a new folder under the drivers directory and reads that folder back
 * as an installed driver. The cache file is deleted after every install attempt, and a failed
 * install removes its half-built folder. Activation copies one library into the active-driver
 * folder along with a .source marker naming its installed folder; activeDir and delete read that
 * marker back. All state lives in the AppPaths folders, and the network calls block.
 */
package com.calrelix.dragonburst.drivers

import android.content.Context
import android.net.Uri
import android.os.Build
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.Http
import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lista, descarga, instala y activa drivers Turnip (Adreno Tools).
 */
object DriverRepository {

    /**
     * Repos de GitHub de los que se listan releases de drivers.
     */
    val SOURCES = listOf(
        DriverSource("turnipdev1", "purple-turnip", "Turnip Dev One — Purple Turnip"),
        DriverSource("cibuilder2", "freedreno_turnip-CI", "CI Builder Two — Turnip CI"),
        DriverSource("adrenodev3", "AdrenoToolsDrivers", "Adreno Dev Three — AdrenoTools Drivers"),
    )

    /** ¿Parece un SoC Adreno (Qualcomm)? Heurística por fabricante/modelo. */
    fun isAdreno(): Boolean {
        // SOC_MANUFACTURER exists only from API 31 (S); older devices get an empty string, so only
        // the hardware and board checks can match there.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MANUFACTURER
        } else ""
        // Any single hit is enough: for example, manufacturer "qti" in any case, or a board name
        // containing "sm8".
        return soc.equals("QTI", true) || soc.contains("qualcomm", true) ||
            Build.HARDWARE.contains("qcom", true) ||
            Build.BOARD.contains("msm", true) ||
            Build.BOARD.contains("sm8", true)
    }

    /**
     * From API 31 this is manufacturer and model joined by a space; before that it is just the
     * hardware name.
     */
    fun socName(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
        } else {
            Build.HARDWARE
        }

    /** Releases de un repo de SOURCES. Bloquea: llamar fuera del hilo principal. */
    fun fetchReleases(source: DriverSource): List<DriverRelease> {
        // Every failure here becomes NETWORK, including a body that does not parse as a JSON
        // array.
        val json = try {
            JSONArray(Http.getText(source.apiUrl))
        } catch (e: Exception) {
            throw DriverException(DriverException.Reason.NETWORK, e.message.orEmpty())
        }
        val out = ArrayList<DriverRelease>()
        for (i in 0 until json.length()) {
            val r = json.getJSONObject(i)
            // A release without assets gets an empty list and is then skipped at the isEmpty
            // check.
            val assets = r.optJSONArray("assets") ?: JSONArray()
            val files = (0 until assets.length())
                .map { assets.getJSONObject(it) }
                .filter {
                    val n = it.optString("name")
                    // ".zip" is matched ignoring case, but ".so" is matched case-sensitively.
                    n.endsWith(".zip", true) || n.endsWith(".so")
                }
                .map {
                    DriverAsset(
                        name = it.optString("name"),
                        url = it.optString("browser_download_url"),
                        size = it.optLong("size"),
                    )
                }
            // Only releases with at least one zip or .so asset are returned.
            if (files.isEmpty()) continue
            out += DriverRelease(
                source = source,
                tag = r.optString("tag_name"),
                title = (if (r.isNull("name")) "" else r.optString("name")).ifBlank { r.optString("tag_name") },
                date = r.optString("published_at").take(10),
                assets = files,
            )
        }
        return out
    }

    /**
     * Descarga e instala un asset, devolviendo el driver instalado en
     * drivers/<nombre>/.
     */
    fun download(
        asset: DriverAsset,
        onProgress: (read: Long, total: Long) -> Unit,
    ): InstalledDriver {
        // The path depends only on the cleaned asset name, so downloading the same asset again
        // reuses the file.
        val file = File(AppPaths.cacheDir, "drivers/${fileNameOf(asset.name)}")
        try {
            Http.download(asset.url, file, onProgress)
        } catch (e: Exception) {
            throw DriverException(DriverException.Reason.NETWORK, e.message.orEmpty())
        }
        // The finally block removes the cache file whether or not the install succeeds; the
        // install keeps its own copy in dest.
        return try {
            installFile(file, asset.name)
        } finally {
            file.delete()
        }
    }

    /** Importa un zip o .so elegido por el usuario desde otra app. */
    fun importUri(context: Context, uri: Uri, displayName: String): InstalledDriver {
        // The millisecond prefix keeps two imports with the same display name from sharing a cache
        // file.
        val file = File(AppPaths.cacheDir, "drivers/import_${System.currentTimeMillis()}_${fileNameOf(displayName)}")
        file.parentFile?.mkdirs()
        try {
            // A null stream throws IO inside the try, so the finally block still runs.
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            } ?: throw DriverException(DriverException.Reason.IO, displayName)
            return installFile(file, displayName)
        } finally {
            file.delete()
        }
    }

    /** Nombre de archivo sin separadores ni caracteres problemáticos. */
    private fun fileNameOf(displayName: String): String =
        displayName.replace(Regex("""[\\/:*?"<>|]"""), "_")

    /** Acepta tanto un zip como un .so pelado. */
    private fun installFile(file: File, displayName: String): InstalledDriver {
        // Only the last extension is dropped, so "turnip.v2.zip" becomes folder "turnip.v2", while
        // libraryName keeps the extension.
        val name = displayName.substringBeforeLast('.')
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
        val libraryName = fileNameOf(displayName)
        val dest = uniqueDir(name)
        dest.mkdirs()
        try {
            // The display name decides the format, not the file's content; any name not ending in
            // ".so" is read as a zip.
            if (displayName.endsWith(".so")) {
                // Un .so pelado: se escribe un meta.json mínimo con su nombre
                // de archivo.
                file.copyTo(File(dest, libraryName), overwrite = true)
                File(dest, "meta.json").writeText(
                    JSONObject().put("name", name).put("libraryName", libraryName).toString(2),
                )
            } else {
                var entries = 0
                ZipInputStream(BufferedInputStream(file.inputStream())).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        if (entry.isDirectory) continue
                        // Aplanamos: se ignoran las carpetas del zip.
                        val leaf = entry.name.substringAfterLast('/')
                        // Hidden entries are skipped. Entries with the same leaf in different
                        // folders write to one file, so the last one wins.
                        if (leaf.isEmpty() || leaf.startsWith(".")) continue
                        File(dest, leaf).outputStream().use { zip.copyTo(it) }
                        entries++
                    }
                }
                // If no usable file comes out of the archive, the input is reported as NOT_ZIP.
                if (entries == 0) throw DriverException(DriverException.Reason.NOT_ZIP, displayName)
            }
            // A null result means the folder holds no usable .so, which is reported as NO_LIBRARY.
            return readInstalled(dest)
                ?: throw DriverException(DriverException.Reason.NO_LIBRARY, displayName)
        } catch (e: DriverException) {
            dest.deleteRecursively()
            throw e
        } catch (e: ZipException) {
            dest.deleteRecursively()
            throw DriverException(DriverException.Reason.NOT_ZIP, displayName)
        } catch (e: Exception) {
            dest.deleteRecursively()
            throw DriverException(DriverException.Reason.IO, e.message.orEmpty())
        }
    }

    /**
     * If "foo" exists, this tries "foo_2", then "foo_3", and so on, returning the first free name.
     */
    private fun uniqueDir(base: String): File {
        var dir = File(AppPaths.driversDir, base)
        var i = 2
        while (dir.exists()) {
            dir = File(AppPaths.driversDir, "${base}_$i")
            i++
        }
        return dir
    }

    /**
     * meta.json is optional, and a file that does not parse is treated as absent.
     */
    private fun readInstalled(dir: File): InstalledDriver? {
        val meta = File(dir, "meta.json").takeIf { it.isFile }
            ?.let {
                try {
                    JSONObject(it.readText())
                } catch (e: Exception) {
                    null
                }
            }
        val lib = meta?.optString("libraryName").orEmpty().let {
            // The parentFile check rejects a libraryName that contains a path, such as "sub/x.so".
            // The fallback takes the first .so that listFiles returns.
            File(dir, it).takeIf { f -> it.isNotEmpty() && f.parentFile == dir && f.isFile }
        } ?: dir.listFiles()?.firstOrNull { it.name.endsWith(".so") } ?: return null
        return InstalledDriver(
            dir = dir,
            name = meta?.optString("name").orEmpty().ifBlank { dir.name },
            description = meta?.optString("description").orEmpty(),
            version = meta?.optString("driverVersion").orEmpty(),
            author = meta?.optString("author").orEmpty(),
            library = lib,
        )
    }

    /**
     * Folders with no usable library are left out, and the rest are sorted by display name.
     */
    fun installed(): List<InstalledDriver> =
        AppPaths.driversDir.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { readInstalled(it) }
            ?.sortedBy { it.name }
            ?: emptyList()

    /**
     * Nombre de carpeta del driver activo (o del .so si falta el marcador),
     * o null si no hay ninguno activo.
     */
    fun activeDir(): String? {
        // If the active folder holds no .so, no driver is active.
        val lib = AppPaths.activeDriverDir.listFiles()?.firstOrNull { it.name.endsWith(".so") }
            ?: return null
        // El activo es una copia: recordamos de qué carpeta instalada salió.
        val marker = File(AppPaths.activeDriverDir, ".source")
        // Without the marker, the library file name is returned instead of a folder name.
        return if (marker.isFile) marker.readText().trim() else lib.name
    }

    /** Copia el .so del driver a la carpeta del driver activo y anota de qué carpeta salió. */
    fun activate(driver: InstalledDriver) {
        val activeDriverDir = AppPaths.activeDriverDir
        // The folder is wiped first so that only one library is ever in it.
        activeDriverDir.deleteRecursively()
        activeDriverDir.mkdirs()
        driver.library.copyTo(
            File(activeDriverDir, driver.library.name),
            overwrite = true,
        )
        // activeDir matches this marker against installed folder names.
        File(activeDriverDir, ".source").writeText(driver.dir.name)
    }

    fun deactivate() {
        AppPaths.activeDriverDir.deleteRecursively()
    }

    fun delete(driver: InstalledDriver) {
        // If the driver is active, it is deactivated before its folder is removed.
        if (activeDir() == driver.dir.name) deactivate()
        driver.dir.deleteRecursively()
    }
}
