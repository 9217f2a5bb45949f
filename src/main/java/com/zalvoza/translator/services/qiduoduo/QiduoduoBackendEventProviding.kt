/*
 * Contract for exposing a session's Qiduoduo business events as a hot shared stream.
 */
package com.zalvoza.translator.services.qiduoduo

import kotlinx.coroutines.flow.SharedFlow

interface QiduoduoBackendEventProviding {
    val backendEvents: SharedFlow<QiduoduoBackendEvent>
}
