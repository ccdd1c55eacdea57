/*
 * Bundles an API call's outcome with its nullable data and raw response objects.
 */
package com.brivotor.shared

import kotlinx.serialization.json.JsonObject

data class KmpApiResult(
    val success: Boolean,
    val statusCode: Int,
    val message: String,
    val data: JsonObject?,
    val raw: JsonObject?,
)
