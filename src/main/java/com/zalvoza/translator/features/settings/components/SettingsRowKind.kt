/*
 * Lists the settings menu entries, each with its display title; declaration order sets the
 * on-screen row order.
 */
package com.zalvoza.translator.features.settings.components

enum class SettingsRowKind(val title: String) {
    SpeechRate("语速控制"),
    Permissions("权限管理"),
    ClearHistory("清空历史记录"),
    OnboardingTutorial("新手教程"),
    VersionUpgrade("版本升级"),
    ContactUs("联系客服"),
    UserAgreement("用户协议"),
    PrivacyPolicy("隐私条款"),
    AboutUs("关于我们")
}
