/*
 * Immutable value holding one Pricoin transaction; createdAt may be omitted when constructing it.
 */
package com.brivotor.app.model

data class PricoinTxRow(
    val id: Int,
    val amount: Int,
    val txType: String,
    val description: String,
    val createdAt: String = ""
)
