/*
 * Immutable value pairing a filter type and value with a label and separate display text.
 */
package com.brivotor.app.ui.screens

internal data class SearchFilterChip(
    val type: String,
    val label: String,
    val value: String,
    val display: String
)
