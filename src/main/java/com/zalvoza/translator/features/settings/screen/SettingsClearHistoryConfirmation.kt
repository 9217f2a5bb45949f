/*
 * Plain value holder for a clear-history confirmation; only confirmTitle has a default.
 */
package com.zalvoza.translator.features.settings.screen

data class SettingsClearHistoryConfirmation(
    val title: String,
    val message: String,
    val confirmTitle: String = "清空",
)
