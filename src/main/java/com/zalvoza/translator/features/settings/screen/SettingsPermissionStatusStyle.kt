/*
 * Two display styles for a permission row's status label.
 */
package com.zalvoza.translator.features.settings.screen

/**
 * 权限状态显示样式。
 */
enum class SettingsPermissionStatusStyle {
    Authorized,
    Unauthorized
}
