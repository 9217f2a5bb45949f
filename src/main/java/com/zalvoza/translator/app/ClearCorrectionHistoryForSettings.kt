package com.zalvoza.translator.app

import com.zalvoza.translator.features.expression.correction.screen.CorrectionExpressionContentOwner

/** 把 CorrectionExpressionContentOwner.clearAllHistoryForSettings 接成 SettingsScreen 要的 suspend 调用。 */
internal suspend fun clearCorrectionHistoryForSettings(owner: CorrectionExpressionContentOwner): Boolean =
    owner.clearAllHistoryForSettings()
