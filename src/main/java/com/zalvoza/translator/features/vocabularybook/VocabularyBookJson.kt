package com.zalvoza.translator.features.vocabularybook

import kotlinx.serialization.json.Json

/**
 * The one Json setting of the vocabulary book, for dictionary entries and stored definition lines.
 * Fields an entry carries beyond the ones read are skipped.
 */
internal val vocabularyBookJson: Json = Json {
    ignoreUnknownKeys = true
}
