/*
 * Renders one search-result row of a lazy list: the list passes an index, the matching message is
 * drawn in a rounded, bordered card, and tapping it hides its sheet before jumping to that
 * message. The items list must be the same list whose size was given to the lazy list, or the
 * index lookup goes out of range.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.ui.theme.BrivotorColors

internal class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val jumpToTargetMessageLocalOrRemote: (ChatMessage) -> Unit,
    private val sheetShown: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val msg = items[index]

        // The modifier clips to the same 10 dp shape as the Surface before applying clickable, so
        // the press ripple stays inside the rounded corners.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // Close the sheet, then jump to the picked message
                        sheetShown.value = false
                        jumpToTargetMessageLocalOrRemote(msg)
                    },
            color = BrivotorColors.bgHover,
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, BrivotorColors.border),
        ) {
            ChatMessageBody(msg)
        }
    }
}
