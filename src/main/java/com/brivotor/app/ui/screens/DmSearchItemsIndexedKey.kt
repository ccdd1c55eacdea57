/*
 * Gives the caller's key for an index and the item there; bad indexes throw.
 */
package com.brivotor.app.ui.screens

public class DmSearchItemsIndexedKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(index, items[index])
}
