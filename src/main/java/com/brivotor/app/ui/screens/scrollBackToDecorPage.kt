/*
 * Animates the pager back to page 1, ignoring any thrown exception.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollBackToDecorPage(state: PagerState) = runCatching { state.animateScrollToPage(1) }.let {}
