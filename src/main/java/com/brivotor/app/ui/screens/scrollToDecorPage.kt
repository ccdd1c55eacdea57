/*
 * Animates the pager to page 1, discarding any thrown exception.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToDecorPage(state: PagerState) = runCatching { state.animateScrollToPage(1) }.let {}
