/*
 * Restart lambda of RichParagraphSegment: holds its arguments and draws the paragraph with them
 * again when invoked in composition (the changed fields are not passed on).
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composable
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.UserProfile

// Lambda class for EmojiAndMarkdownComponents.kt

class RichParagraphSegmentRestart(
    val text: String,
    val fontSize: Int,
    val currentUser: UserProfile?,
    val members: List<MemberModel>,
    val roles: List<RoleModel>,
    val channels: List<ChannelModel>,
    val customEmojiUrls: Map<String, String>,
    val onUserMention: (Int) -> Unit,
    val onChannelMention: (ChannelModel) -> Unit,
    val onInviteUrl: ((String) -> Unit)?,
    val onLongPress: (() -> Unit)?,
    val onDoubleTap: (() -> Unit)?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) {
    @Composable
    operator fun invoke() {
        RichParagraphSegment(text, fontSize, currentUser, members, roles, channels, customEmojiUrls, onUserMention, onChannelMention, onInviteUrl, onLongPress, onDoubleTap)
    }
}
