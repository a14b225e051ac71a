package com.calrelix.dragonburst.update

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.Http

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

object UpdateChecker {

    private const val LATEST = "https://api.github.com/repos/example-dev/Dragon-Burst/releases/latest"

    fun currentVersion(): String = "0.2.2"

    /** Consulta a release mais recente. Retorna null se não houver versão mais nova. */
    fun check(): UpdateInfo? {
        val json = JSONObject(Http.getText(LATEST))
        val version = json.optString("tag_name").removePrefix("").removePrefix("")
        if (version.isBlank() || !isNewer(version, currentVersion())) return null

        val body = json.optString("body")
        val (pt, en, es) = splitChangelog(body)

        var apkUrl: String? = null
        var apkSize = 0L
        val assets: JSONArray? = json.optJSONArray("assets")
        if (assets != null) {
            for (i in 0 until assets.length()) {
                val asset = assets.getJSONObject(i)
                val name = asset.optString("name")
                if (name.endsWith(".apk", ignoreCase = true)) {
                    apkUrl = asset.optString("browser_download_url")
                    apkSize = asset.optLong("size")
                    break
                }
            }
        }
        return UpdateInfo(
            version = version,
            title = (if (json.isNull("name")) "" else json.optString("name")).ifBlank { version },
            changelogPt = pt,
            changelogEn = en,
            changelogEs = es,
            pageUrl = json.optString("html_url"),
            apkUrl = apkUrl,
            apkSize = apkSize,
        )
    }

    /**
     * Separa o corpo da release em blocos por idioma (português, inglês e
     * espanhol), conforme os cabeçalhos Markdown, em qualquer ordem.
     * Linhas de cabeçalho não reconhecidas entram no bloco atual.
     * Se não houver cabeçalhos reconhecidos, usa o mesmo texto para os três.
     */
    fun splitChangelog(body: String): Triple<String, String, String> {
        val buckets = mutableMapOf("pt" to StringBuilder(), "en" to StringBuilder(), "es" to StringBuilder())
        var current: StringBuilder? = null
        var sawHeader = false
        for (raw in body.lines()) {
            val line = raw.trim()
            val lower = line.lowercase()
            val isHeader = lower.startsWith("#")
            if (isHeader) {
                val key = lower.trimStart(*charArrayOf()).trim()
                when {
                    key == "" || key.startsWith("portugu") || key == "" -> { current = buckets["pt"]; sawHeader = true; continue }
                    key == "" || key.startsWith("english") || key.startsWith("ingl") -> { current = buckets["en"]; sawHeader = true; continue }
                    key == "" || key.startsWith("espa") -> { current = buckets["es"]; sawHeader = true; continue }
                }
            }
            current?.append(raw)?.append('\n')
        }
        if (!sawHeader) {
            val all = body.trim()
            return Triple(all, all, all)
        }
        val pt = buckets["pt"].toString().trim()
        val en = buckets["en"].toString().trim()
        val es = buckets["es"].toString().trim()
        return Triple(pt, en, es)
    }

    /** Compara versões X.Y.Z[-pre]; estável supera pré-release de mesmo número. */
    fun isNewer(remote: String, local: String): Boolean {
        fun parse(v: String): Pair<List<Int>, String> {
            val core = v.substringBefore('-')
            val pre = v.substringAfter('-', "")
            val nums = core.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
            return nums to pre
        }
        val (rn, rp) = parse(remote)
        val (ln, lp) = parse(local)
        for (i in 0 until maxOf(rn.size, ln.size)) {
            val r = rn.getOrElse(i) { 0 }
            val l = ln.getOrElse(i) { 0 }
            if (r != l) return r > l
        }
        // mesma X.Y.Z: estável (sem sufixo) é mais novo que pré-release
        return rp.isEmpty() && lp.isNotEmpty()
    }

    /** Baixa o APK para o diretório de atualizações e reporta progresso. */
    fun downloadApk(info: UpdateInfo, onProgress: (Long, Long) -> Unit): File {
        val url = info.apkUrl ?: error("")
        val dest = File(AppPaths.updatesDir, "DragonBurst-${info.version}.apk")
        return Http.download(url, dest, onProgress)
    }

    /** Abre o instalador do Android para o APK informado. */
    fun install(context: Context, apk: File) {
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
