/*
 * Binds a private String-consuming function value to logTranslationHistoryIssue, so a caller
 * passes it one string.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.translation.persistence.logTranslationHistoryIssue

private typealias AudioFileRemover = (String) -> Unit

private val audioFileRemover: AudioFileRemover = ::logTranslationHistoryIssue
