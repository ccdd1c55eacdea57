/*
 * Puts pinned conversations first: a pinned a with an unpinned b gives -1, and equal pin states
 * give 0.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.DmConversation

class DmConversationPinnedComparator : Comparator<DmConversation> {
    override fun compare(a: DmConversation, b: DmConversation): Int {
        if (a.isPinned == b.isPinned) return 0
        return if (b.isPinned) 1 else -1
    }
}
