package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 客户端发送给云端的事件。 */
@Serializable
internal data class ClientEvent(
    @SerialName("event_id") val eventID: String,
    val type: String,
    val session: SessionUpdatePayload? = null,
    val audio: String? = null,
)
