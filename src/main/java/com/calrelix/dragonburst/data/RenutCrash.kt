package com.calrelix.dragonburst.data

import java.io.File

/**
 * Detecta sessões do ReNut que terminaram sem limpar o marcador de execução.
 */
object RenutCrash {
    private val pending get() = File(AppPaths.appDir, "renut_run.pending")
    private val count get() = File(AppPaths.appDir, "renut_crashes.txt")

    /** Quantas quedas seguidas estão registradas (ou 0). */
    fun consecutive(): Int = try {
        if (count.isFile) count.readText().trim().toIntOrNull() ?: 0 else 0
    } catch (_: Exception) { 0 }

    /**
     * No arranque: se o marcador da sessão anterior ainda existe, ela morreu.
     * Conta e limpa.
     */
    fun check(): Int {
        return try {
            // The marker is removed before counting, so one dead session is counted only once.
            if (!pending.exists()) return 0
            pending.delete()
            // A missing or unreadable count restarts at 1; a file holding 2 becomes "3\n" and 3 is
            // returned.
            val n = consecutive() + 1
            count.writeText("$n\n")
            n
        } catch (_: Exception) { 0 }
    }

    /**
     * Se a primeira linha de renut_support.txt for "no", devolve a segunda
     * (sem espaços nas pontas); senão, "".
     */
    fun missing(): String = try {
        val f = File(AppPaths.appDir, "renut_support.txt")
        val lines = if (f.isFile) f.readLines() else emptyList()
        if (lines.firstOrNull()?.trim() == "no") lines.getOrNull(1)?.trim() ?: "" else ""
    } catch (_: Exception) { "" }

}
