/*
 * Orders inbox mentions from highest to lowest message id.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.InboxMentionItem

class InboxMentionIdDescending : Comparator<InboxMentionItem> {
    /**
     * Passing b before a reverses compareValues' ascending order.
     */
    override fun compare(a: InboxMentionItem, b: InboxMentionItem): Int = compareValues(b.msg.id, a.msg.id)
}
