/*
 * Gives the caller's key for the conversation at a lazy list index; an index outside items throws.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.DmConversation

public class DmSearchItemsKeyed(private val key: (DmConversation) -> Any, private val items: List<DmConversation>) :
    Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
