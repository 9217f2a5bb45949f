package com.zalvoza.translator.services.recognition

import java.util.UUID

// JieliCaptureLease 表示一次杰里设备级音频采集租约。
data class JieliCaptureLease(
    val id: UUID = UUID.randomUUID(),
    val generation: Long
)
