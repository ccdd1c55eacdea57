/*
 * Animates the pager to page 2; runCatching swallows any failure.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToWalletPage(state: PagerState) = runCatching { state.animateScrollToPage(2) }.let {}
