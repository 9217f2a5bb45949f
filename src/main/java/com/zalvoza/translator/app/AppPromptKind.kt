/*
 * Prompt kinds whose declaration order sets priority, earliest first.
 */
package com.zalvoza.translator.app

enum class AppPromptKind {
    Ota,
    AppUpdate,
    MediaVolume,
    BackgroundRun,
}
