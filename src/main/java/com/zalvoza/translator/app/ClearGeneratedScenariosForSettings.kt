package com.zalvoza.translator.app

import com.zalvoza.translator.features.scenariopractice.ScenarioPracticeFeature

/** 把 ScenarioPracticeFeature.clearGeneratedScenariosForSettings 接成 SettingsScreen 要的 suspend 调用。 */
internal suspend fun clearGeneratedScenariosForSettings(feature: ScenarioPracticeFeature): Boolean =
    feature.clearGeneratedScenariosForSettings()
