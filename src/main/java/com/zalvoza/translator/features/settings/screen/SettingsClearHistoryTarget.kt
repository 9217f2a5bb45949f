/*
 * Lists the history-clearing choices on the settings screen. Each entry pairs a row title with the
 * text of the confirmation dialog shown before clearing.
 */
package com.zalvoza.translator.features.settings.screen

/**
 * 历史清理确认目标。
 */
enum class SettingsClearHistoryTarget(
    val title: String,
    val confirmation: SettingsClearHistoryConfirmation
) {
    /**
     * The row title and the dialog title are separate strings, so the list label can differ from
     * the dialog heading, as it does here.
     */
    Translation(
        title = "清空实时翻译记录",
        confirmation = SettingsClearHistoryConfirmation(
            title = "清空实时翻译",
            message = "确定要清除所有实时翻译历史记录吗？此操作无法撤销"
        )
    ),
    Correction(
        title = "清空语法纠错记录",
        confirmation = SettingsClearHistoryConfirmation(
            title = "清空语法纠错",
            message = "确定要清除所有语法纠错历史记录吗？此操作无法撤销"
        )
    ),
    /**
     * Its message is the only one that names AI-generated cards, which makes it longer than the
     * others.
     */
    ScenarioPractice(
        title = "清空情景卡片记录",
        confirmation = SettingsClearHistoryConfirmation(
            title = "清空情景卡片",
            message = "确定要清除 AI 生成的所有情景卡片历史记录吗？此操作无法撤销"
        )
    ),
    /**
     * Only this target sets confirmTitle. The other targets rely on the confirmation's
     * default label.
     */
    VocabularyBook(
        title = "清空生词本",
        confirmation = SettingsClearHistoryConfirmation(
            title = "清空生词本",
            message = "确定要清空生词本吗？此操作无法撤销",
            confirmTitle = "确认"
        )
    ),
    /**
     * It has its own dialog title instead of reusing its row title. Declaration order fixes each
     * entry's ordinal and the order of the enum's values.
     */
    All(
        title = "一键清空",
        confirmation = SettingsClearHistoryConfirmation(
            title = "清空历史记录",
            message = "确定要清空所有历史记录吗？此操作无法撤销"
        )
    )
}
