/*
 * Renders one row of the DM conversation search list as the item body a lazy list calls with
 * scope, index, composer and change flags. It records whether scope and index changed and skips
 * when neither did. Otherwise it looks up the conversation and wraps it in a member-theme surface
 * whose click opens it and whose content is the search row.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.DmConversation
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppViewModel

public class DmSearchItemContent(private val items: List<DmConversation>, private val vm: AppViewModel, private val animFrames: Boolean) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    var dirty : Int = changed
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // When the caller left the scope bits unset, the composer is asked: 4 marks changed, 2 marks
    // same.
    if ((changed and 6) == 0) {
      dirty = dirty or if ((composer.changed(scope))) 4 else 2
    }
    if ((changed and 48) == 0) {
      dirty = dirty or if ((composer.changed(index))) 32 else 16
    }
    // 146 is 2 + 16 + 128, meaning scope and index were both reported the same; any other
    // combination under mask 147 recomposes.
    if ((dirty and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    }
    else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      val conversation = items.get(index)
      composer.startReplaceGroup(-112563149)
      val themeUrl = conversation.memberThemeUrl
      MemberThemeRowSurface(themeUrl, Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), false,
          onClick = remember(vm, conversation) { OpenDmConversationAction(vm, conversation) },
          content = rememberComposableLambda(519963293, true, DmSearchRowContent(conversation, animFrames)))
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
