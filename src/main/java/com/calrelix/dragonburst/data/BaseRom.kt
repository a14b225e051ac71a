package com.calrelix.dragonburst.data

// Base game identity and the file set extracted from it.
object BaseRom {
    // Impressão digital do default.xex (release US).
    const val XEX_SHA1_US = "aec598f88cf51181fc377b148e0b1ad30db4485c"
    /**
     * Expected default.xex size in bytes, paired with XEX_SHA1_US.
     */
    const val XEX_SIZE = 7_983_104L
    const val TITLE_ID = 1_111_558_108L
    const val MEDIA_ID_US = 57_310_822L

    /**
     * Inventário de arquivos do jogo (caminhos relativos à raiz dos dados).
     * directory=true → extrair a pasta INTEIRA.
     */
    val FILES = listOf(
        Entry("LONG2DATA/LONG2DATA_US.CPK", required = true),
        Entry("LONG2DATA/STREAM_US.CPK", required = true),
        Entry("LONG2DATA/STREAM_JP.CPK", required = false),   // opcional
        Entry("LONG2DATA/SFD", required = true, directory = true),
        Entry("LONG2DATA/SOUND", required = true, directory = true),
    )

    /**
     * directory defaults to false, so plain entries name single files. Entries with required=false
     * are optional.
     */
    data class Entry(val path: String, val required: Boolean, val directory: Boolean = false)
}
