/*
 * Errors thrown while resolving placeholders; each message is a fixed generic text, and the
 * placeholder value or secret id is kept in the properties instead.
 */
package com.zalvoza.translator.services.secrets

sealed class AISecretsRuntimeError(message: String) : Exception(message) {
    data object NotUnlocked : AISecretsRuntimeError("服务异常")
    data class UnknownPlaceholder(val value: String) : AISecretsRuntimeError("设备密钥配置异常")
    data class MissingSecret(val secretID: String) : AISecretsRuntimeError("服务异常")
}
