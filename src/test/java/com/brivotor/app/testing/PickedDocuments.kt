package com.brivotor.app.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The phone's documents provider, as a picked file reaches the app: a content:// Uri whose
 * provider answers the file's display name and size, its MIME type (from its extension) and
 * whose bytes the app's resolver opens. The Uri's path is the file's path.
 */
class PickedDocuments : ContentProvider() {
    private fun file(uri: Uri) = File(uri.path!!)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { columns ->
            MatrixCursor(columns).apply {
                addRow(columns.map { when (it) { OpenableColumns.DISPLAY_NAME -> file(uri).name; OpenableColumns.SIZE -> file(uri).length(); else -> null } })
            }
        }

    override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        private const val AUTHORITY = "com.brivotor.app.test.documents"

        /**
         * The file's Uri, the provider set up in this run's app. Robolectric's resolver would open
         * the file through a descriptor it cannot make on this JVM, so it is handed the file's
         * stream (as PhoneGallery's items are).
         */
        fun uriOf(file: File): Uri {
            Robolectric.setupContentProvider(PickedDocuments::class.java, AUTHORITY)
            return Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build().also { uri ->
                shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            }
        }
    }
}
