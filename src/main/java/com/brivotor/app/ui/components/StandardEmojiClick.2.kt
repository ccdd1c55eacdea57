/*
 * Click callback for one standard-emoji cell: each call sends that entry's emoji string to
 * onSelectEmoji.
 */
package com.brivotor.app.ui.components

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

internal class StandardEmojiClick(
    private val onSelectEmoji: Function1<String, Unit>,
    private val se: StandardEmojiDef,
) : Function0<Unit> {
    override fun invoke() {
        onSelectEmoji(se.emoji)
    }
}
