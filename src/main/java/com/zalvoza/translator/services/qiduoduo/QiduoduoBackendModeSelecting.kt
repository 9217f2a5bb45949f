/*
 * Contract for choosing which Qiduoduo translation mode a backend session uses.
 */
package com.zalvoza.translator.services.qiduoduo

interface QiduoduoBackendModeSelecting {
    fun selectQiduoduoMode(mode: QiduoduoTranslationMode)
}
