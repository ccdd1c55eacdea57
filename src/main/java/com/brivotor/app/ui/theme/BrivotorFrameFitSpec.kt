/*
 * Holds the scale and the x and y offsets as fractions of size.
 */
package com.brivotor.app.ui.theme

internal data class BrivotorFrameFitSpec(
    val scale: Float = 1.26f,
    val txFraction: Float = 0f,
    val tyFraction: Float = 0f
)
