/*
 * Immutable value holding one practice scenario's text, ordering and pin state, unread flag,
 * creation time, and exercise, word and minute counts.
 */
package com.zalvoza.translator.features.scenariopractice.domain

import java.time.Instant

data class ScenarioPracticeScenario(
    val id: String,
    val key: String?,
    val title: String,
    val description: String,
    val sourceOrder: Int,
    val isPinned: Boolean,
    val pinOrder: Int,
    val isUnread: Boolean = false,
    val createdAt: Instant,
    val exerciseCount: Int,
    val wordCount: Int,
    val estimatedMinutes: Int,
    val isSystemPreset: Boolean,
)
