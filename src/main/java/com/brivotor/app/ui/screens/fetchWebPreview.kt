/*
 * Suspends on the view model's web link preview for a URL, possibly null.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.ui.components.WebOgPreview
import com.brivotor.app.viewmodel.AppViewModel

private suspend fun fetchWebPreview(vm: AppViewModel, url: String): WebOgPreview? =
    vm.fetchWebLinkPreview(url)
