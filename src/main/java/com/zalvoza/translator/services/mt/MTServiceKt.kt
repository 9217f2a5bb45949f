/*
 * Turns each MTServiceError into the log fields that MTService appends after the request ID in its
 * retry and failure events. The when covers the sealed class with no else branch, so adding a
 * variant forces a case here.
 */
@file:JvmName("MTServiceKt")

package com.zalvoza.translator.services.mt

import com.zalvoza.translator.shared.observability.AppLogField

internal fun MTServiceError.logFields(): List<AppLogField> =
    when (this) {
        is MTServiceError.RequestFailed ->
            listOf(
                AppLogField.string("网络阶段", "机器翻译请求"),
                AppLogField.int("HTTP状态码", code),
                AppLogField.errorDetail(detail),
            )
        is MTServiceError.Transport ->
            listOf(
                AppLogField.string("网络阶段", "机器翻译请求"),
                AppLogField.errorDetail(detail),
            )
        // InvalidResponse carries no status or detail, so it logs a type label and its fixed
        // message instead.
        MTServiceError.InvalidResponse ->
            listOf(
                AppLogField.string("错误类型", "InvalidResponse"),
                AppLogField.errorDetail(message),
            )
    }
