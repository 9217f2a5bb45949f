/*
 * Sorts any Throwable from a listen request into a ListenErrorAction, a retry delay and a
 * transient flag. The three functions are independent. Only ListenRequestError subtypes get
 * specific answers, and anything else maps to GenericRetry.
 */
package com.zalvoza.translator.features.listen.persistence

import java.io.IOException

object ListenErrorPolicy {
    const val AuthInvalidCode = "APP_AUTH_INVALID"
    const val RateLimitedCode = "APP_RATE_LIMITED"
    const val AlbumNotFoundCode = "CONTENT_PUBLISHED_ALBUM_NOT_FOUND"

    fun actionFor(error: Throwable): ListenErrorAction =
        when (val failure = error as? ListenRequestError) {
            is ListenRequestError.MissingCredential -> ListenErrorAction.NeedDeviceConnection
            is ListenRequestError.Http ->
                when {
                    // Checked before rate limiting, so a 401 that also carries RateLimitedCode
                    // gives InvalidCredential.
                    failure.httpStatus == 401 || failure.code == AuthInvalidCode -> ListenErrorAction.InvalidCredential
                    failure.httpStatus == 429 || failure.code == RateLimitedCode -> ListenErrorAction.RateLimited
                    else -> ListenErrorAction.GenericRetry
                }
            else -> ListenErrorAction.GenericRetry
        }

    /**
     * Only Http errors with a positive retryAfterSeconds give a delay: 3 becomes 3000 ms, and 0 or
     * null give null.
     */
    fun retryAfterMillis(error: Throwable): Long? =
        (error as? ListenRequestError.Http)
            ?.retryAfterSeconds
            ?.takeIf { it > 0 }
            ?.times(1_000L)

    /**
     * Transport errors are always transient. Http errors are transient for 408, 429, any 5xx
     * status or RateLimitedCode. Other throwables are transient only if they are IOExceptions.
     */
    fun isTransient(error: Throwable): Boolean =
        when (val failure = error as? ListenRequestError) {
            is ListenRequestError.Transport -> true
            is ListenRequestError.Http ->
                failure.httpStatus == 429 ||
                    failure.httpStatus == 408 ||
                    failure.httpStatus in 500..599 ||
                    failure.code == RateLimitedCode
            else -> error is IOException
        }
}
