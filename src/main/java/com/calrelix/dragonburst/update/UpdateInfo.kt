package com.calrelix.dragonburst.update

/** Dados de uma release do GitHub, com o changelog separado por idioma. */
data class UpdateInfo(
    val version: String,
    val title: String,          // nome da release
    val changelogPt: String,
    val changelogEn: String,
    val changelogEs: String,
    val pageUrl: String,        // URL html da release
    val apkUrl: String?,        // asset .apk (pode ser null)
    val apkSize: Long,          // tamanho do asset
) {
    fun changelog(language: String): String = when (language) {
        "" -> changelogPt.ifBlank { changelogEn }
        "" -> changelogEs.ifBlank { changelogEn }
        else -> changelogEn.ifBlank { changelogPt }
    }
}
