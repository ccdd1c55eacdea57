/*
 * Bundles one API call's outcome, status code, message and optional JSON payloads.
 */
package com.brivotor.app.network

import org.json.JSONObject

data class ApiResult(
    val success: Boolean,
    val statusCode: Int,
    val message: String,
    val data: JSONObject?,
    val raw: JSONObject?,
)
