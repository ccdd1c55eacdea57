/*
 * One modal input; by default it is required and allows lengths from 0 to 4000.
 */
package com.brivotor.app.model

data class BotModalField(
    val customId: String,
    val label: String,
    val style: Int = 1,
    val placeholder: String = "",
    val defaultValue: String = "",
    val required: Boolean = true,
    val minLength: Int = 0,
    val maxLength: Int = 4000
)
