package com.brivotor.app.ui.screens

// Default content type for indexed items: none.
public class DmSearchItemsIndexedContentType<T>(private val items: List<T>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // The lookup still runs, so an out-of-range index throws before null is returned.
    items.get(index)
    return null
  }
}
