/*
 * Holds no state, so one shared instance serves every caller.
 */
package com.brivotor.app.ui.components

// Default per-item lambda that yields no value for any item.
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
