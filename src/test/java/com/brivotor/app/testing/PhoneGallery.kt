package com.brivotor.app.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.Context
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.net.URLConnection
import java.nio.file.Files
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The phone's gallery, a stand-in for MediaStore's provider (authority "media"): its pictures and
 * videos are the files of a folder, each named "<id>-<name>", the id growing as files are added.
 * It answers a query of MediaStore's collections (files, images, video) or of one item with the
 * MediaStore columns asked for, newest first, and gives an item's content. The start keeps its
 * gallery in target/phone/gallery (its verb "gallery <file>" adds one); a test gets a new folder.
 */
class PhoneGallery : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        )
        return MatrixCursor(columns).apply { items(uri).forEach { file -> addRow(columns.map { value(file, it) }) } }
    }

    override fun getType(uri: Uri) = items(uri).singleOrNull()?.let(::mimeType)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    /** The items the uri names, newest first: a collection (all, images or video) or the one with its id. */
    private fun items(uri: Uri): List<File> {
        val path = uri.pathSegments
        return files().filter { file ->
            val type = mimeType(file)
            (path.last().toLongOrNull()?.let { it == id(file) } ?: true) &&
                ("images" !in path || type.startsWith("image/")) && ("video" !in path || type.startsWith("video/"))
        }
    }

    private fun value(file: File, column: String): Any? = when (column) {
        MediaStore.MediaColumns._ID -> id(file)
        MediaStore.MediaColumns.DISPLAY_NAME -> file.name.substringAfter('-')
        MediaStore.MediaColumns.SIZE -> file.length()
        MediaStore.MediaColumns.MIME_TYPE -> mimeType(file)
        MediaStore.Files.FileColumns.MEDIA_TYPE ->
            if (mimeType(file).startsWith("video/")) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        MediaStore.MediaColumns.DATE_ADDED -> file.lastModified() / 1000
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> "Kamera"
        else -> null
    }

    companion object {
        private lateinit var folder: File

        /** Makes the folder (by default a new one) the phone's gallery for this run of the app. */
        fun install(gallery: File = Files.createTempDirectory("gallery").toFile()) {
            folder = gallery.apply { mkdirs() }
            Robolectric.setupContentProvider(PhoneGallery::class.java, MediaStore.AUTHORITY)
            files().forEach(::open)
        }

        /** Puts a copy of the picture or video into the gallery, as its newest item. */
        fun add(file: File) {
            open(file.copyTo(File(folder, "${(files().maxOfOrNull(::id) ?: 0) + 1}-${file.name}")))
        }

        /**
         * Lets the item's content be read: Robolectric's resolver would open a provider's file
         * through a descriptor it cannot make on this JVM, so it is handed the file's stream.
         */
        private fun open(file: File) {
            val collection = if (mimeType(file).startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
                .registerInputStreamSupplier(ContentUris.withAppendedId(collection, id(file))) { file.inputStream() }
        }

        private fun files() = folder.listFiles().orEmpty().sortedByDescending(::id)

        private fun id(file: File) = file.name.substringBefore('-').toLong()

        private fun mimeType(file: File) = URLConnection.guessContentTypeFromName(file.name) ?: "image/jpeg"
    }
}
