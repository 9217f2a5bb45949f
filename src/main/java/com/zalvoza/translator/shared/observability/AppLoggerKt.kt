/*
 * Only the Warning and Error levels carry pre-context.
 */
package com.zalvoza.translator.shared.observability

internal val AppLogLevel.shouldAttachPreContext: Boolean
    get() = this == AppLogLevel.Warning || this == AppLogLevel.Error
