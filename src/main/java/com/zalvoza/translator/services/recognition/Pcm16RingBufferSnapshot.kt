package com.zalvoza.translator.services.recognition

/**
 * PCM ring buffer 的诊断快照。
 */
data class Pcm16RingBufferSnapshot(
    val capacityBytes: Int,
    val bufferedBytes: Int,
    val overflowCount: Int,
    val droppedBytes: Long,
    val isClosed: Boolean,
)
