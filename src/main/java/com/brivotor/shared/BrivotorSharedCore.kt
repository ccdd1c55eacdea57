/*
 * Provides the shared lenient Json instance, a converter from loose Kotlin maps to JsonObject, and
 * readers that pull typed fields out of a JsonObject. Each reader wraps its work in runCatching
 * and falls back to a default. As a result, a missing key, JSON null, wrong element type or
 * unparsable text gives a default value instead of an exception.
 */
package com.brivotor.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Decoding tolerates extra fields and lenient syntax, and coerceInputValues swaps nulls or unknown
 * enum values for property defaults. encodeDefaults makes encoding write default-valued properties
 * too.
 */
val brivotorJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    encodeDefaults = true
}

fun mapToJsonObject(map: Map<String, Any?>): JsonObject = JsonObject(map.entries.associate { (k, v) -> k to v.toJsonElement() })

/**
 * Converts recursively: nested maps and iterables become objects and arrays, map keys become their
 * toString() text, and any other type is stored as its toString() string.
 */
private fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    // null keys are skipped
    is Map<*, *> -> JsonObject(this.entries.filter { it.key != null }.associate { (k, v) -> k.toString() to v.toJsonElement() })
    is Iterable<*> -> JsonArray(this.map { it.toJsonElement() })
    else -> JsonPrimitive(this.toString())
}

// ── JSON data extraction helpers ──────────
fun JsonObject.str(key: String, default: String = ""): String = runCatching {
    val e = this[key] ?: return@runCatching default
    if (e is JsonNull) return@runCatching default
    (e as? JsonPrimitive)?.contentOrNull ?: default
}.getOrDefault(default)

/**
 * Both numeric primitives and numeric strings are accepted, so 42 and "42" give 42. A value like
 * "4.5", or one beyond the Int range such as "3000000000", falls back to the default.
 */
fun JsonObject.int(key: String, default: Int = 0): Int = runCatching {
    val e = this[key] ?: return@runCatching default
    if (e is JsonNull) return@runCatching default
    val p = e as? JsonPrimitive ?: return@runCatching default
    p.intOrNull ?: p.contentOrNull?.toIntOrNull() ?: default
}.getOrDefault(default)

/** 1/0, "1"/"0", "true"/"false", "yes" → true/false; default for other values */
fun JsonObject.bool(key: String, default: Boolean = false): Boolean = runCatching {
    val e = this[key] ?: return@runCatching default
    if (e is JsonNull) return@runCatching default
    val p = e as? JsonPrimitive ?: return@runCatching default
    // JSON true/false literals are handled first. The when then compares lowercased text, so "YES"
    // gives true, while "no" is unlisted and returns the default.
    p.booleanOrNull ?: when (p.contentOrNull?.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false" -> false
        else -> default
    }
}.getOrDefault(default)

/**
 * Returns null for a missing key, JSON null, or a value that is not an object.
 */
fun JsonObject.obj(key: String): JsonObject? = runCatching {
    (this[key] as? JsonObject) ?: (this[key] as? JsonNull)?.let { null }
}.getOrNull()

/**
 * Never returns null: a missing, null or non-array value gives an empty JsonArray, so callers can
 * iterate directly.
 */
fun JsonObject.arr(key: String): JsonArray = runCatching {
    (this[key] as? JsonArray) ?: (this[key] as? JsonNull)?.let { JsonArray(emptyList()) } ?: JsonArray(emptyList())
}.getOrDefault(JsonArray(emptyList()))
