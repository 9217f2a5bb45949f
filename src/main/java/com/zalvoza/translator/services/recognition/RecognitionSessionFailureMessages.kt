/*
 * Fixed failure message texts, one for each startup problem named by its constant.
 */
package com.zalvoza.translator.services.recognition

object RecognitionSessionFailureMessages {
    const val StartRejected: String = "语音识别启动失败，请稍后重试"
    const val NetworkUnavailable: String = "当前网络不可用，请检查网络后重试"
    const val StartupTimeout: String = "连接超时，请检查网络后重试"
}
