package com.zalvoza.translator.app

import com.zalvoza.translator.features.expression.translation.screen.TranslationExpressionContentOwner

/** 把 TranslationExpressionContentOwner.clearAllHistoryForSettings 接成 SettingsScreen 要的 suspend 调用。 */
internal suspend fun clearTranslationHistoryForSettings(owner: TranslationExpressionContentOwner): Boolean =
    owner.clearAllHistoryForSettings()
