/*
 * The phone's pictures and videos as a sheet, newest first, read from MediaStore once the media
 * permission is given (it is asked for as the sheet opens). A tap selects up to maxSelection,
 * numbered, and the button below hands them to onConfirmSelection; with a limit of one a tap
 * confirms at once (SelectItemAction). With onOtherFiles the sheet also offers the system's file
 * picker for other files.
 */
package com.brivotor.app.ui.components

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sheet's state lives in remember slots, so it lasts only while the sheet stays in
 * composition: shown again, it starts with no items, no denial and an empty selection, and asks or
 * loads anew.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceGallerySheet(
    maxSelection: Int,
    onDismiss: () -> Unit,
    onConfirmSelection: (List<Uri>) -> Unit,
    onOtherFiles: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means not read yet, which is kept apart from an empty list: while null neither message
    // shows and the grid is empty, and only an empty result shows the "no pictures" text.
    val items = remember { mutableStateOf<List<DeviceGalleryMediaItem>?>(null) }
    // Set only by the permission callback when no requested permission came back granted, and
    // never reset while the sheet is composed.
    val denied = remember { mutableStateOf(false) }
    // The order of this list is the order of taps, and an entry's index is the number its cell
    // shows; the grid gets this same list by reference, so its taps change what the button counts.
    val selectedUris = remember { mutableStateListOf<Uri>() }
    // Read off the main thread; the list is handed back on it, as the view model's work is.
    val load = { scope.launch(Dispatchers.Main) { items.value = withContext(Dispatchers.IO) { loadDeviceGalleryMedia(context) } } }
    // Any single grant is enough to load, the same rule as the check when the sheet opens.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) load() else denied.value = true
    }
    // Keyed on Unit, this runs once each time the sheet enters composition; when a permission is
    // already held, no dialog appears.
    LaunchedEffect(Unit) {
        if (GALLERY_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) load()
        else permission.launch(GALLERY_PERMISSIONS)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BrivotorColors.bgApp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Galeri", color = BrivotorColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                onOtherFiles?.let { BrivotorButton(text = "Diğer dosyalar", onClick = it, height = 36.dp) }
            }
            when {
                // A denial wins over the empty text; either way the grid below keeps its place,
                // with no cells.
                denied.value -> Text("Galeriye erişim izni verilmedi.", color = BrivotorColors.textSecondary, fontSize = 13.sp)
                items.value?.isEmpty() == true -> Text("Galeride fotoğraf ya da video yok.", color = BrivotorColors.textSecondary, fontSize = 13.sp)
            }
            // weight with fill = false lets the grid be only as tall as its rows need, up to the
            // space left, so the button under it stays on screen.
            LazyVerticalGrid(
                GridCells.Fixed(3),
                Modifier.fillMaxWidth().weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                content = GalleryGridContent(items.value.orEmpty(), selectedUris, maxSelection, onConfirmSelection, context),
            )
            // With a limit of one or less no button is drawn, and a tap alone confirms.
            if (maxSelection > 1) {
                BrivotorButton(
                    text = "Ekle (${selectedUris.size})",
                    onClick = { onConfirmSelection(selectedUris.toList()) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = selectedUris.isNotEmpty(),
                    primary = true,
                )
            }
        }
    }
}

/** Reading the phone's pictures and videos: either media permission (Android 13+), or storage before. */
private val GALLERY_PERMISSIONS =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

/** The phone's pictures and videos from MediaStore, newest first. */
private fun loadDeviceGalleryMedia(context: Context): List<DeviceGalleryMediaItem> {
    // The cursor is read by position, so this order fixes the indices used below: 0 id, 1 MIME
    // type, 2 media type, 3 duration, 4 bucket name, 5 date added.
    val columns = arrayOf(
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED,
    )
    // Used twice: as text in the selection arguments and, per row, compared with column 2.
    val video = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
    // One query on the files table brings pictures and videos together in a single cursor sorted
    // by DATE_ADDED; a null cursor gives an empty list, which the sheet shows as the no-media
    // text.
    val cursor = context.contentResolver.query(
        MediaStore.Files.getContentUri("external"),
        columns,
        "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)",
        arrayOf("${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}", "$video"),
        "${MediaStore.MediaColumns.DATE_ADDED} DESC",
    ) ?: return emptyList()
    // use closes the cursor once toList has read every row, or if reading throws. The sequence
    // yields the same cursor each step until moveToNext returns false, so it has to be drained
    // inside use.
    return cursor.use { c ->
        generateSequence { c.takeIf { it.moveToNext() } }.map {
            val id = c.getLong(0)
            // Any row that is not a video is taken as a picture, since the query lets only those
            // two media types through.
            val isVideo = c.getInt(2) == video
            val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // Arguments go by position in the constructor's order; a null MIME type or bucket name
            // becomes an empty string.
            DeviceGalleryMediaItem(id, ContentUris.withAppendedId(collection, id), c.getString(1).orEmpty(), isVideo, c.getLong(3), c.getString(4).orEmpty(), c.getLong(5))
        }.toList()
    }
}
