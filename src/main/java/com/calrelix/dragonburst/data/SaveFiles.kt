/*
 * Manages zip saves kept in AppPaths.savesDir: it lists them newest first, exports a copy to the
 * public Downloads collection through MediaStore, imports a user-picked document and deletes
 * entries. An import copies into a temporary file, checks the zip signature, then renames the file
 * to a unique target name.
 */
package com.calrelix.dragonburst.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * Arquivos de saves (`.zip`) na pasta de saves do app.
 */
object SaveFiles {

  data class SaveZip(
    val file: File,
    val size: Long,
    val modified: Long,
  )

  /**
   * listFiles returns null when the folder is missing or unreadable, and that case becomes an
   * empty list.
   */
  fun list(): List<SaveZip> =
    AppPaths.savesDir
      .listFiles { f -> f.isFile && f.extension.equals("zip", ignoreCase = true) }
      ?.map { SaveZip(it, it.length(), it.lastModified()) }
      ?.sortedByDescending { it.modified }
      ?: emptyList()

  /**
   * Copia um save pra pasta Download/ do aparelho, pela API MediaStore.
   */
  fun exportToDownloads(context: Context, save: SaveZip): String {
    val values =
      ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, save.file.name)
        put(MediaStore.Downloads.MIME_TYPE, "application/zip")
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
      }
    val resolver = context.contentResolver
    val uri =
      resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: error("sem acesso a Download/")
    // A null insert result or a null stream both end in an IllegalStateException.
    resolver.openOutputStream(uri)?.use { out ->
      save.file.inputStream().use { it.copyTo(out) }
    } ?: error("sem acesso a Download/")
    return save.file.name
  }

  /**
   * Copia um zip escolhido no seletor do Android (SAF) pro acervo.
   * Confere so a assinatura `PK` do zip antes de gravar.
   */
  fun addFromUri(context: Context, uri: Uri): String {
    val resolver = context.contentResolver
    val rawName =
      resolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: "save.zip"
    // For example, "My Save (1).zip" becomes the base "My Save _1_".
    val base =
      rawName.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "save" }

    val dir = AppPaths.savesDir.apply { mkdirs() }
    var target = File(dir, "$base.zip")
    var n = 2
    // If save.zip and save-2.zip already exist, the loop settles on save-3.zip.
    while (target.exists()) { target = File(dir, "$base-$n.zip"); n++ }

    // The .tmp suffix keeps a partial or rejected copy out of list(), which only accepts .zip
    // files.
    val temp = File(dir, "${target.name}.tmp")
    resolver.openInputStream(uri)?.use { input ->
      temp.outputStream().use { out -> input.copyTo(out) }
    } ?: error("nao foi possivel ler $rawName")

    val zipMagic = ByteArray(2)
    val read = temp.inputStream().use { it.read(zipMagic) }
    // An empty file makes read return -1, so it is rejected here like a wrong signature.
    if (read < 2 || zipMagic[0] != 0x50.toByte() || zipMagic[1] != 0x4B.toByte()) {
      temp.delete()
      throw IllegalArgumentException(rawName)
    }

    // renameTo reports failure by returning false, not by throwing.
    if (!temp.renameTo(target)) {
      temp.delete()
      error("nao foi possivel gravar ${target.name}")
    }
    return target.name
  }

  /**
   * Returns false when the file could not be removed.
   */
  fun delete(save: SaveZip): Boolean = save.file.delete()
}
