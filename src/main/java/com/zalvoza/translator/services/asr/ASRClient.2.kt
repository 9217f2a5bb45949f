package com.zalvoza.translator.services.asr

import com.zalvoza.translator.shared.observability.AppLogField
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Every state yields a status field first; only Connected, Disconnected and Failed append a second
 * field.
 */
internal fun ASRClientConnectionState.logFields(): List<AppLogField> =
    when (this) {
        ASRClientConnectionState.Idle ->
            listOf(
                AppLogField.string("连接状态", "空闲"),
            )

        ASRClientConnectionState.Connecting ->
            listOf(
                AppLogField.string("连接状态", "连接中"),
            )

        is ASRClientConnectionState.Connected ->
            listOf(
                AppLogField.string("连接状态", "已连接"),
                AppLogField.asrSessionID(sessionID),
            )

        ASRClientConnectionState.Disconnecting ->
            listOf(
                AppLogField.string("连接状态", "断开中"),
            )

        is ASRClientConnectionState.Disconnected ->
            listOf(
                AppLogField.string("连接状态", "已断开"),
                AppLogField.contentLength("断开原因", reason),
            )

        is ASRClientConnectionState.Failed ->
            listOf(
                AppLogField.string("连接状态", "失败"),
                AppLogField.errorDetail(message),
            )
    }

internal fun Throwable.isNetworkConnectivityFailure(): Boolean {
    // DNS, routing, connect and timeout failures count regardless of their message.
    if (
        this is UnknownHostException ||
        this is NoRouteToHostException ||
        this is ConnectException ||
        this is SocketTimeoutException
    ) {
        return true
    }
    // Generic socket errors only count when the message points at lost connectivity
    if (this is SocketException) {
        // A null message becomes empty and matches nothing; this branch then returns false without
        // checking the cause.
        val message = message.orEmpty()
        return message.contains("Network is unreachable", ignoreCase = true) ||
            message.contains("Software caused connection abort", ignoreCase = true) ||
            message.contains("failed to connect", ignoreCase = true)
    }
    // Any other throwable is judged by its cause chain, so a wrapped connect failure still counts.
    val cause = cause ?: return false
    return cause.isNetworkConnectivityFailure()
}
