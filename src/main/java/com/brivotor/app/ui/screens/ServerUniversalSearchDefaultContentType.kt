/*
 * A content-type lambda that ignores its argument and always returns null.
 */
package com.brivotor.app.ui.screens

val ServerUniversalSearchDefaultContentType: (Any?) -> Any? = { null }
