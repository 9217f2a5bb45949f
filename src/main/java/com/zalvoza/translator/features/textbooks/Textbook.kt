/*
 * Serializable textbook record holding tag IDs with optional display names, plus read-only
 * aliases; the grade and semester aliases turn a missing name into an empty string.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be absent from serialized input.
 */
@Serializable
data class Textbook(
    val bizId: String,
    val textbookName: String,
    val editionTagBizId: String,
    val editionTagName: String? = null,
    val gradeTagBizId: String,
    val gradeTagName: String? = null,
    val volumeCode: Int? = null,
    val volumeName: String? = null,
    val coverUrl: String? = null,
) {
    val id: String get() = bizId
    val title: String get() = textbookName
    val gradeName: String get() = gradeTagName.orEmpty()
    val semester: String get() = volumeName.orEmpty()
}
