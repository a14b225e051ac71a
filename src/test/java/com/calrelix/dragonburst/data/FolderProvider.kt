package com.calrelix.dragonburst.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Test host's stand-in for the system's document picker and for MediaStore's Download/ folder:
 * serves the files of [root] as the content URIs the app is handed (document and tree URIs, with
 * name, type and size) and takes the files the app writes to Download/.
 */
class FolderProvider : ContentProvider() {
    lateinit var root: File

    override fun onCreate() = true

    private fun file(uri: Uri) =
        File(root, if (uri.authority == MediaStore.AUTHORITY) uri.lastPathSegment!! else DocumentsContract.getDocumentId(uri))

    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            val f = file(uri)
            for (x in if (uri.lastPathSegment == "children") f.listFiles()!!.toList() else listOf(f))
                addRow(columnNames.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> x.relativeTo(root).path
                        Document.COLUMN_DISPLAY_NAME -> x.name
                        Document.COLUMN_MIME_TYPE -> if (x.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        Document.COLUMN_SIZE -> x.length()
                        else -> 0
                    }
                })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        uri.buildUpon().appendPath(values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).build()

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.calrelix.dragonburst.test.files"

        /** Serves [root] as picked documents; [tree] and [doc] give the URIs of its files. */
        fun picker(root: File) = register(AUTHORITY, root)

        /** Takes what is saved to Download/ into [root]. */
        fun downloads(root: File) = register(MediaStore.AUTHORITY, root)

        private fun register(authority: String, root: File) {
            root.mkdirs()
            Robolectric.setupContentProvider(FolderProvider::class.java, authority).root = root
        }

        fun tree(rel: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, rel)
        fun doc(rel: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, rel)
    }
}
