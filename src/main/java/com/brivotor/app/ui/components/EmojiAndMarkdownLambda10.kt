/*
 * Holds the same values as the other emoji picker holders except onClear, and forwards them to
 * emojiPickerLambda10 when invoked with a Composer and changed3. Because onClear is absent, every
 * later argument sits one place earlier than in EmojiAndMarkdownLambda1.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.model.UserProfile
import kotlin.jvm.functions.Function2

// Lambda class for EmojiAndMarkdownComponents.kt

class EmojiAndMarkdownLambda10(
    val query: String,
    val columns: Int,
    val profile: UserProfile,
    val serverEmojis: List<ServerEmojiItem>,
    val standardGroups: List<Pair<String, List<StandardEmojiDef>>>,
    val filteredCustom: List<ServerEmojiItem>,
    val recents: Map<String, Long>,
    val onSelectEmoji: (String) -> Unit,
    val onSelectServer: (String) -> Unit,
    val onSelectRecent: (String) -> Unit,
    val onDismiss: () -> Unit,
    val onOpenSettings: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed3: Int,
    ) {
        // changed3 comes from the caller and is not stored; it is passed last, after composer.
        emojiPickerLambda10(query, columns, profile, serverEmojis, standardGroups, filteredCustom, recents, onSelectEmoji, onSelectServer, onSelectRecent, onDismiss, onOpenSettings, changed, changed1, changed2, composer, changed3)
    }
}
