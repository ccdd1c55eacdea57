/*
 * Restart lambda of BrivotorRichMessageText at its first exit (a text without code blocks): holds
 * its arguments and draws the text with them again when invoked in composition (the changed
 * fields are not passed on). The restart at its second exit (after the code blocks) held the same
 * fields and made the same call, so this class stands for both.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composable
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.UserProfile

// Lambda class for EmojiAndMarkdownComponents.kt

class BrivotorRichMessageTextRestart(
    val raw: String,
    val fontSize: Int,
    val profile: UserProfile?,
    val members: List<MemberModel>,
    val roles: List<RoleModel>,
    val channels: List<ChannelModel>,
    val emojis: Map<String, String>,
    val onMentionClick: (Int) -> Unit,
    val onChannelClick: (ChannelModel) -> Unit,
    val onInviteUrl: ((String) -> Unit)?,
    val onLongPress: (() -> Unit)?,
    val onDoubleTap: (() -> Unit)?,
    val onCodeCopy: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) {
    @Composable
    operator fun invoke() {
        BrivotorRichMessageText(raw, fontSize, profile, members, roles, channels, emojis, onMentionClick, onChannelClick, onInviteUrl, onLongPress, onDoubleTap, onCodeCopy)
    }
}
