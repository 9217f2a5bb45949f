package com.zalvoza.translator.services.recognition

import java.util.UUID

/**
 * 识别运行域租约：不透明租约 ID、所属 owner 与 generation。
 */
data class RecognitionRuntimeLease(
    val id: UUID = UUID.randomUUID(),
    val ownerID: RecognitionRuntimeOwnerID,
    val generation: Long,
)
