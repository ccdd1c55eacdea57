/*
 * Renders one row of the DM conversation search list as the item body a lazy list calls with
 * scope and index. It looks up the conversation and wraps it in a member-theme surface whose click
 * opens it and whose content is the search row.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.DmConversation
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppViewModel

public class DmSearchItemContent(private val items: List<DmConversation>, private val vm: AppViewModel, private val animFrames: Boolean) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
      val conversation = items.get(index)
      val themeUrl = conversation.memberThemeUrl
      MemberThemeRowSurface(themeUrl, Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), false,
          onClick = remember(vm, conversation) { DmConversationOpenAction(vm, conversation) },
          content = { DmSearchRowContent(conversation, animFrames) })
  }
}
