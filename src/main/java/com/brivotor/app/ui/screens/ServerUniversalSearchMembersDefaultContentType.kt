/*
 * A content-type lambda for members that ignores its argument and always returns null.
 */
package com.brivotor.app.ui.screens

val ServerUniversalSearchMembersDefaultContentType: (Any?) -> Any? = { null }
