// Stand-in for the system's storage provider (com.android.externalstorage.documents), which serves
// the folder a user picks with ACTION_OPEN_DOCUMENT_TREE and which Robolectric lacks. It serves the
// folders and files under Environment.getExternalStorageDirectory() as documents "primary:<path>",
// with only what DocumentFile.fromTreeUri and its findFile, createFile, createDirectory, listFiles,
// delete, exists and isDirectory need, and reads and writes ("r", "w", "wa", "rw") of the files.
// As on the system, a document that was deleted is not made again by opening it for writing.
// No roots are listed, and a name that is taken is not made unique.
package com.android.externalstorage

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : android.provider.DocumentsProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME)
    }

    private val base get() = Environment.getExternalStorageDirectory()

    private fun fileOf(documentId: String) = File(base, documentId.substringAfter(':'))

    private fun idOf(file: File) = "primary:" + file.relativeTo(base).path

    private fun rows(projection: Array<String>?, files: List<File>) = MatrixCursor(projection ?: COLUMNS).apply {
        for (file in files) newRow()
            .add(Document.COLUMN_DOCUMENT_ID, idOf(file))
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR
                else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream")
    }

    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val file = fileOf(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        return rows(projection, listOf(file))
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        rows(projection, fileOf(parentDocumentId).listFiles()?.sorted().orEmpty())

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith(if (parentDocumentId.endsWith(":")) parentDocumentId else "$parentDocumentId/")

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(fileOf(parentDocumentId), displayName)
        val made = if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        if (!made) throw IllegalStateException("Failed to create $displayName")
        return idOf(file)
    }

    override fun deleteDocument(documentId: String) {
        if (!fileOf(documentId).deleteRecursively()) throw IllegalStateException("Failed to delete $documentId")
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val file = fileOf(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
