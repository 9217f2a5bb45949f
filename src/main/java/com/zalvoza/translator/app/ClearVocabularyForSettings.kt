package com.zalvoza.translator.app

import com.zalvoza.translator.features.vocabularybook.VocabularyBookFeature

/** 把 VocabularyBookFeature.clearAllForSettings 接成 SettingsScreen 要的 suspend 调用。 */
internal suspend fun clearVocabularyForSettings(feature: VocabularyBookFeature): Boolean =
    feature.clearAllForSettings()
