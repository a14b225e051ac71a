/*
 * Runs an automated render check while a fight is frozen. It first takes two photos of the game
 * surface with the config's own settings; the gap between them sets the noise level. Then it turns
 * each optimisation that exists in the config the other way, one at a time, and compares each
 * photo with the reference. After a final row with all of them off, it puts back the original
 * cvars, writes a report and exports the logs. Delayed callbacks on the main looper chain `start`,
 * then `step(0..n)`, then `finish`. Copying and scaling pixels runs on a worker thread, and each
 * result is posted back to the main thread. `finish` stops that worker thread, so each instance
 * runs only once.
 */
package com.calrelix.dragonburst.game

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.LogExporter
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10

/**
 * Autoteste automático do render.
 *
 * Congela a luta (freeze_game), tira uma foto (PixelCopy) da referência da
 * config e de cada combinação em que UMA otimização é trocada, e compara cada
 * foto com a referência. Duas fotos seguidas da referência dão o ruído:
 * - diferença MAIOR que o ruido = a otimização muda a imagem.
 * - igual/abaixo do ruido = a imagem não muda.
 *
 * Ao terminar, restaura as cvars originais, grava autoteste.txt nos logs e
 * exporta os logs para Download/. O processamento das fotos corre numa
 * HandlerThread.
 */
class RenderSelfTest(
    private val activity: Activity,
    private val surface: SurfaceView,
    private val onDone: () -> Unit,
) {
    /**
     * For each cvar, `first` is the value that counts as enabled and `second` is the value that
     * counts as disabled; `step` uses this to choose between a "com" row and a "sem" row.
     */
    private class Opt(val label: String, val cvars: Map<String, Pair<String, String>>)

    /**
     * Every entry here has one cvar, with "true" as enabled and "false" as disabled; this order
     * sets the order of the `step` indices and of the report rows.
     */
    private val opts = listOf(
        Opt("imagem final direta (passo 1)",
            mapOf("dbz3_bl_native_present" to ("true" to "false"))),
        Opt("profundidade linear por compute (passo 2)",
            mapOf("dbz3_bl_native_linear_depth" to ("true" to "false"))),
        Opt("resolves repetidos/sem leitor (passo 3)",
            mapOf("dbz3_resolve_dedupe" to ("true" to "false"))),
        Opt("draws nulos (passo 3)",
            mapOf("dbz3_skip_null_draws" to ("true" to "false"))),
        Opt("preparacao do motion blur (passo 3)",
            mapOf("dbz3_bl_native_post_lite" to ("true" to "false"))),
        Opt("passe sem carregar a cor (passo 3)",
            mapOf("dbz3_discard_full_overwrite" to ("true" to "false"))),
        Opt("contorno por compute (passo 3b)",
            mapOf("dbz3_bl_native_contour" to ("true" to "false"))),
        Opt("reducao 640 por compute (passo 3b)",
            mapOf("dbz3_bl_native_downsample" to ("true" to "false"))),
        Opt("desfoque 640 por compute (passo 3b)",
            mapOf("dbz3_bl_native_blur" to ("true" to "false"))),
        Opt("composicao do brilho por compute (passo 3b)",
            mapOf("dbz3_bl_native_glow_composite" to ("true" to "false"))),
        Opt("passes direto na textura (passo 4)",
            mapOf("dbz3_render_into_texture" to ("true" to "false"))),
        Opt("copia por desenho no atalho resolve -> textura",
            mapOf("dbz3_direct_resolve_draw" to ("true" to "false"))),
        Opt("resolves servidos pela textura do passo 4",
            mapOf("dbz3_rit_serve_resolves" to ("true" to "false"))),
        Opt("escritas sem leitor neutras (passo 3)",
            mapOf("dbz3_resolve_dedupe_unread_neutral" to ("true" to "false"))),
        Opt("RT diretos: restauros ignorados",
            mapOf("dbz3_rt_elide_restores" to ("true" to "false"))),
        Opt("RT diretos: restauro da profundidade",
            mapOf("dbz3_skip_depth_restore" to ("true" to "false"))),
        Opt("RT diretos: Clear 4x direto em 1x",
            mapOf("dbz3_clear_to_1x" to ("true" to "false"))),
        Opt("RT diretos: transferencias saltadas",
            mapOf("dbz3_rt_direct_drop_transfers" to ("true" to "false"))),
        Opt("RT diretos: limpa as imagens irmas",
            mapOf("dbz3_rt_direct_clear_siblings" to ("true" to "false"))),
        Opt("transferencias profundidade->profundidade",
            mapOf("dbz3_rt_keep_dd" to ("true" to "false"))),
        Opt("transferencias cor->profundidade",
            mapOf("dbz3_rt_keep_cd" to ("true" to "false"))),
        Opt("transferencias profundidade->cor",
            mapOf("dbz3_rt_keep_dc" to ("true" to "false"))),
        Opt("transferencias cor->cor",
            mapOf("dbz3_rt_keep_cc" to ("true" to "false"))),
        Opt("prof->cor D@0 -> C pitch 13",
            mapOf("dbz3_rt_dc_base0_to_pitch13" to ("true" to "false"))),
        Opt("prof->cor D@0 -> C pitch 16",
            mapOf("dbz3_rt_dc_base0_to_pitch16" to ("true" to "false"))),
        Opt("prof->cor outras (D@720...)",
            mapOf("dbz3_rt_dc_other" to ("true" to "false"))),
        Opt("uploads antes do passe",
            mapOf("dbz3_hoist_uploads" to ("true" to "false"))),
        Opt("resolve: leitura logo no fim",
            mapOf("dbz3_resolve_early_transition" to ("true" to "false"))),
        Opt("render targets diretos (DF)",
            mapOf("dbz3_rt_direct" to ("true" to "false"))),
        Opt("resolve sem memoria (DF)",
            mapOf("dbz3_direct_resolve_skip_memory" to ("true" to "false"))),
    )

    /**
     * Values read in `start` for every optimisation cvar plus `freeze_game`; `finish` writes them
     * back, except the empty ones.
     */
    private var original = mapOf<String, String>()
    /**
     * Optimisations whose cvars all have non-empty values; each one gets one report row.
     */
    private var active = emptyList<Opt>()
    /**
     * Reference config: each active cvar with the value it had at start; every single-toggle row
     * is built on top of this.
     */
    private var base = mapOf<String, String>()
    /**
     * Pixels of the first reference photo; if that capture failed it stays null, and every row is
     * reported as "sem foto".
     */
    private var reference: IntArray? = null
    /**
     * Percentage of differing pixels between the two reference photos; it is 0.0 when either photo
     * failed.
     */
    private var noise = 0.0
    /**
     * Counter for the JPEG file names; the two reference photos take 00 and 01, and the rows
     * follow from 02.
     */
    private var shot = 0
    private val main = Handler(Looper.getMainLooper())
    /**
     * Started when the object is built and stopped at the end of `finish`.
     */
    private val worker = HandlerThread("DragonBurstSelfTest").apply { start() }
    private val workHandler = Handler(worker.looper)
    private val report = StringBuilder()
    private var status: TextView? = null

    fun start() {
        // `freeze_game` is read here too, so that `finish` puts the fight back in its earlier
        // frozen or running state.
        original = (opts.flatMap { it.cvars.keys } + "freeze_game")
            .associateWith { NativeGameState.getCvar(it) }
        // Otimizações cujas cvars não existem (valor vazio) ficam fora do teste.
        active = opts.filter { o -> o.cvars.keys.all { original[it].orEmpty().isNotEmpty() } }
        // Built only from active cvars, so cvars that don't exist are never written.
        base = active.flatMap { o -> o.cvars.keys.map { it to original[it].orEmpty() } }.toMap()
        report.append("Autoteste do render - ").append(Date()).append('\n')
        report.append("Referencia: as otimizacoes como estao na config. Cada linha troca UMA delas\n")
        report.append("('sem' = desligada, 'com' = ligada) e compara a imagem com a referencia.\n")
        report.append("Se a diferenca for maior que o ruido, essa otimizacao muda a imagem (provavel erro).\n")
        // Última linha do turnip_bisect.txt, se o arquivo tiver menos de 3 horas.
        try {
            val bisect = File(AppPaths.logsDir, "turnip_bisect.txt")
            // 3 * 3600 * 1000 = 10,800,000 ms, so a file older than three hours is left out.
            if (bisect.isFile && System.currentTimeMillis() - bisect.lastModified() < 3 * 3600 * 1000L) {
                report.append("Ultimo arranque: ").append(bisect.readLines().lastOrNull().orEmpty()).append('\n')
            }
        } catch (_: Exception) {}
        val dres = NativeGameState.getCvar("draw_resolution_percent")
        if (dres.isNotEmpty()) report.append("Resolucao interna: draw_resolution_percent=").append(dres).append('\n')
        val pres = NativeGameState.presentInfo()
        report.append("Apresentacao: ").append(pres.ifEmpty { "desconhecida" })
            .append(" | frame_rate=").append(NativeGameState.getCvar("frame_rate"))
            .append(" dbz3_frame_interpolation=").append(NativeGameState.getCvar("dbz3_frame_interpolation")).append('\n')
        report.append("Config: " + base.entries.joinToString(" ") { it.key + "=" + it.value } + "\n\n")
        showStatus("Autoteste do render: a congelar a luta...")
        // Congela a luta e aplica a config de referência.
        NativeGameState.setCvars(mapOf("freeze_game" to "true") + base)
        // Waits 3.5 s for the frozen frame to settle, then takes two photos 0.6 s apart; any
        // change between them is frame-to-frame noise, not a cvar effect.
        after(3500L) {
            capture { img ->
                after(600L) {
                    capture { img2 ->
                        reference = img
                        // Only the pixel percentage is kept as noise; the PSNR of the pair is
                        // ignored.
                        noise = if (img != null && img2 != null) diff(img, img2).first else 0.0
                        report.append(String.format(Locale.ROOT, "%-46s ruido %.3f%%\n", "referencia (config)", noise))
                        log(String.format(Locale.ROOT, "autoteste: referencia, ruido %.3f%%", noise))
                        // Waits another 4 s before the first toggle.
                        after(4000L) { step(0) }
                    }
                }
            }
        }
    }

    /**
     * Index 0..size-1 toggles one optimisation, index size is the all-off row, and anything larger
     * finishes. For example, 5 active optimisations give rows 1/6 to 6/6, and `step(6)` calls
     * `finish`.
     */
    private fun step(i: Int) {
        if (i > active.size) { finish(); return }
        val label: String
        val cvars: Map<String, String>
        if (i == active.size) {
            // Última linha: todas as otimizações desligadas ao mesmo tempo.
            label = "TUDO desligado"
            // This map holds only the active cvars, each set to its disabled value; it does not
            // start from `base`.
            cvars = active.flatMap { o -> o.cvars.map { it.key to it.value.second } }.toMap()
        } else {
            val o = active[i]
            // `sem` is true when the config has every cvar of this optimisation enabled; that row
            // then turns it off, and otherwise the row turns it on.
            val sem = o.cvars.all { base[it.key] == it.value.first }
            label = (if (sem) "sem " else "com ") + o.label
            // Starting from `base` puts the previous row's toggle back to the config value, so
            // each row differs from the reference in one optimisation only.
            cvars = base + o.cvars.mapValues { if (sem) it.value.second else it.value.first }
        }
        showStatus("Autoteste do render ${i + 1}/${active.size + 1}: $label")
        log("autoteste: inicio '$label'")
        NativeGameState.setCvars(cvars)
        after(3500L) {
            capture { img ->
                val line = if (img != null && reference != null) {
                    val (pct, psnr) = diff(reference!!, img)
                    val veredito = when {
                        // The "equal" limit grows with the measured noise: with noise at 0.1%, up
                        // to 0.25% still counts as equal. Above that and below 2% is a small
                        // difference, and 2% or more is different.
                        pct <= noise * 2 + 0.05 -> "igual"
                        pct < 2.0 -> "PEQUENA diferenca"
                        else -> "DIFERENTE"
                    }
                    String.format(Locale.ROOT, "%-46s %.3f%% pixels, PSNR %.1f dB -> %s\n", label, pct, psnr, veredito)
                } else {
                    String.format(Locale.ROOT, "%-46s sem foto\n", label)
                }
                report.append(line)
                log("autoteste: " + line.trim())
                // Waits 4.5 s before the next row, giving the perf log a stretch of frames for
                // each setting.
                after(4500L) { step(i + 1) }
            }
        }
    }

    private fun finish() {
        // Empty originals are skipped, so cvars that didn't exist are not created on restore.
        NativeGameState.setCvars(original.filterValues { it.isNotEmpty() })
        report.append("\nCorrelacione com as linhas 'perf' do dragonburst_last.log pelos horarios 'autoteste:'.\n")
        try {
            // If writing fails, `autoteste.txt` is simply missing from the export; the flow
            // carries on.
            File(AppPaths.logsDir, "autoteste.txt").writeText(report.toString())
        } catch (_: Exception) {
        }
        showStatus("Autoteste terminado: a exportar os logs para Download/...")
        // The export runs on the worker; an exception gives null, and the banner then suggests
        // exporting by hand.
        workHandler.post {
            val exported = try { LogExporter.export(activity) } catch (_: Exception) { null }
            showStatus(
                exported?.let { "Autoteste terminado: Download/$it" }
                    ?: "Autoteste terminado (exportar falhou: use Exportar logs)"
            )
            // Keeps the final message on screen for 6 s, then removes the banner, stops the worker
            // and calls `onDone`. `quitSafely` still lets messages that are already due run.
            main.postDelayed({
                status?.let { (it.parent as? ViewGroup)?.removeView(it) }
                status = null
                worker.quitSafely()
                onDone()
            }, 6000L)
        }
    }

    /** Foto do SurfaceView do jogo reduzida a 320x180. Devolve null se a
     *  superfície não tem tamanho ou se a cópia falha. */
    private fun capture(done: (IntArray?) -> Unit) {
        // A surface with no size gives null at once, on the caller's thread.
        if (surface.width <= 0 || surface.height <= 0) { done(null); return }
        val bmp = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
        try {
            // The copy result arrives on the worker. On failure, null is posted to the main
            // thread, so `done` always runs there except in the early-return and exception cases.
            PixelCopy.request(surface, bmp, { result ->
                if (result != PixelCopy.SUCCESS) { main.post { done(null) }; return@request }
                workHandler.post {
                    // Scaling down to 320x180 with filtering gives 57,600 pixels; this keeps
                    // `diff` cheap and gives every photo the same length.
                    val small = Bitmap.createScaledBitmap(bmp, 320, 180, true)
                    val px = IntArray(320 * 180)
                    small.getPixels(px, 0, 320, 0, 0, 320, 180)
                    // Cópia em 640x360 gravada nos logs para conferência visual.
                    try {
                        // The name is formatted with the default locale and gets its number from
                        // `shot`, which is incremented here on the worker.
                        FileOutputStream(File(AppPaths.logsDir, String.format("autoteste_%02d.jpg", shot++))).use {
                            Bitmap.createScaledBitmap(bmp, 640, 360, true)
                                .compress(Bitmap.CompressFormat.JPEG, 85, it)
                        }
                    } catch (_: Exception) {}
                    // Returns the small pixel array to the caller on the main thread.
                    main.post { done(px) }
                }
            }, workHandler)
        } catch (_: Exception) {
            // If the request itself throws, the caller gets null on the same thread.
            done(null)
        }
    }

    /** Diferença entre duas fotos: (% pixels com diff>24 em qualquer canal,
     *  PSNR em dB). */
    private fun diff(a: IntArray, b: IntArray): Pair<Double, Double> {
        // Both arrays come from `capture`, so they have the same length of 320*180; `b` is indexed
        // by `a`'s indices.
        var sq = 0.0
        var big = 0
        for (i in a.indices) {
            val dr = abs(Color.red(a[i]) - Color.red(b[i]))
            val dg = abs(Color.green(a[i]) - Color.green(b[i]))
            val db = abs(Color.blue(a[i]) - Color.blue(b[i]))
            // A pixel counts as changed when any one channel differs by more than 24 out of 255.
            if (dr > 24 || dg > 24 || db > 24) big++
            sq += (dr * dr + dg * dg + db * db).toDouble()
        }
        // The mean square error is taken per channel. For example, if every channel differs by 5,
        // each pixel adds 75, the MSE is 25 and the PSNR is 10*log10(65025/25), about 34.2 dB.
        val mse = sq / (a.size * 3.0)
        // Identical images would divide by zero, so they are given a fixed 99 dB.
        val psnr = if (mse <= 1e-9) 99.0 else 10.0 * log10(255.0 * 255.0 / mse)
        // The first value is a percentage: 576 changed pixels out of 57,600 gives 1.0%.
        return Pair(100.0 * big / a.size, psnr)
    }

    /**
     * All delays and steps of the test run on the main looper, so the shared fields are changed
     * from one thread, apart from `shot`.
     */
    private fun after(ms: Long, r: () -> Unit) { main.postDelayed({ r() }, ms) }

    private fun log(line: String) {
        Log.i("DragonBurst", line)
        // The line also goes to the game's native log, so the 'autoteste:' timestamps can be
        // matched with its perf lines.
        NativeGameState.logLine(line)
    }

    /** Faixa de status no rodapé do jogo. */
    private fun showStatus(text: String) {
        // Safe to call from the worker thread because the view work is posted to the main thread.
        // The banner is made on the first call, and later calls only change its text.
        main.post {
            var tv = status
            if (tv == null) {
                tv = TextView(activity).apply {
                    setTextColor(Color.parseColor("#FFD63C"))
                    setBackgroundColor(Color.argb(170, 22, 10, 38))
                    textSize = 13f
                    // 8 dp, turned into pixels for the screen's density.
                    val pad = (8 * activity.resources.displayMetrics.density).toInt()
                    setPadding(pad, pad / 2, pad, pad / 2)
                }
                activity.addContentView(
                    tv,
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                    ).apply {
                        bottomMargin = (8 * activity.resources.displayMetrics.density).toInt()
                    },
                )
                // Kept so that `finish` can take the banner off the screen again.
                status = tv
            }
            tv.text = text
        }
    }
}
