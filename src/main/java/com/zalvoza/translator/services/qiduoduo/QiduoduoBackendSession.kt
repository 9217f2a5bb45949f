package com.zalvoza.translator.services.qiduoduo

/**
 * Const is inlined into callers, so changing it needs them recompiled.
 */
const val QIDUODUO_MODEL_TIMING_MESSAGE = "服务端模型耗时"
