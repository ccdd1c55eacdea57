/*
 * Each helper only reads or assigns the value of a Compose state object that it is handed, so the
 * caller owns every state and the helpers hold none of their own. A read made during composition
 * is tracked by Compose, and an assignment schedules recomposition of whatever read that state.
 * mentionSpanStyle stands apart and builds a new SpanStyle on each call.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.brivotor.app.model.ChannelModel

// State readers and writers and mention span styling for the emoji and markdown components.

private fun brivotorEmojiPickerSheetSetState2(state: MutableState<String>, value: String) {
    // Replaces the whole string, so the last write wins.
    state.value = value
}

private fun brivotorEmojiPickerSheetSetState11(state: MutableState<String>, value: String) {
    state.value = value
}

// Returns the value of the given match group, or null when the index is past the group count
// or the group did not participate in the match.
private fun richParagraphSegmentGroup(matchResult: MatchResult, index: Int): String? {

    // For a pattern with two capture groups, groups.size is 3 because group 0 is the whole match,
    // so index 3 returns null instead of throwing.
    return if (index < matchResult.groups.size) matchResult.groups[index]?.value else null

}

private fun richParagraphSegmentIds(state: MutableState<Set<Int>>): Set<Int> {

    return state.value

}

private fun richParagraphSegmentLayout(state: MutableState<TextLayoutResult?>): TextLayoutResult? {

    return state.value

}

private fun richParagraphSegmentAnnotated(state: State<AnnotatedString>): AnnotatedString {

    return state.value

}

private fun richParagraphSegmentChannels(state: State<Map<Int, ChannelModel>>): Map<Int, ChannelModel> {

    return state.value

}

private fun richParagraphSegmentOnIdClick(state: State<((Int) -> Unit)>): (Int) -> Unit {

    return state.value

}

private fun richParagraphSegmentOnChannelClick(state: State<((ChannelModel) -> Unit)>): (ChannelModel) -> Unit {

    return state.value

}

private fun richParagraphSegmentOnTextClick(state: State<((String) -> Unit)>): (String) -> Unit {

    return state.value

}

private fun richParagraphSegmentOnClick(state: State<(() -> Unit)>): () -> Unit {

    return state.value

}

private fun richParagraphSegmentOnLongClick(state: State<(() -> Unit)>): () -> Unit {

    return state.value

}

private fun richParagraphSegmentSetIds(state: MutableState<Set<Int>>, value: Set<Int>) {

    state.value = value

}

/**
 * Takes a non-null layout although the state allows null, so this setter can fill the state but
 * never clear it.
 */
private fun richParagraphSegmentSetLayout(state: MutableState<TextLayoutResult?>, value: TextLayoutResult) {

    state.value = value

}

private fun mentionSpanStyle(isSelfMention: Boolean): SpanStyle {

    // Both branches use the same color, so a self mention differs only by being ExtraBold rather
    // than Bold.
    return if (isSelfMention) {

        SpanStyle(color = Color(0xFF60A5FA), fontWeight = FontWeight.ExtraBold)

    } else {

        SpanStyle(color = Color(0xFF60A5FA), fontWeight = FontWeight.Bold)

    }

}
