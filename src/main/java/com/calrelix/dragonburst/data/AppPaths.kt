package com.calrelix.dragonburst.data

import android.content.Context
import java.io.File

/**
 * App-level path root — derives from getExternalFilesDir(), falling back to
 * the internal filesDir when external storage is unavailable.
 */
object AppPaths {
    lateinit var appDir: File
        private set
    lateinit var cacheDir: File
        private set
    // App-private internal storage (context.filesDir).
    lateinit var internalDir: File
        private set

    /**
     * Must run before any path is read, since the lateinit roots throw until assigned. A repeat
     * call just reassigns them.
     */
    fun init(context: Context) {
        // Prefer the external app-specific directory; use internal filesDir if it is missing.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        // The mkdirs result is ignored, so a directory that already exists is not an error.
        base.mkdirs()
        appDir = base
        // internalDir is always filesDir, even when appDir is external, so control layouts stay in
        // internal storage.
        internalDir = context.filesDir
        cacheDir = context.cacheDir
    }

    // Game data extraction root.
    val gameDir: File get() = File(appDir, "game_data_root")
    /**
     * These getters build a new File on every read from the current roots and never create
     * directories.
     */
    val xexFile: File get() = File(gameDir, "default.xex")
    val dataDir: File get() = File(gameDir, "LONG2DATA")

    // User mods.
    val modsDir: File get() = File(appDir, "mods")

    // Textures: replacement textures live in textures/replace/.
    val texturesDir: File get() = File(appDir, "textures")
    val textureReplaceDir: File get() = File(texturesDir, "replace")

    // Saves.
    val savesDir: File get() = File(appDir, "saves")

    // User TOML overrides.
    val userToml: File get() = File(appDir, "burstlimit.toml")

    // App logs.
    val logsDir: File get() = File(appDir, "logs")
    val lastRunLog: File get() = File(logsDir, "dragonburst_last.log")

    // Imported drivers.
    val driversDir: File get() = File(appDir, "drivers")

    // Active driver folder.
    val activeDriverDir: File get() = File(appDir, "driver")

    // Touch controls layout.
    val controlsFile: File get() = File(internalDir, "controls/layout_v1.json")
    // Menu control layout.
    val controlsMenuFile: File get() = File(internalDir, "controls/layout_menu_v1.json")
    // Camera control layout.
    val controlsMapFile: File get() = File(internalDir, "controls/layout_camera_v1.json")

    // Downloaded updates (cache).
    val updatesDir: File get() = File(cacheDir, "updates")
}
