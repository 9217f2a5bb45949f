/*
 * Start-recovery error whose flag records whether the operator was already invalidated.
 */
package com.zalvoza.translator.services.audio.jieli

internal class JieliRecordStartRecoveryException(
    message: String,
    cause: Throwable? = null,
    val operatorAlreadyInvalidated: Boolean = false
) : RuntimeException(message, cause)
