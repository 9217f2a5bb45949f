/*
 * Defines the favorite-toggle service contract plus TextbookWord helpers that build a vocabulary
 * key, audio cache requests and a JSON payload with audio URLs. The service's favoriteWords
 * defaults to an empty set, so implementations may leave it out.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

interface TextbookFavoriteService {
    suspend fun favoriteWords(): Set<String> = emptySet()

    @Throws(TextbookFavoriteUnavailable::class)
    suspend fun setFavorite(request: TextbookFavoriteRequest): TextbookFavoriteResponse
}

val TextbookWord.vocabularyKey: String get() = "textbook:$bizId"

fun TextbookWord.audioCacheRequests(): List<TextbookAudioCacheRequest> {
    val out = mutableListOf<TextbookAudioCacheRequest>()
    TextbookPlaybackPart.entries.forEach { part ->
        audioUrl(part)?.let { out += TextbookAudioCacheRequest(bizId, part, it) }
    }
    // distinctBy keeps the first request for each key, so parts that resolve to the same key yield
    // only one request.
    return out.distinctBy { it.key }
}

/** Raw item JSON (or the serialized word) with the audio URLs set explicitly. */
fun TextbookWord.vocabularyPayloadJson(): String {
    val jsonDefaults = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    val base: JsonObject = rawItemJson
        ?.let { jsonDefaults.parseToJsonElement(it).jsonObject }
        ?: jsonDefaults.encodeToJsonElement(TextbookWord.serializer(), this).jsonObject
    // Later map entries override base keys, so these URLs replace any raw values; a null URL
    // becomes JSON null instead of being left out.
    return JsonObject(base + mapOf(
        "wordAudioUrl" to (wordAudioUrl?.let(::JsonPrimitive) ?: JsonNull),
        "exampleAudioUrl" to (exampleAudioUrl?.let(::JsonPrimitive) ?: JsonNull),
        "combinedAudioUrl" to (combinedAudioUrl?.let(::JsonPrimitive) ?: JsonNull),
    )).toString()
}
