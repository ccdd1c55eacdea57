/*
 * Renders one forum thread item of a lazy list as a full-width, rounded, bordered card. The lazy
 * list supplies an index, which selects the item from the same list that the key and content-type
 * lookups use. The card's two gestures are built as remembered callback objects. The card body is
 * handed to ForumItemContent, with the animateFrames flag passed through unchanged.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel

internal class ForumChannelItemContent(
    private val items: List<com.brivotor.app.model.ForumThreadItem>,
    private val haptics: HapticFeedback,
    private val vm: AppViewModel,
    private val forumChannel: com.brivotor.app.model.ChannelModel,
    private val actionForumPost: MutableState<com.brivotor.app.model.ForumThreadItem?>,
    private val animateFrames: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        itemIndex: Int
    ) {
        // The index must lie within items, so the lazy list's item count has to come from this
        // same list; an index out of range throws.
        val item = this.items[itemIndex]
        val bgSurface = BrivotorColors.bgSurface
        // The clip uses the same 14 dp shape so the click ripple stays inside the rounded corners.
        val shape = RoundedCornerShape(14.dp)
        val border = BorderStroke(1.dp, BrivotorColors.border)
        
        // Long press triggers haptics and selects the post for actions; tap opens it
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .combinedClickable(
                    onLongClick = remember(haptics, item) {
                        ForumItemHapticClick(haptics, item, actionForumPost)
                    },
                    onClick = remember(vm, item, forumChannel) {
                        ForumItemOpenClick(vm, item, forumChannel)
                    }
                ),
            shape = shape,
            color = bgSurface,
            tonalElevation = 0.dp,
            border = border
        ) {
            ForumItemContent(post = item, animateFrames = animateFrames)
        }
    }
}
