/*
 * Responses that ListenErrorPolicy.actionFor can pick for a failed request.
 */
package com.zalvoza.translator.features.listen.persistence

enum class ListenErrorAction {
    GenericRetry,
    NeedDeviceConnection,
    InvalidCredential,
    RateLimited,
}
