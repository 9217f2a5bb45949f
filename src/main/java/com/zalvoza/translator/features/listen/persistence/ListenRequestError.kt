/*
 * Defines the listening data layer's failures as one sealed exception hierarchy. Callers can
 * exhaustively tell apart missing credentials, malformed bodies, transport failures and HTTP error
 * responses with their server details.
 */
package com.zalvoza.translator.features.listen.persistence

sealed class ListenRequestError(
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause) {
  class MissingCredential(cause: Throwable?) :
    ListenRequestError("listening credential unavailable", cause)

  class Malformed(cause: Throwable?) :
    ListenRequestError("malformed response", cause)

  class Transport(cause: Throwable) :
    ListenRequestError("network transport failure", cause)

  class Http(
    val httpStatus: Int,
    val code: String?,
    val detailCode: String?,
    val serverMessage: String?,
    val requestId: String?,
    val traceId: String?,
    val retryAfterSeconds: Int? = null,
  ) : ListenRequestError("HTTP $httpStatus ${code ?: "unknown"}")
}
