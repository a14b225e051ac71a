/*
 * Logs GPU clock, load and temperature to a file on a daemon thread. At construction it picks
 * sysfs files, trying fixed kgsl paths first and then the first matching devfreq entry. start
 * launches the loop, which samples clock and load every 250 ms and every 5 s appends a min/avg/max
 * summary line to the file and logcat, then clears the samples. stop clears the flag and
 * interrupts the sleep; if neither clock nor load can be read, the loop writes a note and exits.
 */
package com.calrelix.dragonburst.game

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GpuStatsSampler(private val out: File) {
    private companion object {
        const val TAG = "dbz3"
        /**
         * Takes the first path that both reports readable and really reads, since canRead can pass
         * where reading still fails; null when none qualify.
         */
        fun firstReadable(vararg paths: String): File? = paths.map { File(it) }
            .firstOrNull { it.canRead() && runCatching { it.readText() }.isSuccess }
        /**
         * First devfreq entry whose lowercased name mentions gpu, mali or kgsl; null if there is
         * none or the directory cannot be listed.
         */
        fun devfreqGpu(): File? = File("/sys/class/devfreq").listFiles()
            ?.firstOrNull { it.name.lowercase(Locale.ROOT).let { n -> n.contains("gpu") || n.contains("mali") || n.contains("kgsl") } }
    }
    private val clkFile = firstReadable("/sys/class/kgsl/kgsl-3d0/gpuclk",
        "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq") ?: devfreqGpu()?.let { File(it, "cur_freq").takeIf(File::canRead) }
    private val busyFile = firstReadable("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage")
        ?: devfreqGpu()?.let { File(it, "load").takeIf(File::canRead) }
    private val tempFile = firstReadable("/sys/class/kgsl/kgsl-3d0/temp")

    /**
     * Volatile since stop sets it from another thread while loop checks it on each pass.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "DragonBurst-GpuStats").apply { isDaemon = true; start() }
    }
    fun stop() { running = false; thread?.interrupt(); thread = null }

    // Samples every 250 ms and appends a summary line every 5 s.
    private fun loop() {
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
        out.parentFile?.mkdirs()
        // A failed write is ignored here too, as in the loop below.
        runCatching { out.appendText("# ${Date()} clk=${clkFile ?: "-"} busy=${busyFile ?: "-"} temp=${tempFile ?: "-"}\n") }
        if (clkFile == null && busyFile == null) {
            runCatching { out.appendText("# sem acesso aos ficheiros da GPU (SELinux ou outro driver)\n") }
            Log.i(TAG, "GPU stats: sem acesso aos ficheiros da GPU")
            return
        }
        val clks = ArrayList<Int>(32)
        val busys = ArrayList<Int>(32)
        var lastDump = System.nanoTime()
        while (running) {
            readMhz()?.let { clks.add(it) }
            readBusy()?.let { busys.add(it) }
            // At 250 ms per pass, each summary line covers about 20 samples.
            if (System.nanoTime() - lastDump >= 5_000_000_000L) {
                val b = StringBuilder(fmt.format(Date()))
                if (clks.isNotEmpty()) b.append(" clk_mhz min=").append(clks.min())
                    .append(" avg=").append(clks.average().toInt()).append(" max=").append(clks.max())
                    .append(" trocas=").append(clks.zipWithNext().count { (a, c) -> a != c })
                if (busys.isNotEmpty()) b.append(" busy% avg=").append(busys.average().toInt())
                    .append(" max=").append(busys.max())
                readTemp()?.let { b.append(" temp=").append(it).append("C") }
                val line = b.toString()
                runCatching { out.appendText(line + "\n") }
                Log.i(TAG, "GPU stats: $line")
                clks.clear(); busys.clear(); lastDump = System.nanoTime()
            }
            // An interrupt from stop breaks out at once instead of waiting out the sleep.
            try { Thread.sleep(250) } catch (_: InterruptedException) { break }
        }
    }
    private fun read(f: File?): String? = f?.let { runCatching { it.readText().trim() }.getOrNull() }
    // The clock file holds Hz.
    private fun readMhz(): Int? = read(clkFile)?.toLongOrNull()?.let { (it / 1_000_000L).toInt() }
    // Keeps only the leading digits (e.g. "42 %" -> 42).
    private fun readBusy(): Int? = read(busyFile)?.takeWhile { it.isDigit() }?.toIntOrNull()
    // Values above 1000 are taken as millidegrees.
    private fun readTemp(): Int? = read(tempFile)?.toIntOrNull()?.let { if (it > 1000) it / 1000 else it }
}
