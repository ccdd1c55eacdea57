/*
 * Tap handler for a media gallery entry: videos set the shared fullscreen video URL, and
 * everything else opens in the view model's image lightbox.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState

import com.brivotor.app.viewmodel.AppViewModel

internal class MediaGalleryOpenAction(
    private val item: MediaGalleryEntry,
    private val vm: AppViewModel,
    private val fullscreenVideoUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (item.isVideo) fullscreenVideoUrl.value = item.mediaUrl
        else vm.openImageLightbox(item.mediaUrl)
    }
}
