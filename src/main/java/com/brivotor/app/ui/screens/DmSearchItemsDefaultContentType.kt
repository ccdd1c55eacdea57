/*
 * One shared content-type function whose result ignores its argument; reuse INSTANCE rather than creating
 * new objects.
 */
package com.brivotor.app.ui.screens

// Default for lazy list items: every item maps to null.
public class DmSearchItemsDefaultContentType : Function1<Any?, Any?> {
  public override fun invoke(item: Any?): Any? {
    return null
  }

  public companion object {
    @JvmField
    public val INSTANCE: DmSearchItemsDefaultContentType = DmSearchItemsDefaultContentType()
  }
}
