/*
 * Callback that writes each received URL into the shared MutableState, replacing whatever value it
 * held before.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState

internal class FullscreenVideoUrlSetter(
    private val fullscreenVideoUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullscreenVideoUrl.value = url
    }
}
