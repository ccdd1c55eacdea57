package com.brivotor.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.UserProfile
import com.brivotor.app.ui.theme.CodeBlockCard

// Fenced code blocks: group 1 is the language tag, group 2 the code body.
private val FENCE_BLOCK_REGEX = Regex("")

@Composable
fun ReactionEmojiVisual(
    emoji: String,
    emojiUrls: Map<String, String>,
    size: Dp = 15.dp
) {
    val cleanEmoji = emoji.trim()
    val name = remember(cleanEmoji) {
        if (cleanEmoji.startsWith("<") && cleanEmoji.endsWith(">") && cleanEmoji.contains(":")) {
            val parts = cleanEmoji.removePrefix("<").removeSuffix(">").split(*charArrayOf())
            if (parts.size >= 2) parts[1] else null
        } else if (cleanEmoji.startsWith(":") && cleanEmoji.endsWith(":") && cleanEmoji.length > 2) {
            cleanEmoji.removeSurrounding(":")
        } else null
    }

    val cdnUrl = if (name != null) emojiUrls[name.lowercase()] else null

    if (cdnUrl != null) {
        AsyncImage(
            model = cdnUrl,
            contentDescription = name,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit
        )
    } else {
        Text(
            text = if (name != null) ":$name:" else cleanEmoji,
            color = Color.White,
            fontSize = (size.value - 1.5f).sp
        )
    }
}

fun doesMessageMentionMe(rawContent: String, currentUser: UserProfile?): Boolean {
    if (rawContent.isBlank() || currentUser == null) return false
    if (rawContent.contains("<@${currentUser.id}>") || rawContent.contains("<@!${currentUser.id}>")) {
        return true
    }
    val everyoneRegex = Regex("(?<![A-Za-z0-9_])@(everyone|here)(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
    if (everyoneRegex.containsMatchIn(rawContent)) return true
    val escapedUsername = Regex.escape(currentUser.username)
    if (escapedUsername.isEmpty()) return false
    val namePattern = Regex("" + escapedUsername + "", RegexOption.IGNORE_CASE)
    return namePattern.containsMatchIn(rawContent)
}

@Composable
fun BrivotorRichMessageText(
    raw: String,
    limit: Int,
    profile: UserProfile? = null,
    members: List<MemberModel> = emptyList(),
    roles: List<RoleModel> = emptyList(),
    channels: List<ChannelModel> = emptyList(),
    emojis: Map<String, String> = emptyMap(),
    onMentionClick: (Int) -> Unit = {},
    onChannelClick: (ChannelModel) -> Unit = {},
    onLinkClick: ((String) -> Unit)? = null,
    onTextClick: (() -> Unit)? = null,
    onRoleClick: (() -> Unit)? = null,
    onCodeCopy: () -> Unit = {},
) {
    val codeBlocks = remember(raw) { FENCE_BLOCK_REGEX.findAll(raw).toList() }

    if (codeBlocks.isEmpty()) {
        RichParagraphSegment(raw, limit, profile, members, roles, channels, emojis, onMentionClick, onChannelClick, onLinkClick, onTextClick, onRoleClick)
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        var lastIndex = 0
        codeBlocks.forEach { match ->
            val before = raw.substring(lastIndex, match.range.first).trim(*charArrayOf())
            if (before.isNotEmpty()) {
                RichParagraphSegment(before, limit, profile, members, roles, channels, emojis, onMentionClick, onChannelClick, onLinkClick, onTextClick, onRoleClick)
            }
            CodeBlockCard(
                lang = match.groupValues[1],
                code = match.groupValues[2].trimEnd(),
                onCopy = onCodeCopy
            )
            lastIndex = match.range.last + 1
        }
        val trailing = raw.substring(lastIndex).trim(*charArrayOf())
        if (trailing.isNotEmpty()) {
            RichParagraphSegment(trailing, limit, profile, members, roles, channels, emojis, onMentionClick, onChannelClick, onLinkClick, onTextClick, onRoleClick)
        }
    }
}
