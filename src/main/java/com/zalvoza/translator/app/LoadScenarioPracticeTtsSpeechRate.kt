package com.zalvoza.translator.app

import com.zalvoza.translator.services.tts.DataStoreTTSSpeechRateSettingsStore
import com.zalvoza.translator.services.tts.TTSSpeechRateScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting

/** 把 TTS 倍速设置 store 接成 ScenarioPracticeScreen 要的 suspend 拉取函数引用。 */
internal suspend fun loadScenarioPracticeTtsSpeechRate(
    store: DataStoreTTSSpeechRateSettingsStore,
): TTSSpeechRateSetting? = store.load(TTSSpeechRateScope.ScenarioPractice)
