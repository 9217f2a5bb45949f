package com.zalvoza.translator.services.asr

import kotlinx.serialization.Serializable

/** 服务端推送事件的通用外壳。 */
@Serializable
internal data class ServerEnvelope(
    val type: String,
)
