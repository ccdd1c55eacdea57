/*
 * Turns a lazy list index into the content type the caller's function gives for that conversation,
 * which may be null.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.DmConversation

public class DmSearchItemsContentType(private val contentType: (DmConversation) -> Any?, private val items: List<DmConversation>) : Function1<Int, Any?> {
  public override fun invoke(index: Int) : Any? {
    return contentType(items[index])
  }
}
