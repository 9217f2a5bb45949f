package com.zalvoza.translator.features.scenariopractice.pipeline

/** 情景练习反馈音效解析接口，根据音效类型返回对应的音频文件路径。 */
interface ScenarioPracticeFeedbackSoundResolving {
    /**
     * 根据音效类型返回音频文件路径，失败返回 null。
     * @param forSound 反馈音效类型
     * @return 音频文件路径，解析失败返回 null
     */
    fun filePath(forSound: ScenarioPracticeFeedbackSound): String?
}
