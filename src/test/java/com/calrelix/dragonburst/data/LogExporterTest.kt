package com.calrelix.dragonburst.data

import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.DragonBurstApp
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Export logs of the Debug and About tabs (J14): the zip that lands in Download/. */
@RunWith(RobolectricTestRunner::class)
class LogExporterTest {
    private val app = ApplicationProvider.getApplicationContext<DragonBurstApp>()
    private val downloads get() = File(app.cacheDir, "Download")

    @Test
    fun exportedLogsHoldTheReportLogsNewestCaptureAndConfig() {
        AppPaths.lastRunLog.apply { parentFile!!.mkdirs() }.writeText("run")
        File(AppPaths.logsDir, "capture").mkdirs()
        File(AppPaths.logsDir, "capture/old.dfc").apply { writeText("o"); setLastModified(1_000) }
        File(AppPaths.logsDir, "capture/new.dfc").writeText("n")
        File(AppPaths.logsDir, "capture/new.timing.txt").writeText("t")
        File(AppPaths.appDir, "cache/shaders").mkdirs()
        File(AppPaths.appDir, "cache/shaders/build.log").writeText("b")
        File(AppPaths.appDir, "cache/pipelines").mkdirs()
        File(AppPaths.appDir, "cache/pipelines/build.log").writeText("b")
        File(AppPaths.modsDir, "Off Mod").mkdirs()
        GameConfig.save(GameConfig(texturePackName = "HD"))
        FolderProvider.downloads(downloads)
        val name = LogExporter.export(app)
        ZipFile(File(downloads, name)).use { z ->
            assertEquals(
                setOf("aparelho.txt", "logcat.txt", "logs/dragonburst_last.log", "logs/capture/new.dfc",
                    "logs/capture/new.timing.txt", "burstlimit.toml", "cache/shaders/build.log",
                    "cache/pipelines/build.log"),
                z.entries().toList().map { it.name }.toSet(),
            )
            val report = z.getInputStream(z.getEntry("aparelho.txt")).reader().readText()
            for (line in listOf("  default.xex: MISSING", "  Off Mod (desligado)", "Pacote de texturas ativo: HD"))
                assertEquals(line, true, report.lines().contains(line))
        }
    }
}
