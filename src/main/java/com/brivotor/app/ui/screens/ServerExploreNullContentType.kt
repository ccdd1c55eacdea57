/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.brivotor.app.ui.screens

internal val ServerExploreNullContentType: (Any?) -> Any? = { null }
