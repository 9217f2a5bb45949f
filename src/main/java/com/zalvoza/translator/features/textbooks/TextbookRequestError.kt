/*
 * IOException with an HTTP status and server codes; the controller shows its message when a media
 * refresh fails.
 */
package com.zalvoza.translator.features.textbooks

import java.io.IOException

class TextbookRequestError(
    val httpStatus: Int,
    val code: String? = null,
    val detailCode: String? = null,
    val traceId: String? = null,
    override val message: String
) : IOException(message)
