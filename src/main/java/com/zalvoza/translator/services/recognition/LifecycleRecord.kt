package com.zalvoza.translator.services.recognition

// LifecycleRecord 记录生命周期与适配器的对应关系及其是否仍然有效。
private data class LifecycleRecord(
    val lifecycle: AppRecognitionLifecycle,
    val adapter: AppRecognitionSessionAdapting,
    var isValid: Boolean = true
)
