/*
 * Names the two permission rows the settings screen can show.
 */
package com.zalvoza.translator.features.settings.screen

/**
 * 权限子行类型。
 */
enum class SettingsPermissionKind {
    Bluetooth,
    PreciseLocation
}
