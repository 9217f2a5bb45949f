/*
 * Turns one FunASR JSON message into an envelope holding the header's task ID and, when present,
 * the recognized sentence found under payload.output.sentence. Any failure while parsing gives
 * null rather than an exception, including a value of the wrong JSON kind where a primitive is
 * expected, because jsonPrimitive throws and runCatching catches it. taskID builds on parse and
 * falls back first to a top-level task_id and then to the raw text. The private extensions give
 * null for missing keys.
 */
package com.zalvoza.translator.services.asr.funasr

import com.zalvoza.translator.services.recognition.FunAsrSentence
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object FunAsrResponseParser {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(value: String): FunAsrResponseEnvelope? = runCatching {
        // Valid JSON whose root is not an object, such as an array, makes parse return null.
        val root = json.parseToJsonElement(value) as? JsonObject ?: return null
        val sentenceObject = root.objectValue("payload")?.objectValue("output")?.objectValue("sentence")
        FunAsrResponseEnvelope(
            taskID = root.objectValue("header")?.stringValue("task_id"),
            sentence = sentenceObject?.let { sentence ->
                sentence.stringValue("sentence_id")?.let {
                    FunAsrSentence(
                        sentenceID = it,
                        text = sentence.stringValue("text").orEmpty(),
                        heartbeat = sentence.boolValue("heartbeat") ?: false,
                        sentenceEnd = sentence.boolValue("sentence_end"),
                        beginTimeMillis = sentence.intValue("begin_time"),
                        endTimeMillis = sentence.intValue("end_time"),
                    )
                }
            },
        )
    }.getOrNull()

    fun taskID(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) {
            return null
        }
        // Blank or null input gives null. For example, {"header":{"task_id":"t1"}} gives t1,
        // {"task_id":"t2"} parses with no header and falls back to t2, and plain abc is not JSON,
        // so abc itself is returned.
        return parse(raw)?.taskID ?: taskIdFromRawJson(raw) ?: raw
    }

    private fun taskIdFromRawJson(raw: String): String? =
        runCatching { (json.parseToJsonElement(raw) as? JsonObject)?.stringValue("task_id") }.getOrNull()

    private fun JsonObject.objectValue(name: String): JsonObject? = this[name] as? JsonObject

    private fun JsonObject.stringValue(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.boolValue(name: String): Boolean? =
        this[name]?.jsonPrimitive?.booleanOrNull

    private fun JsonObject.intValue(name: String): Int? =
        this[name]?.jsonPrimitive?.intOrNull
}
